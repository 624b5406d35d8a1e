/*
 * Exercises clan play end to end on a TestGame world: characters join, issue backslash commands
 * through say, and assertions read back the clan properties in the game store, the frames each
 * client received and its collected text. founder, clan, rank and dayPasses are shared helpers,
 * and CraftingTest reuses them as well. dayPasses deletes the clan history records so that a
 * second rank change or join that the cooldowns would otherwise block can follow at once. Each
 * test builds a fresh world in its own JUnit temporary directory, so no clan state carries over
 * between tests.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clans, their treasury, wars and alliances, played by signed-in characters through Game. */
class ClansTest {
    /**
     * JUnit injects a new empty directory for each test, and every TestGame here saves into it.
     */
    @TempDir Path saves;

    static TestGame.Client founder(TestGame world, String name, String clan) {
        // The 1000 platinum is exactly the founding price: the first test expects 0 left once the
        // clan exists.
        TestGame.Client client = world.join(name); client.account().platinum = BigInteger.valueOf(1000);
        // The client's whole text is the failure message, so a refused founding shows its reason.
        assertTrue(client.say("\\clan_create \"" + clan + "\"").contains("founded"), client.text());
        return client;
    }

    /**
     * Looks the account name up in the current clan properties; the tests treat an empty string as
     * belonging to no clan.
     */
    static String clan(TestGame world, TestGame.Client client) throws IOException { return ClanCommands.clan(world.game.store.clans(), client.account().name); }

    /**
     * Rank names seen in these tests are Leader, Deputy, Private and Recruit.
     */
    static String rank(TestGame world, TestGame.Client client) throws IOException { return ClanCommands.rank(world.game.store.clans(), client.account().name); }

    /** The 24-hour rank and 7-day join cooldowns run out. */
    static void dayPasses(TestGame world) throws IOException {
        // Collects the key names first and then removes each matching key, and writes the result
        // back through saveClans so that the next command sees no recent rank or join history.
        Properties p = world.game.store.clans(); p.stringPropertyNames().stream().filter(k -> k.startsWith("clanHistory.")).forEach(p::remove); world.game.store.saveClans(p);
    }

    @Test void foundInviteRanksMessageAndChat() throws IOException {
        // ann founds Ravens, and bob and cat join the world without a clan.
        TestGame world = new TestGame(saves); TestGame.Client ann = founder(world, "ann", "Ravens"), bob = world.join("bob"), cat = world.join("cat");
        // Founding spends all 1000 platinum that founder gave, and the founder starts as Leader.
        assertEquals("0", ann.account().platinum.toString()); assertEquals("Leader", rank(world, ann));
        ann.say("\\clan_add bob");
        // The invitation reaches bob as a CLAN_INVITE frame holding the clan name, then the
        // inviter.
        assertEquals(List.of("Ravens", "ann"), bob.last("CLAN_INVITE").fields());
        assertTrue(bob.say("\\clan_accept").contains("bob joined clan Ravens as a Recruit."));
        ann.say("\\clan_add cat");
        assertTrue(cat.say("\\clan_decline").contains("declined"));
        assertTrue(ann.text().contains("cat declined the clan invitation."));
        // Declining leaves cat without a clan and tells the leader who declined.
        assertEquals("", clan(world, cat));
        ann.say("\\clan_promote bob"); assertEquals("Deputy", rank(world, bob));
        // The demotion comes right after a promotion, so dayPasses clears the rank cooldown first;
        // demoting a Deputy gives Private, not Recruit.
        dayPasses(world); ann.say("\\clan_demote bob"); assertEquals("Private", rank(world, bob));
        // After declining once, cat can still accept a later invitation and enters as a Recruit.
        ann.say("\\clan_add cat"); cat.say("\\clan_accept"); assertEquals("Recruit", rank(world, cat));
        assertTrue(ann.say("\\clan_kick cat").contains("cat was removed from the clan."));
        assertEquals("", clan(world, cat));
        ann.say("\\clan_set_motd \"Meet at the star\"");
        // state pushes fresh state frames to bob; field 3 of CLAN_INFO carries the message of the
        // day.
        world.game.state(bob.player()); assertEquals("Meet at the star", bob.last("CLAN_INFO").at(3));
        // bob's rank changed at the demotion, so the cooldown is cleared again before leadership
        // passes to him.
        dayPasses(world); ann.say("\\clan_set_leader bob");
        // Handing over leadership makes the old leader a Deputy.
        assertEquals("Leader", rank(world, bob)); assertEquals("Deputy", rank(world, ann));
        bob.say("\\clan_say \"hello clan\"");
        // Clan chat reaches the remaining member ann but not cat, who was kicked earlier.
        assertTrue(ann.text().contains("[Clan] bob: hello clan")); assertFalse(cat.text().contains("hello clan"));
    }

