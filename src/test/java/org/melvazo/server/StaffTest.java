/*
 * Drives staff commands through a Game and checks their effects on target accounts, sessions and
 * later sign-ins. The staff helper registers a character and then grants it a role in the game's
 * store. signIn logs a known name in from a new client, so a test can see whether a kick, ban or
 * offline mail affects the next session. Tests also check that actions outside a role's rights are
 * refused with no effect.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Staff moderation, punishments, roles, inspection, the economy and test powers, through Game. */
class StaffTest {
    /**
     * Fresh for each test, so the role grants and punishments of one test never reach another.
     */
    @TempDir Path saves;

    static TestGame.Client staff(TestGame world, String name, StaffRole role) throws IOException {
        // The role is granted after join, while the character is already signed in, and the
        // commands that follow run with it.
        TestGame.Client client = world.join(name); world.game.store.grant(name, role, true); return client;
    }

    /**
     * A new, unregistered client logs in with the password join uses and returns the EVENT/ERROR
     * text of that reply.
     */
    static String signIn(TestGame world, String name) { return TestGame.text(world.new Client().send("LOGIN", name, "password-1")); }

    @Test void muteWarnAnnounceAndStaffChat() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client mod = staff(world, "mod", StaffRole.MODERATOR), bob = world.join("bob"), boss = staff(world, "boss", StaffRole.ADMIN);
        mod.say("\\mute bob 5"); assertTrue(bob.text().contains("The gods took away your power to speak for 5 minutes."));
        // A muted player's chat comes back to them as an error.
        assertEquals("ERROR You are silenced for 5 minutes.", bob.say("spam"));
        mod.say("\\unmute bob"); bob.say("sorry"); assertTrue(mod.text().contains("bob: sorry"));
        mod.say("\\warn bob \"no spam\""); assertTrue(bob.text().contains("bob received a staff warning: no spam"));
        assertTrue(mod.say("\\warning_history bob").endsWith("mod: no spam"));
        // A moderator is refused \sfa, while an admin below uses the spelled-out \say_for_all.
        assertEquals("ERROR Your staff role cannot use this action.", mod.say("\\sfa \"hello\""));
        boss.say("\\say_for_all \"Maintenance at noon\""); assertTrue(bob.text().contains("[Administrator] Maintenance at noon"));
        // Staff chat reaches the admin but not bob, who has no role.
        mod.say("\\staff_chat \"seen that?\""); assertTrue(boss.text().contains("[Staff] mod: seen that?")); assertFalse(bob.text().contains("seen that?"));
    }

    @Test void jailKickBanAndBallAndChain() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client head = staff(world, "head", StaffRole.HEAD_MODERATOR), boss = staff(world, "boss", StaffRole.ADMIN), bob = world.join("bob"), cat = world.join("cat");
        // bob starts in room 103 so that release can be shown to return him there.
        bob.account().room = 103;
        head.say("\\jail bob 60 2 \"griefing\""); assertEquals(Jail.CELL, bob.account().room);
        assertTrue(bob.send("MOVE", "N").get(0).at(0).startsWith("You are serving a sentence"));
        // The sentence was set with 2 tasks, so one \jail_work leaves 1.
        assertTrue(bob.say("\\jail_work").contains("Iron Reckoning: 1 tasks remaining."));
        head.say("\\release bob \"served\""); assertEquals(103, bob.account().room);
        // A kick closes the session, and signing in again is refused while the kick lasts.
        head.say("\\kick cat 5 \"cool off\""); assertTrue(cat.closed); assertEquals("ERROR Temporary staff kick remains active.", signIn(world, "cat"));
        // The ban reason appears in the sign-in refusal.
        boss.say("\\ban bob \"cheating\" 1440"); assertTrue(bob.closed); assertEquals("ERROR You are banned. cheating", signIn(world, "bob"));
        boss.say("\\unban bob"); assertTrue(signIn(world, "bob").startsWith("EVENT Welcome"));
        boss.say("\\ball_chain head \"test\" 10"); assertTrue(Penalties.active(head.account()));
        boss.say("\\unball_chain head"); assertFalse(Penalties.active(head.account()));
        // The history holds the jail and ban lines and ends with a count of matching entries.
        String history = head.say("\\punishment_history"); assertTrue(history.contains("\\jail bob") && history.contains("\\ban bob") && history.endsWith("History: 14 matching entries (latest 200)."), history);
    }

    @Test void grantRevokeRolesPermissionsAndHistory() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client chief = staff(world, "chiefwarden", StaffRole.ADMIN), ann = world.join("ann"), bob = world.join("bob");
        // Only ADMIN was granted, yet \roles reports HEAD_ADMIN too for this name, and later steps
        // depend on that rank.
        assertTrue(chief.say("\\roles").startsWith("EVENT chiefwarden — [HEAD_ADMIN, ADMIN]"));
        assertEquals("EVENT Staff role updated.", chief.say("\\grant_role ann head_moderator"));
        assertEquals("ERROR Head Moderators may appoint or remove regular Moderators only.", ann.say("\\grant_role bob pastor"));
        // Roles add up: bob ends with the moderator role from ann and the admin role from chief.
        ann.say("\\grant_role bob mod"); chief.say("\\grant_role bob admin"); assertEquals(Set.of(StaffRole.ADMIN, StaffRole.MODERATOR), world.game.staffRoles("bob"));
        assertEquals("ERROR Only Head Admin can change Admin appointments.", bob.say("\\revoke_role bob admin"));
        // Revoking changes the roles of the session that is already signed in.
        chief.say("\\revoke_role bob admin"); assertEquals(Set.of(StaffRole.MODERATOR), bob.player().roles);
        // Denying warn for moderators blocks bob, who still holds the moderator role.
        chief.say("\\staff_permission moderator warn deny"); assertEquals("ERROR This action is disabled by the Head Admin.", bob.say("\\warn ann \"x\""));
        assertEquals("ERROR Trader role and appointment have been removed.", chief.say("\\appoint_trader ann"));
        // After admins.properties names bob, \roles lists ADMIN for him again.
        Files.writeString(saves.resolve("accounts/admins.properties"), "bob=true\n"); assertTrue(bob.say("\\roles").startsWith("EVENT bob — [ADMIN, MODERATOR]"));
        // History lines are tab separated, with the outcome before the command, and failures carry
        // their reason.
        String history = chief.say("\\staff_history grant_role"); assertTrue(history.contains("SUCCESS\t\\grant_role bob mod") && history.contains("FAILED: Head Moderators"), history);
    }

    @Test void inspectEditAndRemoveItems() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client boss = staff(world, "boss", StaffRole.ADMIN), bob = world.join("bob");
        boss.say("\\player_inspect bob"); assertEquals("bob", boss.last("STAFF_PLAYER").at(0));
        // Field 4 of the refreshed STAFF_PLAYER frame shows the new strength.
        boss.say("\\player_edit bob strength 20"); assertEquals(20, bob.account().strength); assertEquals("20", boss.last("STAFF_PLAYER").at(4));
        bob.account().add("test_trophy", 3);
        // STAFF_ITEM has the item id at field 1 and the count at field 3.
        boss.say("\\admin_items bob"); assertTrue(boss.frames.stream().anyMatch(f -> f.op().equals("STAFF_ITEM") && f.at(1).equals("test_trophy") && f.at(3).equals("3")));
        // Removing 2 of 3 trophies leaves 1.
        boss.say("\\admin_item_remove bob test_trophy 2"); assertEquals(1, bob.account().count("test_trophy"));
    }

    @Test void currencyAdjustmentReportAndDealerCredit() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client boss = staff(world, "boss", StaffRole.ADMIN), dealer = staff(world, "dealer", StaffRole.DEALER), bob = world.join("bob");
        // New characters may start with gold, so the check adds 50 to the value read here.
        BigInteger gold = bob.account().gold;
        boss.say("\\currency_adjust bob GOLD 50"); assertEquals(gold.add(BigInteger.valueOf(50)), bob.account().gold);
        boss.say("\\currency_adjust bob TITANIUM 7"); assertEquals(BigInteger.valueOf(7), bob.account().platinum);
        // The wallet holds 7, so taking 8 is refused.
        assertEquals("ERROR The player has insufficient currency.", boss.say("\\currency_adjust bob TITANIUM -8"));
        // Three accounts exist here, boss, dealer and bob, and bob's 7 is all the Titanium.
        String report = boss.say("\\currency_report"); assertTrue(report.contains("Accounts: 3") && report.contains("Titanium (wallets, clans, shop funds): 7") && report.contains("Daily ledger "), report);
        // The dealer's credit of 3 brings bob from 7 to 10.
        dealer.say("\\dealer_credit bob 3"); assertEquals(BigInteger.TEN, bob.account().platinum);
    }

    @Test void travelAndTestCharacterPowers() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client boss = staff(world, "boss", StaffRole.ADMIN), bob = world.join("bob");
        bob.account().room = 105; boss.say("\\goto bob"); assertEquals(105, boss.account().room);
        boss.say("\\tele 107"); boss.say("\\summon bob"); assertEquals(107, bob.account().room);
        // Teleporting by room name sends bob to the room "Rat cellar", which is 104.
        boss.say("\\tele \"Rat cellar\" bob"); assertEquals(104, bob.account().room);
        assertEquals("EVENT Players: boss, bob", bob.say("\\who")); boss.say("\\invis"); assertEquals("EVENT Players: bob", bob.say("\\who"));
        // Each toggle answers with its new state.
        assertEquals("EVENT Invulnerable: true", boss.say("\\invul")); assertEquals("EVENT Fast movement: true", boss.say("\\speed"));
        boss.account().hp = 1; boss.say("\\restore"); assertEquals(world.game.maxHp(boss.account()), boss.account().hp);
        boss.say("\\add_titanium 5"); assertEquals(BigInteger.valueOf(5), boss.account().platinum);
        boss.say("\\add_exp 40"); assertEquals(BigInteger.valueOf(40), boss.account().xp); boss.say("\\set_level 12"); assertEquals(12, boss.account().level);
        boss.say("\\add_item test_trophy"); assertEquals(1, boss.account().count("test_trophy"));
        boss.say("\\religion_exp bob 30"); assertEquals(BigInteger.valueOf(30), bob.account().religionXp);
    }

    @Test void aCommandWithoutTheRole() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // ann has no staff role, so the mute is refused and leaves bob's mutedUntil at 0.
        assertEquals("ERROR Your staff role cannot use this action.", ann.say("\\mute bob 5"));
        assertEquals(0, bob.account().mutedUntil);
    }
}
