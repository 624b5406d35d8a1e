/*
 * Tests for mentorship and religion on the historical world, with each step taken by placing a
 * character in a given room and sending commands. Rooms stand for places: 2008 for accepting a
 * mentor, 2655 and 4304 for altars, 17002 for fights. believer prepares a character with an
 * adopted faith, and MobLootTest.kill and ClansTest.founder are reused for kills and clans.
 * Account fields such as level, gold and religionChangedAt are set directly so that later checks
 * are met without playing up to them.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mentorship and religion on the historical world, played through Game. */
class MentorshipReligionTest {
    @TempDir Path saves;

    /**
     * Accepting is refused until pip stands in room 2008. After accepting, pip is in mia's clan.
     */
    @Test void aPupilAcceptsAMentorAtTheCrownfallAlchemistJoinsTheClanTrainsAndLeavesForAFee() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv");
        TestGame.Client mia = ClansTest.founder(world, "mia", "Sages"), pip = world.join("pip");
        mia.account().level = 200; mia.say("\\mentor_offer pip");
        assertTrue(pip.text().contains("offers to be your mentor."), pip.text());
        assertEquals("ERROR Accept your mentor at Crownfall Alchemist.", pip.say("\\mentor_accept"));
        pip.account().room = 2008;
        assertTrue(pip.say("\\mentor_accept").startsWith("EVENT Your mentor is now "));
        assertEquals(ClansTest.clan(world, mia), ClansTest.clan(world, pip));
        assertEquals("EVENT Mentor: none. Pupils: pip. Capacity: 10.", mia.say("\\mentor"));
        // Training in room 16006 with enough XP reports the gained level to the mentor.
        pip.account().room = 16006; pip.account().xp = BigInteger.valueOf(1_000_000); pip.send("TRAIN", "2");
        assertTrue(mia.text().contains("pip learned a level."), mia.text() + pip.text());
        // Leaving is refused below level 540. At 540, with 5,000,000 gold in hand, leaving credits
        // 2,500,000 to the mentor's bank and clears the mentor to "".
        assertEquals("ERROR You may leave your mentor at level 540.", pip.say("\\mentor_leave"));
        pip.account().level = 540; pip.account().gold = BigInteger.valueOf(5_000_000); BigInteger bank = mia.account().bank;
        pip.say("\\mentor_leave");
        assertEquals(bank.add(BigInteger.valueOf(2_500_000)), mia.account().bank);
        assertEquals("", world.game.mentorship.mentor(pip.account()));
    }

    /**
     * Makes a level-15 character holding the given heart and standing at the altar room. It
     * asserts that the adoption succeeded, so callers can count on the faith being set.
     */
    static TestGame.Client believer(TestGame world, String name, String heart, int altar) {
        TestGame.Client client = world.join(name); client.account().level = 15; client.account().add(heart, 1); client.account().room = altar;
        assertTrue(TestGame.text(client.send("RELIGION_ADOPT", altar)).startsWith("EVENT You adopted"), client.text());
        return client;
    }

    /**
     * The miss counter for item 3900 is preset before the rising deadman is killed, and the kill
     * must then leave bob holding one 3900.
     */
    @Test void aHeartFromTheNecropolisBuysAdoptionAndLeavingCostsTheFaith() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client bob = world.join("bob");
        bob.account().room = 17002; bob.account().premium.put("religion.heart.misses.3900", "9");
        world.game.mobs.get("rising-deadman").hp = 1; MobLootTest.kill(world, bob, "rising-deadman");
        assertEquals(1, bob.account().count("3900"));
        bob.account().room = 2655;
        // The level check comes first, at 2655. At 4304, bob's 3900 is not the Repentant Heart
        // that altar asks for.
        assertEquals("ERROR Religion adoption requires combat level 15.", TestGame.text(bob.send("RELIGION_ADOPT", 2655)));
        bob.account().level = 15; bob.account().room = 4304;
        assertEquals("ERROR Bring a Repentant Heart.", TestGame.text(bob.send("RELIGION_ADOPT", 4304)));
        // Adopting at 2655 gives Chaos and uses up the heart.
        bob.account().room = 2655; bob.send("RELIGION_ADOPT", 2655);
        assertEquals("Chaos", bob.account().religion); assertEquals(0, bob.account().count("3900"));
        assertEquals("ERROR You may adopt or disown once every 24 hours.", TestGame.text(bob.send("RELIGION_DISOWN", 2655)));
        // A second change within 24 hours is refused. Moving religionChangedAt back one
        // Religion.DAY allows the disown, which clears both the faith and its level.
        bob.account().religionChangedAt -= Religion.DAY; bob.account().religionLevel = 3;
        bob.send("RELIGION_DISOWN", 2655);
        assertEquals("", bob.account().religion); assertEquals(0, bob.account().religionLevel);
    }

    @Test void aCrossFaithKillCountsSoulsRanksAndAPenaltyThatAHeartRestores() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv");
        // Ann adopts at 4304 with heart 3901 and bob at 2655 with 3900, so the two hold different
        // faiths.
        TestGame.Client ann = believer(world, "ann", "3901", 4304), bob = believer(world, "bob", "3900", 2655);
        ann.send("MOVE", "W"); ann.send("QUEST_ACCEPT", "order_devotion"); ann.walk(16005); MobLootTest.kill(world, ann, "stray-dog"); ann.walk(17013); ann.send("QUEST_COMPLETE", "order_devotion");
        assertEquals(BigInteger.TEN, ann.account().religionXp, ann.text()); bob.account().religionXp = BigInteger.TEN; bob.send("MOVE", "W");
        // Each trains at a different option, 3 for ann and 4 for bob, with 10,000 gold, and each
        // must reach religion level 1.
        for (TestGame.Client c : List.of(ann, bob)) { c.account().gold = BigInteger.valueOf(10_000); c.send("TRAIN", c == ann ? "3" : "4"); }
        assertEquals(List.of(1, 1), List.of(ann.account().religionLevel, bob.account().religionLevel), ann.text() + bob.text());
        ann.account().room = 17002; bob.account().room = 17002;
        bob.account().hp = 1; ann.send("ATTACK", "player:bob");
        // The loop is capped at 200 ticks and stops as soon as bob takes a penalty. The kill adds
        // a soul for Order, and the religion XP is then 2 for ann and -2 for bob.
        for (int i = 0; i < 200 && bob.account().religionPenalties == 0; i++) world.game.tick();
        assertEquals(1, bob.account().religionPenalties); assertEquals(1, world.game.religiousConflict.souls("Order"));
        assertEquals(BigInteger.TWO, ann.account().religionXp); assertEquals(BigInteger.valueOf(-2), bob.account().religionXp);
        // Bob disconnects and logs in again on a new client, which checks that the negative
        // religion XP is kept across a fresh login.
        world.game.disconnect(bob); TestGame.Client again = world.new Client(); again.send("LOGIN", "bob", "password-1");
        assertEquals(BigInteger.valueOf(-2), again.player() == null ? null : again.account().religionXp, again.text()); bob = again;
        assertEquals("EVENT ann: Oath Sovereign — 1 victories, 0 defeats.", ann.say("\\religion_ranking"));
        // Faith chat reaches followers of the same faith only, so bob does not see it. Bob has no
        // religion status, so he cannot address all followers.
        ann.say("\\r \"for the Order\""); assertTrue(ann.text().contains("[Order] ann: for the Order")); assertTrue(!bob.text().contains("for the Order"));
        assertEquals("ERROR A religion status is required to address all followers.", bob.say("\\r \"revenge\""));
        // Using a 3900 heart clears bob's penalty and uses up the heart.
        bob.account().add("3900", 1); bob.send("USE", "3900");
        assertEquals(0, bob.account().religionPenalties); assertEquals(0, bob.account().count("3900"));
    }
}
