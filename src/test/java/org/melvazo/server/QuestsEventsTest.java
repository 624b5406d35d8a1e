package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 16: NPC quests, quest and tournament points, world hunts and the Spheres of Fate, played through Game. */
class QuestsEventsTest {
    @TempDir Path saves;

    @Test void aKillQuestLeadsToACollectQuestThatWantsItsItems() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        ann.send("MOVE", "S");
        assertTrue(TestGame.text(ann.send("QUEST_ACCEPT", "rat_cull")).startsWith("EVENT Quest accepted: Rat Cull."), ann.text());
        assertEquals("ERROR Quest prerequisites are not met.", TestGame.text(ann.send("QUEST_ACCEPT", "trophy_hunt")));
        ann.send("MOVE", "W"); MobLootTest.kill(world, ann, "rat-1");
        assertTrue(ann.text().contains("Rat Cull: 1 / 1. Return to Warden Hale."), ann.text());
        BigInteger gold = ann.account().gold; ann.send("QUEST_COMPLETE", "rat_cull");
        assertEquals(gold.add(BigInteger.valueOf(40)), ann.account().gold);
        ann.send("QUEST_ACCEPT", "trophy_hunt");
        assertEquals("ERROR Complete this quest's objectives first.", TestGame.text(ann.send("QUEST_COMPLETE", "trophy_hunt")));
        assertEquals(1, ann.account().count("test_trophy"));
        ann.send("MOVE", "E"); ann.send("MOVE", "S"); MobLootTest.kill(world, ann, "rat-2");
        int potions = ann.account().count("test_potion"); ann.send("QUEST_COMPLETE", "trophy_hunt");
        assertEquals(0, ann.account().count("test_trophy")); assertEquals(potions + 2, ann.account().count("test_potion"));
        world.game.state(ann.player()); assertEquals("complete", ann.frames.reversed().stream().filter(f -> f.op().equals("QUEST") && f.at(0).equals("trophy_hunt")).findFirst().orElseThrow().at(7));
    }
}
