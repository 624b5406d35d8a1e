/*
 * Plays clan features through several TestGame clients, one of them granted ADMIN to act as staff:
 * renaming a clan and sharing an approved uploaded portrait, declaring and winning a siege, an
 * estate that members enter, travel in, configure and leave, staff tools on a rented estate, and
 * summoning and killing a citadel boss. Where play would have to wait, a test edits the saved
 * clans Properties and writes them back with saveClans, or calls tick by hand. Founding a clan and
 * reading its key go through ClansTest helpers, and portrait upload goes through
 * UploadedArtworkTest.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

/** Clan name and portrait, sieges, the clan estate and its boss, played through Game. */
class ClanLandTest {
    @TempDir Path saves;

    @Test void theLeaderRenamesTheClanAndAMemberWearsItsApprovedPortrait() throws Exception {
        TestGame world = new TestGame(saves); world.game.store.grant("boss", StaffRole.ADMIN, true);
        TestGame.Client boss = world.join("boss"), ann = ClansTest.founder(world, "ann", "Ravens"), bob = world.join("bob");
        // bob becomes a member only after being added and then accepting.
        ann.say("\\clan_add bob"); bob.say("\\clan_accept");
        // 850 covers the 200 rename and the 650 portrait, so platinum is expected to be zero once
        // the portrait is approved.
        ann.account().platinum = BigInteger.valueOf(850);
        assertEquals("EVENT Clan renamed to Black Ravens for 200 Titanium.", ann.say("\\clan_rename \"Black Ravens\""));
        assertEquals("ERROR Only the clan leader can rename the clan.", bob.say("\\clan_rename \"Crows\""));
        assertEquals("ERROR Your leader must order a clan portrait first (650 Titanium).", bob.say("\\clan_avatar_use"));
        // The ART_UPLOADED frame's second field is the portrait's id, used for review and for
        // comparison later.
        String portrait = UploadedArtworkTest.upload(ann, "clanavatar", UploadedArtworkTest.png(75, 100)).stream().filter(f -> f.op().equals("ART_UPLOADED")).findFirst().orElseThrow(() -> new AssertionError(ann.text())).at(1);
        boss.send("ART_REVIEW_DECIDE", "clanavatar", "ann", portrait, "approve");
        assertEquals(BigInteger.ZERO, ann.account().platinum);
        // Wearing the clan portrait costs the member the whole 100.
        bob.account().platinum = BigInteger.valueOf(100); bob.say("\\clan_avatar_use");
        assertEquals(portrait, PersonalServices.image(world.game, bob.account())); assertEquals(BigInteger.ZERO, bob.account().platinum);
        // Turning it off shows the member's own avatar image again.
        bob.say("\\clan_avatar_off"); assertEquals(AvatarServices.image(bob.account()), PersonalServices.image(world.game, bob.account()));
    }

