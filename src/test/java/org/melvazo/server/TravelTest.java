/*
 * Runs travel on the historical world: a paid ship passage driven through ShipTravel, and items
 * that teleport the player. After each step it checks the room, the money and the items left.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class TravelTest {
    @TempDir Path saves;

    @Test void theShipCarriesAPayingPassengerToTheOtherDock() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = world.join("ann");
        // The room east of the start offers the ship, and 30 gold is set so the fare can be paid;
        // the 20 left afterwards implies a fare of 10.
        ann.send("MOVE", "E"); ann.account().gold = BigInteger.valueOf(30);
        Wire.Frame offer = ann.send("LOOK").stream().filter(f -> f.op().equals("SHIP_OFFER")).findFirst().orElseThrow();
        assertEquals("Saltspire", offer.at(5));
        // Field 4 of SHIP_OFFER is a wait in seconds, so boarding is that many milliseconds times
        // 1000 from now.
        long boarding = System.currentTimeMillis() + 1000 * Long.parseLong(offer.at(4));
        ShipTravel.board(world.game, ann.player(), "The Crownless Queen", boarding);
        assertEquals(900101, ann.account().room);
        assertEquals(BigInteger.valueOf(20), ann.account().gold);
        // Ticking at the stored arrival time ends the voyage at once, without waiting.
        ShipTravel.tick(world.game, ann.player(), ann.account().shipArrival);
        assertEquals(16002, ann.account().room);
        assertTrue(ann.text().endsWith("Your ship has arrived. You disembark at the dock."), ann.text());
        ann.account().add("11634", 1);
        assertTrue(TestGame.text(ann.send("USE", "11634")).endsWith("EVENT Teleported to Saltspire."), ann.text());
    }

    @Test void travelItemsCarryThePlayerToTheirRegion() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = world.join("ann");
        // Two platinum buy 11640 at room 2306, and using it leaves zero platinum and the player in
        // room 17022.
        ann.account().platinum = BigInteger.TWO; ann.walk(2306); ann.send("BUY", "11640"); ann.send("USE", "11640");
        assertEquals(List.of(BigInteger.ZERO, 17022), List.of(ann.account().platinum, ann.account().room), ann.text());
        ann.account().room = 16005;
        // Each item is given twice, so the refused use at the end can be seen to consume nothing.
        for (String item : new String[] {"24890", "11633"}) ann.account().add(item, 2);
        ann.send("USE", "11633");
        assertEquals("Crownfall", world.game.world.rooms.get(ann.account().room).region(), ann.text());
        ann.send("USE", "24890");
        assertEquals(16003, ann.account().room, ann.text());
        ann.walk(16002);
        // From room 16002, 11633 is refused because the town lies on another landmass.
        assertEquals("ERROR This town is not on the same connected landmass.", TestGame.text(ann.send("USE", "11633")));
        // Each item was used once successfully, so 1 of 2 remains.
        assertEquals(List.of(1, 1), Stream.of("24890", "11633").map(ann.account()::count).toList());
    }
}
