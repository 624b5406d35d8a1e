/*
 * Drives a trade between two TestGame clients through Game: ann opens it with bob, each side puts
 * up an offer, and each acceptance names the offer's revision. The revision rises with every
 * change, and a change clears any earlier acceptance. The second test shows that a trade across
 * rooms is refused and no active trade is left behind.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A trade of items and money between two signed-in characters, through Game. */
class TradeTest {
    @TempDir Path saves;

    @Test void bothAcceptAndAChangedOfferResetsAcceptance() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // Starting balances are recorded so that the checks at the end compare changes, not fixed
        // amounts.
        BigInteger annGold = ann.account().gold, bobGold = bob.account().gold; int potions = bob.account().count("test_potion");
        // The trade id is field 0 of bob's TRADE_STATE, and field 2 names the other trader.
        ann.send("TRADE_OPEN", "bob"); String id = bob.last("TRADE_STATE").at(0); assertEquals("ann", bob.last("TRADE_STATE").at(2));
        ann.send("TRADE_ITEM", id, "test_potion", 2); bob.send("TRADE_MONEY", id, 10, 0);
        // Three steps so far (open, item, money), and the revision field reads 3.
        assertEquals("test_potion", bob.last("TRADE_SLOT").at(1)); assertEquals("3", ann.last("TRADE_STATE").at(1));
        ann.send("TRADE_ACCEPT", id, 3); assertEquals("true", bob.last("TRADE_STATE").at(8));
        // When bob lowers his money from 10 to 5, the revision becomes 4 and ann's acceptance
        // (field 8) is cleared.
        bob.send("TRADE_MONEY", id, 5, 0); assertEquals("false", bob.last("TRADE_STATE").at(8));
        // An accept against the old revision 3 is refused.
        assertEquals("ERROR The offer changed. Review it before accepting.", TestGame.text(ann.send("TRADE_ACCEPT", id, 3)));
        ann.send("TRADE_ACCEPT", id, 4); bob.send("TRADE_ACCEPT", id, 4);
        assertEquals("Trade completed.", ann.last("TRADE_CLOSED").at(1));
        // Bob's offer of 5 gold moves to ann, and ann's 2 potions move to bob.
        assertEquals(annGold.add(BigInteger.valueOf(5)), ann.account().gold); assertEquals(bobGold.subtract(BigInteger.valueOf(5)), bob.account().gold);
        assertEquals(potions + 2, bob.account().count("test_potion"));
    }

    @Test void aTradeWithAPlayerInAnotherRoom() throws IOException {
        // The room is set on the account directly, so no MOVE frames are needed.
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob"); bob.account().room = 107;
        assertEquals("ERROR Both players must be in the same location.", TestGame.text(ann.send("TRADE_OPEN", "bob")));
        // The refused open leaves nothing in trading.active.
        assertTrue(world.game.trading.active.isEmpty());
    }
}