    @Test void aLeaderBesiegesTheNecropolisAndHoldsTheFlagButCannotClaimLandBeyondItsAllowance() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = ClansTest.founder(world, "ann", "Ravens");
        // A region beyond the new clan's allowance is refused, while the necropolis is within it.
        assertEquals("ERROR This region exceeds your clan level's territory allowance.", ann.say("\\set_siege \"Sanctum of the Fallen\""));
        ann.say("\\set_siege \"The Crownfall Necropolis\"");
        assertTrue(ann.text().contains("Siege declared: Ravens challenges The Crownfall Necropolis at "), ann.text());
        ann.account().room = 17002;
        // Before the siege window opens, raising the flag is refused.
        assertEquals("ERROR No siege is active here.", ann.say("\\raise_flag"));
        // The 24 hours between the declaration and the siege pass.
        Properties clans = world.game.store.clans(); String siege = ClanSieges.key("The Crownfall Necropolis");
        // Both the start and end keys move back by the same amount, so the siege keeps its length
        // and is open now.
        for (String key : new String[] {siege + "start", siege + "end"}) clans.setProperty(key, Long.toString(Long.parseLong(clans.getProperty(key)) - ClanSieges.DAY));
        // The edited Properties take effect only once saved.
        world.game.store.saveClans(clans);
        assertTrue(ann.say("\\raise_flag").contains("ann begins raising the siege flag in The Crownfall Necropolis."), ann.text());
        // Ticking five minutes ahead completes the flag raise and the capture.
        world.game.sieges.tick(System.currentTimeMillis() + 5 * 60_000L);
        assertTrue(ann.text().contains("Siege of The Crownfall Necropolis: captured by Ravens."), ann.text());
        assertEquals("EVENT Siege settings saved.", ann.say("\\set_hq"));
        // state resends the player's state, so the SIEGE_FLAG frame reflects the headquarters just
        // set.
        world.game.state(ann.player());
        assertEquals(java.util.List.of("17002", "The Crownfall Necropolis", "Clan headquarters"), ann.last("SIEGE_FLAG").fields());
    }

    @Test void aGiftedKeepIsEnteredTravelledConfiguredAndLeft() throws Exception {
        TestGame world = new TestGame(saves); world.game.store.grant("chiefwarden", StaffRole.ADMIN, true);
        TestGame.Client chief = world.join("chiefwarden"), ann = ClansTest.founder(world, "ann", "Ravens"), bob = world.join("bob");
        ann.say("\\clan_add bob"); bob.say("\\clan_accept");
        // Before any gift the clan has no estate.
        assertEquals("ERROR Your clan has no active estate.", TestGame.text(bob.send("ESTATE_ENTER")));
        // The gift names the leader and readies the estate for the whole clan, so bob is told.
        chief.say("\\estate_gift ann keep");
        assertTrue(bob.text().contains("Your clan's Nightfall Keep is ready."), bob.text());
        bob.say("\\estate_enter"); assertEquals("Sanctuary Gate", world.game.world.rooms.get(bob.account().room).name());
        // EMPORIUM_OPEN lists ESTATE_DESTINATION frames; the one whose second field starts with
        // Clan Bank holds the bank room's id in its first.
        String bank = bob.send("EMPORIUM_OPEN").stream().filter(f -> f.op().equals("ESTATE_DESTINATION") && f.at(1).startsWith("Clan Bank")).findFirst().orElseThrow().at(0);
        bob.send("ESTATE_TRAVEL", bank); assertEquals("BANK", world.game.world.rooms.get(bob.account().room).kind());
        assertEquals("ERROR Clan leader required.", TestGame.text(bob.send("ESTATE_CONFIG", "notice", "Bob was here")));
        Wire.Frame details = ann.send("ESTATE_CONFIG", "notice", "Meet at the hearth").stream().filter(f -> f.op().equals("ESTATE_DETAILS")).findFirst().orElseThrow();
        assertTrue(details.at(0).startsWith("Meet at the hearth"));
        // An ESTATE_RECOVER request with empty fields is still expected to end with
        // ESTATE_VAULT_END.
        assertTrue(bob.send("ESTATE_RECOVER", "", "").stream().anyMatch(f -> f.op().equals("ESTATE_VAULT_END")));
        // The hearth moves to an empty tile, then the bank into the hearth's old tile: both stay where they were put.
        Properties clans = world.game.store.clans(); String clan = ClanCommands.clan(clans, "ann"); int hearth = world.game.estates.cell(clans, clan, 3), walk = world.game.estates.cell(clans, clan, 20);
        // place takes the room to move and the room whose tile it goes to, joined by a space.
        ann.send("ESTATE_CONFIG", "place", hearth + " " + walk); ann.send("ESTATE_CONFIG", "place", bank + " " + hearth);
        assertEquals(java.util.List.of("INN", "BANK"), java.util.List.of(world.game.world.rooms.get(walk).kind(), world.game.world.rooms.get(hearth).kind()), ann.text());
        // Leaving the estate is expected to put bob in room 100.
        bob.say("\\estate_leave"); assertEquals(100, bob.account().room);
    }

    @Test void aHeadAdminInspectsVisitsAndExtendsARentedSanctuary() throws Exception {
        TestGame world = new TestGame(saves); world.game.store.grant("chiefwarden", StaffRole.ADMIN, true);
        TestGame.Client chief = world.join("chiefwarden"); ClansTest.founder(world, "ann", "Ravens");
        chief.say("\\estate_gift ann rent");
        assertTrue(chief.say("\\estate_inspect ann").startsWith("EVENT Clan: Ravens; package: rent; active: true;"), chief.text());
        // The expiry is parsed as an ISO instant after the fixed prefix.
        long until = java.time.Instant.parse(chief.say("\\estate_rental_days ann 5").substring("EVENT Rental expiry: ".length())).toEpochMilli();
        // The expiry must be within a minute of now plus 35 × DAY.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 35 * ClanSieges.DAY) < 60_000, "30 rented days and 5 more");
        chief.say("\\estate_visit ann"); assertEquals("Sanctuary Gate", world.game.world.rooms.get(chief.account().room).name());
    }

    @Test void theLeaderSummonsTheEclipseSovereignInTheCitadelAndDefeatsIt() throws Exception {
        TestGame world = new TestGame(saves); world.game.store.grant("chiefwarden", StaffRole.ADMIN, true);
        TestGame.Client chief = world.join("chiefwarden"), ann = ClansTest.founder(world, "ann", "Ravens");
        chief.say("\\estate_gift ann citadel");
        // cell turns estate position 399 into the boss chamber's room id for this clan.
        String clan = ClansTest.clan(world, ann); int chamber = world.game.estates.cell(world.game.store.clans(), clan, 399);
        // Summoning is refused anywhere but the chamber.
        assertEquals("ERROR Gather in the Citadel boss chamber before summoning.", TestGame.text(ann.send("ESTATE_SUMMON")));
        ann.send("ESTATE_TRAVEL", chamber); ann.send("ESTATE_SUMMON");
        assertTrue(ann.text().contains("The Eclipse Sovereign awakens."), ann.text());
        // The boss is stored under estateboss- plus the clan key; hp 1 and armour 0 make the fight
        // end within a few ticks.
        Game.Mob boss = world.game.mobs.get("estateboss-" + clan); boss.hp = 1; boss.armor = 0; BigInteger gold = ann.account().gold;
        ann.send("ATTACK", boss.id);
        // The 200-tick cap makes a boss that never dies fail the test instead of hanging it.
        for (int i = 0; i < 200 && boss.hp > 0; i++) world.game.tick();
        assertTrue(ann.text().contains("Sovereign defeated: +"), ann.text()); assertTrue(ann.account().gold.compareTo(gold) > 0);
        // The win count lives in the clan Properties under the estate key plus boss.wins.
        assertEquals("1", world.game.store.clans().getProperty(ClanEstates.key(clan) + "boss.wins"));
        // A cooldown blocks a second summon until the admin's reset clears it.
        assertTrue(TestGame.text(ann.send("ESTATE_SUMMON")).startsWith("ERROR Your clan may summon again at "));
        chief.say("\\estate_boss_reset ann"); assertTrue(chief.text().contains("Citadel summon cooldown reset for testing."));
    }
}