    @Test void refusesAForbiddenRankAndAMemberOfAnotherClan() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = founder(world, "ann", "Ravens"), bob = world.join("bob"), dan = founder(world, "dan", "Wolves");
        ann.say("\\clan_add bob"); bob.say("\\clan_accept");
        // bob is still a Recruit, so promoting is refused with the rank message.
        assertEquals("ERROR Your clan rank may not use this command.", bob.say("\\clan_promote ann"));
        // The storage check is rank-gated too and gives the same refusal.
        assertEquals("ERROR Your clan rank may not use this command.", bob.say("\\cb_inncheck"));
        // dan already leads Wolves, so the invite is refused and no CLAN_INVITE frame reaches him.
        assertEquals("ERROR This character already belongs to a clan.", ann.say("\\clan_add dan"));
        assertNull(dan.last("CLAN_INVITE"));
    }

    @Test void treasuryWithinRankLimitsAndStorageSubscription() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = founder(world, "ann", "Ravens"), bob = world.join("bob");
        ann.say("\\clan_add bob"); bob.say("\\clan_accept");
        // ann's purse is set just before the deposits, so the treasury starts at exactly 500 gold
        // and 40 Titanium; platinum is what players see as Titanium.
        ann.account().gold = BigInteger.valueOf(500); ann.account().platinum = BigInteger.valueOf(40);
        ann.say("\\cb_deposit 500"); ann.say("\\cb_titanium_deposit 40");
        assertEquals("EVENT Clan treasury: 500 gold, 40 Titanium.", bob.say("\\cb_balance"));
        // A new member's gold withdrawal allowance starts at 0.
        assertEquals("ERROR Your clan withdrawal allowance is 0 gold.", bob.say("\\cb_draw 100"));
        ann.say("\\clan_gold_limit bob 100");
        // With a limit of 100, bob's draw of exactly 100 adds 100 to his purse.
        BigInteger purse = bob.account().gold; bob.say("\\cb_draw 100"); assertEquals(purse.add(BigInteger.valueOf(100)), bob.account().gold);
        // The allowance is used up by that draw and now reads 0.
        assertEquals("ERROR Your clan withdrawal allowance is 0 gold.", bob.say("\\cb_draw 1"));
        // The treasury dropped from 500 to 400, so a draw of 401 is refused even for the leader.
        assertEquals("ERROR The clan treasury holds only 400 gold.", ann.say("\\cb_draw 401"));
        // ann deposited all 40 Titanium, so drawing 5 leaves her with exactly 5.
        ann.say("\\cb_titanium_draw 5"); assertEquals(BigInteger.valueOf(5), ann.account().platinum);
        assertEquals("EVENT bob may now withdraw 30 (Titanium).", ann.say("\\clan_titanium_limit bob 30")); assertEquals("EVENT Your clan Titanium withdrawal allowance: 30.", bob.say("\\clan_titanium_limit"));
        // The leader's storage check reports a capacity of 1000 stacks.
        assertTrue(ann.say("\\cb_inncheck").startsWith("EVENT Storage: 1000 stacks"));
        // Treasury Titanium was 35 after the draw and reads 5 here, so the storage check above
        // took 30 Titanium from the treasury.
        assertTrue(bob.say("\\cb_balance").endsWith("400 gold, 5 Titanium."));
        assertTrue(ann.say("\\cb_inncancel").contains("renewal cancelled"));
    }

    @Test void warKillCeasefireAndAlliance() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = founder(world, "ann", "Ravens"), bob = founder(world, "bob", "Wolves"), cat = founder(world, "cat", "Owls");
        // Both characters are put in the same room so that the attack can reach its target.
        ann.account().room = 104; bob.account().room = 104;
        assertTrue(ann.say("\\startwar Wolves").contains("Ravens challenges Wolves to war."));
        bob.say("\\acceptwar Ravens");
        // CLAN_WAR gives the opposing clan, then the status with a kills score.
        world.game.state(ann.player()); assertEquals(List.of("Wolves", "At war, kills 0:0"), ann.last("CLAN_WAR").fields());
        // bob has 1 hp, so a single landed hit ends the fight.
        bob.account().hp = 1; ann.send("ATTACK", "player:bob");
        // Ticks until the war score for that pair of clan keys leaves 0:0, at most 200 times.
        for (int i = 0; i < 200 && world.game.diplomacy.status("2", "1", 0).endsWith("0:0"); i++) world.game.tick();
        world.game.state(bob.player());
        // bob's clan lost a member, and its own view of the war reads 0:1.
        assertEquals("At war, kills 0:1", bob.last("CLAN_WAR").at(1));
        ann.say("\\ceasefire Wolves"); bob.say("\\acceptcease Ravens");
        // The war ends only after both clans agree to the ceasefire.
        assertFalse(world.game.diplomacy.atWar(ann.account(), bob.account()));
        ann.say("\\ally_add Owls"); cat.say("\\ally_accept");
        assertTrue(world.game.diplomacy.allied(ann.account(), cat.account()));
        cat.say("\\ally_say \"hold the bridge\"");
        // Alliance chat reaches the ally ann but not bob, whose clan is not in the alliance.
        assertTrue(ann.text().contains("[Alliance] cat: hold the bridge")); assertFalse(bob.text().contains("hold the bridge"));
        ann.say("\\ally_quit"); assertFalse(world.game.diplomacy.allied(ann.account(), cat.account()));
    }
}
