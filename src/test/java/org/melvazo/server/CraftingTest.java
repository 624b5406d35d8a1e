/*
 * Runs economy and crafting flows on the world loaded from historical-world.tsv, placing
 * characters by setting the room directly or by walk and MOVE, and sending commands as frames or
 * as backslash text. Results are read straight from the Account: gold, platinum (shown as
 * Titanium), the inn map and inventory counts. Items changed in the laboratory get new ids with
 * prefixes such as inst~, ench~ and temp~, which held finds. The laboratory is driven in three
 * steps: LAB_PUT places the item to work on, LAB_PREPARE checks a recipe key, and LAB_COOK makes
 * the result.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exchange, storage, repairs, artifact and Titanium shops, devices and the laboratory, played through Game on the historical world. */
class CraftingTest {
    /**
     * A fresh temporary directory for each test, used as the save location of its world.
     */
    @TempDir Path saves;

    /**
     * Each call builds a new world over the same directory, and each test calls it once.
     */
    TestGame world() throws Exception { return new TestGame(saves, "historical-world.tsv"); }

    /** A worn instance of the Iron Helm (maximum durability 1000 + 10 levels x 20). */
    static String wornHelm() { return new ItemInstances.Instance("1001", UUID.randomUUID().toString().replace("-", ""), "none", 0, 500, 1200).id(); }

    /** The first item in the client's bag whose id starts with the prefix. */
    static String held(TestGame.Client client, String prefix) { return client.account().inventory.keySet().stream().filter(i -> i.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(client.text())); }

