/*
 * Plays a rented player shop through Game. The rented helper has staff create road 103 and assign
 * it, then the renter funds the shop and renews it. Each test then trades there from a second
 * client. Balances are checked on both clients' accounts and on the shop's own money, which
 * playerShops keeps in its state properties under a per-room prefix. Rent settlement is forced by
 * writing a past "until" and running game ticks.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class PlayerShopsTest {
    /**
     * JUnit gives each test a fresh folder, so saves never carry over between tests; the first
     * test reopens its folder to read back what was saved.
     */
    @TempDir Path saves;

    /** Staff make the Test road (103) a shop of the given type rented by ann for 5 Titanium a day; ann funds it with 10 Titanium and renews. */
    private static TestGame.Client[] rented(TestGame world, String type) throws Exception {
        TestGame.Client boss = world.join("boss"), ann = world.join("ann"), bob = world.join("bob");
        world.game.store.grant("boss", StaffRole.ADMIN, true);
        boss.say("\\shop_create 103 \"Ann's Goods\""); boss.say("\\shop_assign 103 ann " + type + " 5");
        // The account's platinum field holds what the commands call Titanium. Both clients step
        // south onto road 103.
        ann.account().platinum = BigInteger.TEN; ann.send("MOVE", "S"); bob.send("MOVE", "S");
        // Renewing succeeds only when the funds cover the 5-a-day rent; on failure the assertion
        // message shows ann's text.
        ann.say("\\shop_fund TITANIUM 10"); assertTrue(ann.say("\\shop_renew").contains("open until"), ann.text());
        return new TestGame.Client[]{ann, bob};
    }

    @Test void staffPlaceAShopThatAPlayerRentsAndStocksAndAnotherBuysFromWhileRentSettles() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client[] c = rented(world, "shop"); TestGame.Client ann = c[0], bob = c[1];
        assertEquals("SHOP", world.game.world.rooms.get(103).kind());
        ann.say("\\shop_stock test_potion 2 7 GOLD");
        bob.send("LOOK");
        assertEquals(java.util.List.of("ann", "shop", "true", "0", "5", "0", "0", "5"), bob.last("PLAYER_SHOP").fields());
        // Offer fields 0, 2, 6 and 9 hold the item, price, currency and count set by shop_stock: 2
        // potions at 7 GOLD.
        Wire.Frame offer = bob.last("OFFER"); assertEquals(java.util.List.of("test_potion", "7", "GOLD", "2"), java.util.List.of(offer.at(0), offer.at(2), offer.at(6), offer.at(9)));
        bob.send("BUY_STACK", "test_potion", "2");
        // bob started with 3 potions and 30 gold: 3 + 2 = 5 potions, and 30 − 2 × 7 = 16 gold.
        assertEquals(5, bob.account().count("test_potion")); assertEquals(BigInteger.valueOf(16), bob.account().gold);
        // The 14 gold the sale put in the shop is collected; ann also started at 30, so 30 + 14 =
        // 44.
        ann.say("\\shop_collect GOLD 14"); assertEquals(BigInteger.valueOf(44), ann.account().gold);
        Game game = world.game; String base = game.playerShops.base(103);
        // An "until" of 1 lies in the past, so the next ticks settle rent: 10 funded − 5 at renew
        // − 5 now leaves 0, and the shop stays open.
        game.playerShops.state.setProperty(base + "until", "1"); for (int i = 0; i < 60; i++) game.tick();
        assertTrue(game.playerShops.active(103)); assertEquals(BigInteger.ZERO, game.playerShops.money(103, "PLATINUM"));
        // The second settlement finds no money, so the shop closes and ann is told.
        game.playerShops.state.setProperty(base + "until", "1"); for (int i = 0; i < 60; i++) game.tick();
        assertTrue(!game.playerShops.active(103) && ann.text().contains("does not cover the rent"), ann.text());
        // A new TestGame on the same save folder still has room 103 as a shop, so the placement
        // was saved.
        assertEquals("SHOP", new TestGame(saves).game.world.rooms.get(103).kind());
    }

    @Test void buyingMoreThanTheStockIsRefused() throws Exception {
        TestGame.Client[] c = rented(new TestGame(saves), "shop"); TestGame.Client ann = c[0], bob = c[1];
        ann.say("\\shop_stock test_potion 2 7 GOLD");
        // The refusal leaves bob's 3 starting potions untouched.
        assertEquals("ERROR The shop holds only 2 of that item.", TestGame.text(bob.send("BUY_STACK", "test_potion", "3")));
        assertEquals(3, bob.account().count("test_potion"));
    }

    @Test void anExchangeSellsAndBuysTitaniumAtItsRates() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client[] c = rented(world, "exchange"); TestGame.Client ann = c[0], bob = c[1];
        // With rate 3 2, bob pays 3 gold per Titanium he buys and receives 2 per Titanium he
        // sells.
        ann.say("\\exchange_rate 3 2");
        // 5 × 3 = 15 gold, so bob's 30 drops to 15.
        bob.say("\\exchange_buy 5"); assertEquals(BigInteger.valueOf(15), bob.account().gold); assertEquals(BigInteger.valueOf(5), bob.account().platinum);
        // Selling 2 × 2 gives 4 more gold: 19.
        bob.say("\\exchange_sell 2"); assertEquals(BigInteger.valueOf(19), bob.account().gold);
        // Shop gold is 15 − 4 = 11; shop Titanium is 10 funded − 5 rent − 5 sold + 2 bought = 2.
        assertEquals(BigInteger.valueOf(11), world.game.playerShops.money(103, "GOLD")); assertEquals(BigInteger.valueOf(2), world.game.playerShops.money(103, "PLATINUM"));
        // The market records the last trade's price, which was the sale at 2.
        assertEquals("2", world.game.playerShops.state.getProperty("market.lastGoldPerPlatinum"));
    }
}
