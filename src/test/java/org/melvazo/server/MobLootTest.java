/*
 * Tests for mob loot and stealing, built on two helpers: cellar walks a client from the start room
 * to the rats, and kill attacks a mob and ticks the game until its HP reaches 0. Loot goes to the
 * killer, to the ground or to the group leader, depending on the AUTO_COLLECT setting and the
 * group options.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class MobLootTest {
    @TempDir Path saves;

    static void cellar(TestGame.Client c) { c.send("MOVE", "S"); c.send("MOVE", "W"); }

    /**
     * Ticks the game for at most 200 rounds, then asserts that the mob is dead, so a fight that
     * stalls fails instead of hanging the test.
     */
    static void kill(TestGame world, TestGame.Client c, String mob) {
        c.send("ATTACK", mob);
        for (int i = 0; i < 200 && world.game.mobs.get(mob).hp > 0; i++) world.game.tick();
        assertEquals(0, world.game.mobs.get(mob).hp);
    }

    /**
     * Rat-1 carries one practice axe. With auto-collect on, the killer gets it. With AUTO_COLLECT
     * false, rat-2's axe lands on the ground and is picked up through LOOK's GROUND frame.
     */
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

    /**
     * In the Leader loot mode, the axe from bob's kill goes to ann as group leader and not to bob.
     */
    @Test void theGroupLeaderReceivesTheLootInLeaderMode() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        cellar(ann); cellar(bob);
        ann.say("\\group_create"); ann.say("\\group_options Leader None"); bob.say("\\group_join ann");
        kill(world, bob, "rat-1");
        assertEquals(1, ann.account().count("practice_axe"));
        assertEquals(0, bob.account().count("practice_axe"));
    }

    /**
     * Stealing is refused until Sleight of Hand is trained three times to the south. Attempts can
     * fail, so the loop refills mana and tries up to 200 times until the steal message appears.
     */
    @Test void sleightOfHandLearnedAtTheWarriorsGuildTakesWhatTheCreatureCarries() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = CharacterPowersTest.harbour(world, "ann"); Game.Mob dog = world.game.mobs.get("stray-dog");
        Map<String, Integer> carried = Map.copyOf(dog.inventory); ann.send("MOVE", "E");
        assertEquals("ERROR Learn Sleight of Hand first.", TestGame.text(ann.send("SKILL", "Sleight of Hand", dog.id)));
        ann.send("MOVE", "W"); ann.send("MOVE", "S"); for (int i = 0; i < 3; i++) ann.send("TRAIN", "2");
        ann.send("MOVE", "N"); ann.send("MOVE", "E");
        for (int i = 0; i < 200 && !ann.text().contains("You steal "); i++) { ann.account().mana = world.game.magic.maxMana(ann.account()); ann.send("SKILL", "Sleight of Hand", dog.id); }
        // The stolen item is found by comparing the account with the copy of the dog's inventory
        // taken before, and the dog must have exactly one fewer of it.
        String stolen = carried.keySet().stream().filter(item -> ann.account().count(item) > 0).findFirst().orElseThrow(() -> new AssertionError(ann.text()));
        assertEquals(carried.get(stolen) - 1, dog.inventory.getOrDefault(stolen, 0));
        dog.inventory.clear(); ann.account().mana = world.game.magic.maxMana(ann.account());
        assertEquals("ERROR Stray Dog carries nothing to steal.", TestGame.text(ann.send("SKILL", "Sleight of Hand", dog.id)));
    }
}
