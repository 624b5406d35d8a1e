/*
 * Runs a treasure hunt end to end. An admin opens it by chat, ann digs with a shovel bought from
 * the shop, and treasure.tick finishes each dig. A dig in the wrong room reports the distance; a
 * dig in the right room gives the item and closes the hunt.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreasureEventTest {
    @TempDir Path saves;

    @Test void diggingWhereTheTreasureLiesUnearthsIt() throws Exception {
        TestGame world = new TestGame(saves); world.game.store.grant("boss", StaffRole.ADMIN, true);
        TestGame.Client boss = world.join("boss"), ann = world.join("ann");
        // The shovel is bought north of the start; two moves south bring ann to room 103, from
        // which the rooms in the map below are one step away.
        ann.send("MOVE", "N"); ann.send("BUY", "treasure_shovel"); ann.send("MOVE", "S"); ann.send("MOVE", "S");
        assertEquals("ERROR No treasure hunt is running.", TestGame.text(ann.send("USE", "treasure_shovel")));
        boss.say("\\treasure_open");
        assertTrue(ann.text().contains("ancient treasure lies buried somewhere in Reconstruction test grounds"), ann.text());
        // The buried room is read from the hunt's state so that the test can pick a wrong room
        // whichever one was chosen.
        int buried = Integer.parseInt(world.game.treasure.state.getProperty("treasure.room"));
        // Each room maps to the move from 103 into it and the move back.
        Map<Integer, List<String>> way = Map.of(104, List.of("W", "E"), 105, List.of("S", "N"), 106, List.of("E", "W"));
        // The wrong room is 104, or 105 when the treasure lies in 104.
        int wrong = buried == 104 ? 105 : 104;
        ann.send("MOVE", way.get(wrong).get(0)); ann.send("USE", "treasure_shovel");
        assertTrue(world.game.treasure.digging.containsKey("ann"));
        assertTrue(TestGame.text(ann.send("SKILL", "Stealth")).contains("cannot use stealth while excavating"));
        // A tick a minute ahead completes the dig without waiting.
        world.game.treasure.tick(System.currentTimeMillis() + 60_000);
        // For example, 104 to 105 is two steps by way of 103.
        assertTrue(ann.text().endsWith("Nothing here. The treasure lies 2 steps away."), ann.text());
        ann.send("MOVE", way.get(wrong).get(1)); ann.send("MOVE", way.get(buried).get(0)); ann.send("USE", "treasure_shovel");
        world.game.treasure.tick(System.currentTimeMillis() + 60_000);
        assertEquals(1, ann.account().count("ancient_treasure"));
        assertTrue(boss.text().endsWith("ann has unearthed the ancient treasure!"), boss.text());
        assertEquals("ERROR No treasure hunt is running.", TestGame.text(ann.send("USE", "treasure_shovel")));
    }
}
