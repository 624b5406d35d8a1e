/*
 * Tests for items and money on the default test world, each sending client commands and comparing
 * the EVENT or ERROR text that comes back. The rooms matter: moving N from the start reaches the
 * shop and moving W reaches the bank. Ground items are shared between clients in the same room
 * through GROUND frames.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Items and money on the test world: equipment, the ground, the shop, the bank and transfers between players. */
class ItemJobsTest {
    /**
     * A new temporary save directory for each test.
     */
    @TempDir Path dir;

    @Test
    void equipUnequipDropAndPickUp() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        ann.account().add("practice_axe", 1);
        assertEquals("EVENT Equipped Practice Axe in RIGHT.", TestGame.text(ann.send("EQUIP", "practice_axe")));
        assertEquals(List.of("RIGHT", "practice_axe"), ann.last("EQUIPPED").fields());
        assertEquals("EVENT Equipment removed.", TestGame.text(ann.send("UNEQUIP", "practice_axe")));
        assertEquals(0, ann.account().equippedCount("practice_axe"));
        assertEquals("EVENT Dropped 1 x Practice Axe.", TestGame.text(ann.send("DROP", "practice_axe", "1", "1", "100")));
        assertEquals(0, ann.account().count("practice_axe"));
        // The GROUND frame carries the stack id first, then the item name and count in fields 1
        // and 2.
        String stack = bob.last("GROUND").at(0);
        assertEquals(List.of("Practice Axe", "1"), bob.last("GROUND").fields().subList(1, 3));
        assertEquals("EVENT Picked up 1 x Practice Axe.", TestGame.text(bob.send("PICKUP", stack)));
        assertEquals(1, bob.account().count("practice_axe"));
        // Once bob has taken the stack its id is gone, so ann's second pickup of the same id
        // fails.
        assertEquals("ERROR That item is no longer here.", TestGame.text(ann.send("PICKUP", stack)));
    }

    @Test
    void buyAndSellSinglesAndStacksButNotWithoutTheGold() throws IOException {
        TestGame.Client ann = new TestGame(dir).join("ann");
        ann.send("MOVE", "N");
        assertEquals("ERROR Not enough currency for that quantity.", TestGame.text(ann.send("BUY", "practice_axe")));
        assertEquals("EVENT Bought 1 x Test Potion for 10 gold.", TestGame.text(ann.send("BUY", "test_potion")));
        assertEquals("EVENT Bought 2 x Test Potion for 20 gold.", TestGame.text(ann.send("BUY_STACK", "test_potion", "2")));
        assertEquals(List.of(BigInteger.ZERO, 6), List.of(ann.account().gold, ann.account().count("test_potion")));
        assertEquals("EVENT Sold 1 x Test Potion for 5 gold.", TestGame.text(ann.send("SELL", "test_potion")));
        // Selling 1 and then 5 gives 5 + 25 = 30 gold and empties the stack.
        assertEquals("EVENT Sold 5 x Test Potion for 25 gold.", TestGame.text(ann.send("SELL_STACK", "test_potion", "5")));
        assertEquals(List.of(BigInteger.valueOf(30), 0), List.of(ann.account().gold, ann.account().count("test_potion")));
        assertEquals("ERROR Not enough unequipped copies are available.", TestGame.text(ann.send("SELL", "practice_blade")));
    }

    @Test
    void depositAndWithdrawAtTheBankOnly() throws IOException {
        TestGame.Client ann = new TestGame(dir).join("ann");
        assertEquals("ERROR Visit the bank first.", TestGame.text(ann.send("DEPOSIT", "10")));
        ann.send("MOVE", "W");
        ann.send("DEPOSIT", "25");
        ann.send("WITHDRAW", "10");
        assertEquals("EVENT Gold: 15; bank gold: 15; Titanium: 0", ann.say("\\balance"));
        // Both limits are checked against the current amounts: 16 is more than the 15 banked and
        // more than the 15 carried.
        assertEquals("ERROR Not enough banked gold.", TestGame.text(ann.send("WITHDRAW", "16")));
        assertEquals("ERROR Not enough gold.", TestGame.text(ann.send("DEPOSIT", "16")));
    }

    @Test
    void sendGoldFromTheBankAndTitaniumAnywhereWithItsFee() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        ann.account().gold = BigInteger.valueOf(20_000); ann.account().platinum = BigInteger.TEN;
        assertEquals("EVENT Sent 3 Titanium to bob. Fee: 1.", ann.say("\\send_titanium \"bob\" \"3\""));
        assertEquals("ERROR Gold can only be sent from a bank.", ann.say("\\sendgold \"bob\" \"20000\""));
        ann.send("MOVE", "W");
        assertEquals("EVENT Sent 20000 gold to bob. Fee: 0.", ann.say("\\sendgold \"bob\" \"20000\""));
        assertEquals("EVENT Received 3 Titanium from ann.\nEVENT Received 20000 gold from ann.", bob.text().lines().filter(line -> line.startsWith("EVENT Received")).reduce((a, b) -> a + "\n" + b).orElse(""));
        // Bob's gold ends at 20,030, so he started with 30 before receiving 20,000.
        assertEquals(List.of(BigInteger.ZERO, BigInteger.valueOf(6), BigInteger.valueOf(20_030), BigInteger.valueOf(3)), List.of(ann.account().gold, ann.account().platinum, bob.account().gold, bob.account().platinum));
    }
}