    @Test void goldBuysTitaniumOnlyAtTheCrownfallBank() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.gold = BigInteger.valueOf(400_000);
        // Outside the bank the exchange is refused before any gold is spent.
        assertEquals("ERROR Visit the Titanium Exchange at Crownfall Bank.", TestGame.text(ann.send("TITANIUM_EXCHANGE", "1")));
        a.room = 2003; ann.send("TITANIUM_EXCHANGE", "2");
        // Two Titanium cost 300,000 gold, from 400,000 down to 100,000, so 150,000 gold each.
        assertEquals(BigInteger.valueOf(100_000), a.gold); assertEquals(BigInteger.TWO, a.platinum);
    }

    @Test void theInnKeepsItemsAndItsExtensionCostsThirtyTitanium() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.room = 2301; a.platinum = BigInteger.valueOf(30);
        ann.send("STORE_PUT", "elixir_small_life", "2");
        // The inn now holds 2 and the bag keeps 1, so ann began with 3 of that elixir.
        assertEquals(Map.of("elixir_small_life", 2), a.inn); assertEquals(1, a.count("elixir_small_life"));
        // Opening the inn took all 30 Titanium, the extension price.
        assertTrue(ann.say("\\inncheck").startsWith("EVENT Inn: 600 stacks"), ann.text()); assertEquals(BigInteger.ZERO, a.platinum);
        // A bulk of 40 items pushes the bag past its carrying capacity, so taking even 1 back is
        // refused.
        a.add("18456", 40);
        assertEquals("ERROR Carrying capacity exceeded. Store or drop some items.", TestGame.text(ann.send("STORE_TAKE", "elixir_small_life", "1")));
        // Once the 40 are removed, both elixirs come back and the inn entry is removed when its
        // count reaches zero.
        a.add("18456", -40); ann.send("STORE_TAKE", "elixir_small_life", "2"); assertEquals(3, a.count("elixir_small_life")); assertTrue(a.inn.isEmpty());
    }

    @Test void goldRepairsAtTheSmithyAndBlacksmithOilRepairsAtTheLaboratory() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.gold = BigInteger.valueOf(1000);
        // The smithy repair costs 700 gold, taking the purse from 1000 to 300.
        String helm = wornHelm(); a.add(helm, 1); a.room = 2304; ann.send("REPAIR", helm);
        // The repaired helm carries a new inst~ id, and its durability is back at 1200.
        assertEquals(BigInteger.valueOf(300), a.gold); assertEquals(1200, ItemInstances.parse(held(ann, "inst~")).durability());
        String other = wornHelm(); a.add(other, 1); a.add(BlacksmithOil.ID, 1); a.room = 2303;
        ann.send("LAB_PUT", other, "1"); ann.send("LAB_PREPARE", BlacksmithOil.RECIPE, "1"); ann.send("LAB_COOK", BlacksmithOil.RECIPE, "1");
        // The worn helm's old id is gone from the bag after the oil repair.
        assertTrue(ann.text().contains("Equipment fully repaired with Blacksmith Oil."), ann.text()); assertEquals(0, a.count(other));
        // The oil became a tool instance that has 4 uses left after this repair.
        assertEquals(4, ToolInstances.parse(ToolInstances.carried(a, BlacksmithOil.ID)).remaining());
    }

    @Test void theArtifactShopSellsArtifactsForTitanium() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.platinum = BigInteger.valueOf(100_000); a.room = 2305;
        // The first OFFER frame in the shop's LOOK names an artifact id.
        String artifact = ann.send("LOOK").stream().filter(f -> f.op().equals("OFFER")).findFirst().orElseThrow().at(0);
        assertTrue(artifact.startsWith("art~1"), artifact); ann.send("BUY", artifact);
        // Only the shown decrease in Titanium is asserted, not a price.
        assertEquals(1, a.count(artifact)); assertTrue(a.platinum.compareTo(BigInteger.valueOf(100_000)) < 0, ann.text());
    }

    @Test void lotteryChestsAtTheAlchemistAndTheGenieLamp() throws Exception {
        // The admin role is granted so that boss can switch the lottery on.
        TestGame world = world(); TestGame.Client boss = world.join("boss"), ann = world.join("ann"); Account a = ann.account(); world.game.store.grant("boss", StaffRole.ADMIN, true);
        a.room = 2306; a.platinum = BigInteger.valueOf(15);
        // While the lottery is off, buying is refused even at the alchemist.
        assertTrue(ann.say("\\lottery_buy").startsWith("ERROR Buy lottery chests at a Titanium alchemist"));
        boss.say("\\lottery_on"); ann.say("\\lottery_buy");
        // One chest costs all 15 Titanium.
        assertEquals(1, a.count(TitanLottery.TICKET)); assertEquals(BigInteger.ZERO, a.platinum);
        int before = a.inventory.values().stream().mapToInt(Integer::intValue).sum(); ann.send("USE", TitanLottery.TICKET);
        // The item total rises by 2 while the ticket itself leaves, so the chest yields 3 items.
        assertEquals(0, a.count(TitanLottery.TICKET)); assertEquals(before + 2, a.inventory.values().stream().mapToInt(Integer::intValue).sum(), ann.text());
        a.add("lot48_returner", 1); ann.send("USE", "lot48_returner"); assertEquals(1, a.count("11639"), ann.text());
        // ITEM_TARGET fields come in pairs with one pair that is not a choice: 18 fields give 18/2
        // − 1 = 8 choices.
        a.add("lot48_buffs", 1); assertEquals(8, ann.send("USE", "lot48_buffs").stream().filter(f -> f.op().equals("ITEM_TARGET")).findFirst().orElseThrow().fields().size() / 2 - 1);
        // Picking one choice gives 10 of it; using one leaves 9, and the Steel Body effect reads
        // 10.
        ann.send("USE_TARGET", "lot48_buffs", "35024"); ann.send("USE", "35024"); assertEquals(9, a.count("35024"), ann.text()); assertEquals(10, Magic.effect(a, "Steel Body", System.currentTimeMillis()));
        a.add(GenieLamp.BASE, 1); ann.send("USE", GenieLamp.BASE);
        // The lamp turns into a tool instance with 99 uses left after its first use.
        assertEquals(0, a.count(GenieLamp.BASE)); assertEquals(99, ToolInstances.parse(ToolInstances.carried(a, GenieLamp.BASE)).remaining());
    }

    @Test void aBeaconBringsItsOwnerBackAndAMagicMirrorReportsVisitors() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"), bob = world.join("bob"); Account a = ann.account();
        a.room = 2003; a.add("11616", 1); a.add("11615", 1); a.add("42984", 1);
        // The first item is used at 2003, then ann moves east and uses the second, which brings
        // her back to room 2003.
        ann.send("USE", "11616"); ann.send("MOVE", "E"); ann.send("USE", "11615");
        assertEquals(2003, a.room); assertEquals(0, a.count("11616") + a.count("11615"));
        // The ticks let the mirror register its watch and then report bob's arrival.
        ann.send("USE", "42984"); bob.account().room = 2301; world.game.tick(); bob.send("MOVE", "W"); world.game.tick();
        // bob's move west from 2301 enters 2003, the mirror's room, so ann gets the visitor
        // report.
        assertTrue(ann.text().contains("Mirror: bob") && ann.text().contains("entered #2003"), ann.text());
    }

    @Test void theLaboratoryReadsAndBrewsARecipeOnlyWithItsIngredients() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.room = 2303; a.add("recipe_elixir_life", 1); a.add("18456", 3);
        // While the recipe is carried, the laboratory's LOOK lists elixir_life as a RECIPE.
        assertTrue(ann.send("LOOK").stream().anyMatch(f -> f.op().equals("RECIPE") && f.at(0).equals("elixir_life")));
        ann.send("READ_RECIPE", "recipe_elixir_life"); assertTrue(ann.last("SCROLL_TEXT").at(1).contains("3 x Marsh Mallow"), ann.last("SCROLL_TEXT").at(1));
        // A batch of 2 needs twice the 3 Marsh Mallow listed, and only 3 are held.
        assertEquals("ERROR You need 6 x Marsh Mallow.", TestGame.text(ann.send("LAB_PREPARE", "elixir_life", "2")));
        ann.send("LAB_PREPARE", "elixir_life", "1"); ann.send("LAB_COOK", "elixir_life", "1");
        assertTrue(ann.text().contains("Created 1 x Small Elixir of Life."), ann.text());
        // 3 starting elixirs plus 1 brewed make 4, and the recipe and its ingredients are
        // consumed.
        assertEquals(4, a.count("elixir_small_life")); assertEquals(0, a.count("recipe_elixir_life") + a.count("18456"));
        assertTrue(a.professions.get("Alchemy").signum() > 0);
    }

    @Test void aRuneALegacyScrollAndAnEssenceEnchantEquipment() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.gold = BigInteger.valueOf(1_000);
        ann.send("MOVE", "W"); ann.send("BUY", "rune_flame_10"); ann.send("BUY_STACK", "18456", "2");
        ann.walk(17015); ann.send("BUY", "scroll_cold_ward_10"); ann.send("BUY", "blueprint~10"); ann.send("MOVE", "E");
        // The purchases cost 820 of the 1000 gold.
        assertEquals(BigInteger.valueOf(180), a.gold, ann.text()); a.add("1001", 1); a.add("essence~Power~1", 1);
        ann.send("LAB_PUT", "1001", "1"); ann.send("LAB_PREPARE", "runework~rune_flame_10", "1"); ann.send("LAB_COOK", "runework~rune_flame_10", "1");
        // Runework replaces the helm with an ench~ item whose definition is registered in the
        // world's equipment.
        String runed = held(ann, "ench~");
        assertEquals(2, world.game.world.equipment.definitions.get(runed).value("fireResist"));
        ann.send("LAB_PUT", runed, "1"); ann.send("LAB_PREPARE", "legacy_enchant~scroll_cold_ward_10", "1"); ann.send("LAB_COOK", "legacy_enchant~scroll_cold_ward_10", "1");
        String warded = held(ann, "ench~");
        // The legacy scroll also consumes the 2 bought ingredients.
        assertEquals(2, world.game.world.equipment.definitions.get(warded).value("coldResist")); assertEquals(0, a.count("18456") + a.count("scroll_cold_ward_10"));
        // The essence brew turns the ench~ item into an inst~ instance of kind Power and also uses
        // up the blueprint.
        ann.send("LAB_PUT", warded, "1"); ann.send("LAB_PREPARE", "essencebrew~apply~Power~1", "1"); ann.send("LAB_COOK", "essencebrew~apply~Power~1", "1");
        String essenced = held(ann, "inst~");
        assertEquals("Power", ItemInstances.parse(essenced).kind()); assertEquals(0, a.count("essence~Power~1") + a.count("blueprint~10"));
        // The extractor costs exactly the 12 Titanium given, bought at 2306 and used back in the
        // laboratory.
        a.platinum = BigInteger.valueOf(12); ann.walk(2306); ann.send("BUY", "47640"); ann.walk(2303); assertEquals(BigInteger.ZERO, a.platinum, ann.text()); ann.send("TOOL_DROP", "47640", essenced, "1");
        // The item is consumed whether the extraction succeeds or fails, so either message passes.
        assertEquals(0, a.count(essenced)); assertTrue(ann.text().contains("Extracted Essence of Power") || ann.text().contains("Extraction failed"), ann.text());
        // The extractor's name shows its remaining uses, 2999 after one.
        assertEquals("Extractor (2999 uses)", world.game.world.items.get(ToolInstances.carried(a, "47640")).name());
    }

    @Test void anArtifactScrollFromTheShopCraftsAWearingArtifact() throws Exception {
        TestGame world = world(); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.platinum = BigInteger.valueOf(20); a.level = 100;
        // The artifact scroll costs all 20 Titanium given; level 100 is set before crafting.
        a.room = 2305; ann.send("BUY", "artscroll~10~7~9~0~0"); assertEquals(BigInteger.ZERO, a.platinum, ann.text());
        // The @75 suffix on the scroll id forms the recipe key, cooked with one extra ingredient.
        a.room = 2303; a.add("47687", 1); ann.send("LAB_PREPARE", "artscroll~10~7~9~0~0@75", "1"); ann.send("LAB_COOK", "artscroll~10~7~9~0~0@75", "1");
        String crafted = held(ann, "temp~");
        assertTrue(crafted.endsWith("~500")); assertEquals(0, a.count("artscroll~10~7~9~0~0") + a.count("47687"));
        // One weapon hit wears the equipped item.
        ann.send("EQUIP", crafted); ItemInstances.weaponHit(world.game, ann.player());
        // The crafted id ended in 500 and the worn id now ends in 499, so the last field counts
        // down with wear.
        assertTrue(a.worn().containsValue(crafted.substring(0, crafted.length() - 3) + "499"), a.worn().toString());
    }

    @Test void clanStorageInTheTavernForOfficersAndWithinAMembersAllowance() throws Exception {
        TestGame world = world(); TestGame.Client ann = ClansTest.founder(world, "ann", "Ravens"), bob = world.join("bob");
        // Both characters stand in the tavern, room 2302, where clan storage is.
        ann.say("\\clan_add bob"); bob.say("\\clan_accept"); ann.account().room = 2302; bob.account().room = 2302;
        ann.send("STORE_PUT", "elixir_small_mana", "3");
        // Clan storage is kept as clan properties under the clan prefix plus store. and the item
        // id.
        assertEquals("3", world.game.store.clans().getProperty(ClanCommands.prefix(ClansTest.clan(world, ann)) + "store.elixir_small_mana"));
        assertEquals("ERROR Recruits cannot use clan storage.", TestGame.text(bob.send("STORE_TAKE", "elixir_small_mana", "1")));
        // A promotion and then a demotion, with the cooldown cleared between, leave bob a Private,
        // who is then given a storage allowance of 1.
        ann.say("\\clan_promote bob"); ClansTest.dayPasses(world); ann.say("\\clan_demote bob"); ann.say("\\clan_storage_limit bob 1");
        // bob had 3 and takes 1, making 4.
        bob.send("STORE_TAKE", "elixir_small_mana", "1"); assertEquals(4, bob.account().count("elixir_small_mana"));
        // The single-item allowance is spent, so a second take is refused.
        assertEquals("ERROR Ask your clan leader for a storage withdrawal allowance.", TestGame.text(bob.send("STORE_TAKE", "elixir_small_mana", "1")));
    }
}
