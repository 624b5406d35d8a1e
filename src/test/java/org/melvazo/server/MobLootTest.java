package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class MobLootTest {
    @TempDir Path saves;

    static void cellar(TestGame.Client c) { c.send("MOVE", "S"); c.send("MOVE", "W"); }

    static void kill(TestGame world, TestGame.Client c, String mob) {
        c.send("ATTACK", mob);
        for (int i = 0; i < 200 && world.game.mobs.get(mob).hp > 0; i++) world.game.tick();
        assertEquals(0, world.game.mobs.get(mob).hp);
    }

    @Test void theKillerCollectsTheLootOrItFallsToTheGround() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        assertEquals(Map.of("practice_axe", 1), world.game.mobs.get("rat-1").inventory);
        cellar(ann); kill(world, ann, "rat-1");
        assertEquals(1, ann.account().count("practice_axe"));
        ann.send("AUTO_COLLECT", "false"); ann.send("MOVE", "E"); ann.send("MOVE", "S");
        kill(world, ann, "rat-2");
        assertEquals(1, ann.account().count("practice_axe"));
        Wire.Frame ground = ann.send("LOOK").stream().filter(f -> f.op().equals("GROUND")).findFirst().orElseThrow();
        assertEquals(List.of("Practice Axe", "1"), ground.fields().subList(1, 3));
        ann.send("PICKUP", ground.at(0));
        assertEquals(2, ann.account().count("practice_axe"));
    }

    @Test void theGroupLeaderReceivesTheLootInLeaderMode() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        cellar(ann); cellar(bob);
        ann.say("\\group_create"); ann.say("\\group_options Leader None"); bob.say("\\group_join ann");
        kill(world, bob, "rat-1");
        assertEquals(1, ann.account().count("practice_axe"));
        assertEquals(0, bob.account().count("practice_axe"));
    }

    @Test void sleightOfHandTakesWhatTheCreatureCarries() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        cellar(ann);
        assertEquals("ERROR Learn Sleight of Hand first.", TestGame.text(ann.send("SKILL", "Sleight of Hand", "rat-1")));
        world.game.world.progression.guilds.put(900, new Progression.Guild(900, "Thieves", 0, List.of(Map.of("Sleight of Hand", 10))));
        ann.account().lessons.put(900, 1); ann.account().mana = world.game.magic.maxMana(ann.account());
        ann.send("SKILL", "Sleight of Hand", "rat-1");
        assertEquals(1, ann.account().count("practice_axe"), ann.text());
        assertTrue(world.game.mobs.get("rat-1").inventory.isEmpty());
        assertEquals("ERROR Test Rat carries nothing to steal.", TestGame.text(ann.send("SKILL", "Sleight of Hand", "rat-1")));
    }
}
