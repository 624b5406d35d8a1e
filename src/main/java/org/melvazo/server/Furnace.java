/*
 * Melts qualifying items into gold bars using a carried furnace tool. lootable, junk and eligible
 * decide which items qualify, based on world definitions, market categories and monster loot
 * tables. melt checks combat state, quantity, the tool and the resale price, then works out bars
 * with exact BigInteger arithmetic. The leftover value after whole bars is kept in
 * account.premium, so fractions build up across melts instead of being lost.
 */
package org.melvazo.server;

import java.math.BigInteger;
import java.util.Set;

/** Furnace conversion of monster loot and junk into gold bars. */
final class Furnace {
    static boolean lootable(Game game, String item) {
        // Checks the base id, so instance or rune variants are judged by their base definition.
        String base = RuneCrafting.base(item);
        // The item must be defined equipment, must not be an artifact spec or sold in the artifact
        // market, and must be shop-excluded or appear in some monster loot table.
        return game.world.equipment.definitions.containsKey(base)
                && Artifacts.spec(base) == null
                && !"ARTIFACT".equals(game.world.shops.markets.get(base))
                && (game.world.shops.excluded.contains(base)
                || game.loot.items.values().stream().anyMatch(items -> items.contains(base)));
    }

    static boolean junk(Game game, String item) {
        World.Item definition = game.world.items.get(item);
        // gold_bar is excluded so the output of a melt cannot be melted again.
        return definition != null && Set.of("MATERIAL", "INGREDIENT", "JUNK").contains(definition.type())
                && !item.equals("gold_bar") && !"ARTIFACT".equals(game.world.shops.markets.get(item))
                && (PowerUps.resource(item)
                || game.loot.items.values().stream().anyMatch(items -> items.contains(item)));
    }

    static boolean eligible(Game game, String item) {
        ItemInstances.Instance instance = ItemInstances.parse(item);
        // Because && binds tighter than ||, junk qualifies on its own, while lootable equipment
        // also needs to be shop-excluded or to be an instance whose serial has the fixed prefix.
        return junk(game, item) || lootable(game, item) && (game.world.shops.excluded.contains(RuneCrafting.base(item))
                || instance != null && instance.serial().startsWith("10ad"));
    }

    static void melt(Game game, Game.Player player, String item, int quantity, String furnace) {
        Account account = player.account;
        Game.require(player.target.isEmpty(), "Finish combat first.");
        Game.require(eligible(game, item), "Only monster-loot equipment, junk and skins can be melted. "
                + "Bought gear, potions and Titanium items cannot be melted.");
        // Only unequipped copies can be melted, and a zero or negative quantity is rejected.
        Game.require(quantity > 0 && quantity <= account.count(item) - account.equippedCount(item),
                "Select unequipped equipment and a valid quantity.");
        Game.require(!ToolInstances.carried(account, furnace).isEmpty(), "You need a furnace.");
        long price = InventoryTools.price(game, item);
        Game.require(price > 0, "This item has no gold resale value.");
        // The Melting profession level acts as a percentage bonus on top of the 75 percent base.
        int bonus = Professions.level(game, account, "Melting");
        // Leftover fractional value is kept between melts; the legacy cents field is converted.
        BigInteger total = new BigInteger(account.premium.getOrDefault(
                "melting.gold.precise", new BigInteger(account.premium.getOrDefault(
                "melting.gold.cents", "0")).multiply(BigInteger.valueOf(100)).toString()))
                .add(BigInteger.valueOf(price).multiply(BigInteger.valueOf(quantity))
                        .multiply(BigInteger.valueOf(75L * (100 + bonus))));
        // Example with price 100, quantity 2 and bonus 0: 100 × 2 × 7,500 = 1,500,000, which gives
        // 18 bars (1,440,000) with 60,000 carried over to the next melt.
        BigInteger[] division = total.divideAndRemainder(BigInteger.valueOf(80_000));
        // Keeps the resulting gold-bar stack within int range, so intValueExact below cannot
        // throw.
        Game.require(division[0].compareTo(BigInteger.valueOf(Integer.MAX_VALUE - account.count("gold_bar"))) <= 0,
                "Gold-bar quantity is too large.");
        int bars = division[0].intValueExact();
        // Passes a use figure of 300 (configurable) for farm_furnace and 3000 for any other
        // furnace.
        Professions.tool(game, player, furnace,
                furnace.equals("farm_furnace") ? game.testing.integer("farming.furnace.uses", 300) : 3000, "Melting");
        account.add(item, -quantity);
        account.add("gold_bar", bars);
        // Stores the remainder in the precise key and removes the legacy cents key, so the legacy
        // conversion above happens only once.
        account.premium.put("melting.gold.precise", division[1].toString());
        account.premium.remove("melting.gold.cents");
        // Grants at least one award even when the melt yields zero bars.
        Professions.award(game, player, "Melting", Math.max(1, bars));
        player.lab.clear();
        game.event(player, "Melted loot into " + bars + " gold bars (75% base resale value, plus "
                + bonus + "% Melting efficiency; remaining value retained).");
    }
}
