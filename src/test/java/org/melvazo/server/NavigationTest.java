/*
 * Tests for the map and walking on the default test world. MAP sends a block of MAP_ frames
 * between MAP_BEGIN and MAP_END, ROUTE answers with a room-id path without moving, and WALK stores
 * a route that game ticks follow one room at a time.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class NavigationTest {
    @TempDir Path saves;

    /**
     * Room 103's cell lists its name, kind, two numbers, area and neighbours. The route from 100
     * to 104 is "103,104", so three ticks are enough to arrive.
     */
    @Test void mapListsTheRoomsAndWalkFollowsTheRoute() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        List<Wire.Frame> map = ann.send("MAP").stream().filter(f -> f.op().startsWith("MAP_")).toList();
        assertEquals(List.of("MAP_BEGIN", "MAP_END"), List.of(map.getFirst().op(), map.getLast().op()));
        assertTrue(map.stream().map(f -> f.fields().isEmpty() ? "" : f.at(0)).toList().containsAll(List.of("100", "101", "102", "103", "104", "105", "106", "107")));
        Wire.Frame road = map.stream().filter(f -> f.op().equals("MAP_CELL") && f.at(0).equals("103")).findFirst().orElseThrow();
        assertEquals(List.of("Test road", "TOWN", "1", "2", "Reconstruction test grounds", "100,104,105,106"), road.fields().subList(1, 7));
        assertEquals(Wire.of("ROUTE", 100, 104, "103,104"), ann.send("ROUTE", 104).getFirst());
        assertEquals(100, ann.account().room);
        ann.send("WALK", 104);
        for (int i = 0; i < 3; i++) world.game.tick();
        assertEquals(104, ann.account().room);
        assertTrue(ann.text().endsWith("Destination reached."), ann.text());
    }

    /**
     * A walk to an unknown room is refused and leaves no route stored.
     */
    @Test void noRouteToAMissingRoom() throws Exception {
        TestGame.Client ann = new TestGame(saves).join("ann");
        assertEquals("ERROR No walking route to #999.", TestGame.text(ann.send("WALK", 999)));
        assertTrue(ann.player().route.isEmpty());
    }
}
