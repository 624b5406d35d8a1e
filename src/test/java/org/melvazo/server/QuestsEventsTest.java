/*
 * Runs NPC quest chains, quest-point and tournament-point rewards, the Doommark world hunt and the
 * Spheres of Fate event through Game. Staff commands come from an administrator client. Each test
 * checks the refusals first (wrong place, unmet prerequisites, unfinished objectives) and then the
 * successful path. Results are read from the EVENT or ERROR text, account counters and item
 * counts. Location rules are met by walking or by setting the account's room directly.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

/** NPC quests, quest and tournament points, world hunts and the Spheres of Fate, played through Game. */
class QuestsEventsTest {
    @TempDir Path saves;

    @Test void aKillQuestLeadsToACollectQuestThatWantsItsItems() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        // Moving south shows Warden Hale as a MOB frame whose first field carries the "quest:"
        // prefix.
        assertTrue(ann.send("MOVE", "S").stream().anyMatch(f -> f.op().equals("MOB") && f.at(0).equals("quest:Warden Hale")), ann.text());
        assertTrue(TestGame.text(ann.send("QUEST_ACCEPT", "rat_cull")).startsWith("EVENT Quest accepted: Rat Cull."), ann.text());
        // trophy_hunt needs rat_cull completed first.
        assertEquals("ERROR Quest prerequisites are not met.", TestGame.text(ann.send("QUEST_ACCEPT", "trophy_hunt")));
        // rat-1 is west of the start, and MobLootTest.kill fights it down.
        ann.send("MOVE", "W"); MobLootTest.kill(world, ann, "rat-1");
        assertTrue(ann.text().contains("Rat Cull: 1 / 1. Return to Warden Hale."), ann.text());
        BigInteger gold = ann.account().gold; ann.send("QUEST_COMPLETE", "rat_cull");
        // Completing rat_cull pays 40 gold.
        assertEquals(gold.add(BigInteger.valueOf(40)), ann.account().gold);
        ann.send("QUEST_ACCEPT", "trophy_hunt");
        // Accepting is not enough, because the objectives still gate completion while ann holds
        // one test_trophy.
        assertEquals("ERROR Complete this quest's objectives first.", TestGame.text(ann.send("QUEST_COMPLETE", "trophy_hunt")));
        assertEquals(1, ann.account().count("test_trophy"));
        // Back east and then south leads to rat-2, whose kill meets the remaining objective.
        ann.send("MOVE", "E"); ann.send("MOVE", "S"); MobLootTest.kill(world, ann, "rat-2");
        int potions = ann.account().count("test_potion"); ann.send("QUEST_COMPLETE", "trophy_hunt");
        // Completion takes the trophy and gives two test_potion.
        assertEquals(0, ann.account().count("test_trophy")); assertEquals(potions + 2, ann.account().count("test_potion"));
        // state() resends the quest list, and reversed() makes findFirst take the newest QUEST
        // frame for trophy_hunt, whose field 7 reads complete.
        world.game.state(ann.player()); assertEquals("complete", ann.frames.reversed().stream().filter(f -> f.op().equals("QUEST") && f.at(0).equals("trophy_hunt")).findFirst().orElseThrow().at(7));
    }

    /** The historical world with a signed-in administrator "boss". */
    TestGame historical() throws Exception { TestGame world = new TestGame(saves, "historical-world.tsv"); world.game.store.grant("boss", StaffRole.ADMIN, true); return world; }

    @Test void questPointsBuyAnExperiencePotAtTheQuestAlchemist() throws Exception {
        TestGame world = historical(); TestGame.Client boss = world.join("boss"), ann = world.join("ann");
        boss.say("\\quest_points_add ann 6");
        assertEquals("EVENT Quest points: 6", ann.say("\\quest_points"));
        // Redeeming is refused away from the Quest Alchemist.
        assertEquals("ERROR Visit the Quest Alchemist in Sanctum of the Fallen to redeem quest points.", ann.say("\\quest_reward experience"));
        // Room 17001 holds the alchemist, and the experience reward uses all 6 points.
        ann.walk(17001); ann.say("\\quest_reward experience");
        assertEquals("EVENT Quest points: 0", ann.say("\\quest_points"));
        BigInteger xp = ann.account().xp; ann.send("USE", "reward~b~xp10000");
        // Using the pot adds 10,000 experience and consumes the item.
        assertEquals(xp.add(BigInteger.valueOf(10_000)), ann.account().xp); assertEquals(0, ann.account().count("reward~b~xp10000"));
        // Three new points buy the accuracy reward, which is bound to ann.
        boss.say("\\quest_points_add ann 3"); assertEquals("EVENT Received Unexcelled Accuracy. Bound to this character.", ann.say("\\quest_reward accuracy"));
        assertEquals("EVENT Unexcelled Accuracy is active.", TestGame.text(ann.send("USE", "reward~b~quest_reward_accuracy")));
    }

    @Test void tournamentPointsBuyAPersonalRewardAtTheGoldenPotion() throws Exception {
        TestGame world = historical(); TestGame.Client ann = world.join("ann");
        // Awarding and reading at the same timestamp keeps the balance comparison exact.
        long now = System.currentTimeMillis(); world.game.tournaments.points(ann.account(), 5, now);
        long points = TournamentRewards.balance(world.game, ann.account(), now);
        assertTrue(ann.say("\\tournament_buy tourney~quest_reward_gold").startsWith("ERROR Visit the Golden Potion"));
        // Room 12799 is the Golden Potion, where the purchase goes through.
        ann.account().room = 12799; ann.say("\\tournament_buy tourney~quest_reward_gold");
        // The reward costs 5 points.
        assertEquals(points - 5, TournamentRewards.balance(world.game, ann.account(), now));
        // Personal tournament rewards are refused by DROP.
        assertEquals("ERROR Personal tournament rewards cannot be dropped.", TestGame.text(ann.send("DROP", "tourney~quest_reward_gold", 1, 1, 12799)));
        assertEquals("EVENT Divine Reward is active.", TestGame.text(ann.send("USE", "tourney~quest_reward_gold")));
    }

    @Test void theDoommarkHuntRewardsAFaithfulHunter() throws Exception {
        TestGame world = historical(); TestGame.Client boss = world.join("boss"), ann = world.join("ann");
        // Opening the hunt picks a target mob, recorded under hunt/target and announced to
        // players.
        boss.say("\\event_open hunt");
        Game.Mob target = world.game.mobs.get(world.game.hunts.get("hunt", "target"));
        assertTrue(ann.text().contains("The Doommark Hunt: " + target.label() + " in " + target.region + "."), ann.text());
        ann.account().platinum = BigInteger.ONE;
        // One Titanium counts toward the 3 needed to skip the hunt.
        assertEquals("EVENT Contribution accepted: 1 / 3 Titanium.", ann.say("\\skip_hunt"));
        // Puts ann in the target's room with religion Chaos at level 1.
        ann.account().room = target.room; ann.account().religion = "Chaos"; ann.account().religionLevel = 1;
        // With hp 1 and no armor, the kill ends at once.
        target.hp = 1; target.armor = 0; MobLootTest.kill(world, ann, target.id);
        assertTrue(ann.text().contains("ann was the 1st to destroy " + target.label() + " in The Doommark Hunt."), ann.text());
        assertTrue(ann.text().contains("EVENT Event reward: "), ann.text());
        // A kill moves the hunt on to a different target, which event_info then names.
        Game.Mob next = world.game.mobs.get(world.game.hunts.get("hunt", "target"));
        assertTrue(next != target && ann.say("\\event_info").contains("The Doommark Hunt: " + next.label()), ann.text());
        // Queues a reward directly so that claiming can be checked.
        world.game.hunts.queue(ann.account(), "reward~b~" + WorldHunts.INDULGENCE);
        assertEquals("EVENT Event reward: Indulgence. Personal to this character.", ann.say("\\event_claim"));
    }

    /**
     * The Spheres of Fate test opens the event, gathers every sphere from the ground, turns them
     * in for a bottle and uses it.
     */
    @Test void spheresOfFateAreGatheredAndTurnedInAtTheHealer() throws Exception {
        TestGame world = historical(); TestGame.Client boss = world.join("boss"), ann = world.join("ann");
        boss.say("\\spheres_open");
        // The announcement reaches the signed-in player.
        assertTrue(ann.text().contains("Spheres of Fate have appeared"), ann.text());
        ann.walk(17002);
        // Picks up the item named by the first field of each GROUND frame in the room.
        for (Wire.Frame ground : ann.send("LOOK")) if (ground.op().equals("GROUND")) ann.send("PICKUP", ground.at(0));
        // Every kind in SPHERES must now be held.
        for (String sphere : SphereEvent.SPHERES) assertTrue(ann.account().count(sphere) > 0, sphere);
        // The quest can be accepted only at The Wayfarer's Well.
        assertEquals("ERROR Travel to The Wayfarer's Well and open the quest journal to accept this quest.", TestGame.text(ann.send("QUEST_ACCEPT", "spheres_of_fate")));
        // Room 17003 is the Well, and completing the quest turns in the spheres for a bottle.
        ann.walk(17003); ann.send("QUEST_ACCEPT", "spheres_of_fate"); ann.send("QUEST_COMPLETE", "spheres_of_fate");
        assertEquals(1, ann.account().count(SphereEvent.BOTTLE), ann.text());
        ann.send("USE", SphereEvent.BOTTLE);
        // Using the bottle makes one sphere effect active.
        assertEquals(1, SphereEvent.active(ann.account(), System.currentTimeMillis()));
    }
}
