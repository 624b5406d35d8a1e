/*
 * Plays fishing, herb finding, farming and melting through Game, mostly on the historical world
 * that world() loads. The test walks to the right rooms and uses the tools there. Random outcomes
 * are awaited with bounded loops that tick the game or walk back and forth until the expected item
 * appears. The test then checks the loot message, the item counts and that the profession's
 * experience rose above zero.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fishing, herbs, farming and melting, played through Game on the historical world (mining: PokerMiningEngagementElixirsTest). */
class ProfessionsTest {
    @TempDir Path saves;

    /**
     * Loads historical-world.tsv with saves in the per-test folder.
     */
    TestGame world() throws Exception { return new TestGame(saves, "historical-world.tsv"); }

    /**
     * Sums the counts of every kind in Fishing.FISH, so any catch counts.
     */
    static int fish(Account a) { return Fishing.FISH.stream().mapToInt(a::count).sum(); }

    @Test void aRodCatchesFishAtThePierAndThreeCodEarnFiveJigs() throws Exception {
        // Room 2190 is the pier where the rod is used; using it without a rod is refused first.
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); ann.walk(2190);
        assertEquals("ERROR You need a fishing rod.", TestGame.text(ann.send("USE", Fishing.ROD)));
        a.add(Fishing.ROD, 1); ann.send("USE", Fishing.ROD);
        // Clearing lastFishAt before each tick removes the wait between casts, and up to 100 ticks
        // are allowed for a fish to land.
        for (int i = 0; i < 100 && fish(a) == 0; i++) { ann.player().lastFishAt = 0; world.game.tick(); }
        assertTrue(fish(a) > 0, ann.text()); assertTrue(a.professions.get("Fishing").signum() > 0);
        // The loot line shows the display name from the world's item table, not the item id.
        String caught = Fishing.FISH.stream().filter(f -> a.count(f) > 0).findFirst().orElseThrow(); assertTrue(ann.text().contains("Loot: 1 x " + world.game.world.items.get(caught).name() + "."), ann.text());
        // Level 100 and three 45807 allow the turn-in. The count is taken before the three are
        // added, which shows that exactly those three are taken.
        int cod = a.count("45807"); a.level = 100; a.add("45807", 3); ann.say("\\catching_codfish");
        assertEquals(5, a.count(Fishing.JIG), ann.text()); assertEquals(cod, a.count("45807"));
    }

    @Test void aShopBuysFishAtTheMarketPrice() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.add("45807", 1); ann.send("MOVE", "N");
        BigInteger purse = a.gold; ann.send("SELL", "45807");
        // The sale pays exactly Fishing.marketPrice for the item and removes it from the bag.
        assertEquals(purse.add(BigInteger.valueOf(Fishing.marketPrice(world.game, "45807"))), a.gold, ann.text()); assertEquals(0, a.count("45807"));
    }

    @Test void herbsTurnUpWhileWalkingSoonAfterHuntingInAHerbRegion() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.room = 795;
        // Hunting in room 795 first makes the walk that follows count as soon after a hunt.
        ann.send("ATTACK", "mire-toad");
        // Up to 50 ticks are allowed for combat to kill the toad.
        for (int i = 0; i < 50 && world.game.mobs.get("mire-toad").hp > 0; i++) world.game.tick();
        // Up to 200 east-west round trips until a herb lies on the ground; indexOf > 0 leaves out
        // the first entry of HERBS.
        for (int i = 0; i < 200 && world.game.ground.stacks.values().stream().noneMatch(s -> Herbalism.HERBS.indexOf(s.item()) > 0); i++) { ann.send("MOVE", "E"); ann.send("MOVE", "W"); }
        String herb = world.game.ground.stacks.values().stream().map(GroundLoot.Stack::item).filter(h -> Herbalism.HERBS.indexOf(h) > 0).findFirst().orElseThrow(() -> new AssertionError(ann.text()));
        assertTrue(ann.text().contains("You find " + world.game.world.items.get(herb).name() + " on the ground."), ann.text()); assertTrue(a.professions.get("Herbalism").signum() > 0);
    }

    @Test void seedsPlantedAndWateredInTheMireAreMownWithASickle() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); ann.walk(2136); a.gold = BigInteger.valueOf(200_000);
        // Buying 1000 water uses all 200,000 gold.
        ann.say("\\farm_supplies water"); assertEquals(1000, a.count(Farming.WATER), ann.text()); assertEquals(BigInteger.ZERO, a.gold);
        // One 18456 and a furnace make 10 seeds.
        a.add("18456", 1); a.add(Farming.FURNACE, 1); ann.say("\\seeds 18456 1"); assertEquals(10, a.count("seed_18456"), ann.text());
        ann.walk(795);
        while (world.game.ground.plots.isEmpty() && a.count("seed_18456") > 0) ann.send("USE", "seed_18456");
        // One seed is added, so a seed is still there for the refused second planting.
        a.add("seed_18456", 1); int seeds = a.count("seed_18456");
        // The refused planting on an occupied square keeps the seed count unchanged.
        assertEquals("ERROR Something is already planted on this square.", TestGame.text(ann.send("USE", "seed_18456"))); assertEquals(seeds, a.count("seed_18456"), "the seeds are kept");
        Farming.Plot plot = world.game.ground.plots.values().iterator().next(); ann.send("USE", Farming.WATER);
        // Plot is a record, so it is replaced by a copy planted an hour earlier (3,600,000 ms) and
        // watered now, which makes it ready to mow without waiting.
        world.game.ground.plots.put(plot.id(), new Farming.Plot(plot.id(), plot.cell(), plot.herb(), plot.owner(), plot.planted() - 3_600_000, System.currentTimeMillis(), plot.quick(), plot.lasting(), plot.remaining()));
        a.add(Farming.SICKLE, 1); ann.send("USE", Farming.SICKLE);
        // Mowing is retried up to 300 times until the harvest yields the herb.
        for (int i = 0; i < 300 && a.count("18456") == 0; i++) ann.say("\\mow");
        assertEquals(1, a.count("18456"), ann.text()); assertTrue(a.professions.get("Harvesting").signum() > 0);
    }

    @Test void aFurnaceMeltsPowerUpResourcesIntoGoldBars() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.add("32586", 100); a.add(Farming.FURNACE, 1);
        ann.say("\\melt 32586 100");
        // Melting 100 resources gives 93 bars and takes all 100.
        assertEquals(93, a.count("gold_bar"), ann.text()); assertEquals(0, a.count("32586")); assertTrue(a.professions.get("Melting").signum() > 0);
        BigInteger purse = a.gold; ann.walk(17016); ann.send("SELL_STACK", "gold_bar", "93");
        // Room 17016 buys gold bars at 8 each: 93 × 8 = 744 gold.
        assertEquals(purse.add(BigInteger.valueOf(93 * 8)), a.gold, ann.text());
    }
}
