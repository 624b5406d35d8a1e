/*
 * Handles furnace and extractor actions on bag items. drop() sends one stack to a furnace melt or,
 * for the extractor tool, a single equipment item through the lab. meltAll() collects every free
 * looted stack of one category that has a gold value, checks the furnace uses and the gold-bar
 * room for the whole batch, then melts each stack. price() supplies the gold value that both
 * eligibility and the reward estimate rely on.
 */
package org.melvazo.server;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class InventoryTools {
    /**
     * Instance ids are reduced to their base first, so any copy of either furnace base counts.
     */
    static boolean furnace(String id) { return Set.of("farm_furnace", "47641").contains(ToolInstances.base(id)); }

    /**
     * Returns the best resale price across non-platinum shops. If no shop pays, resource items
     * fall back to a configured value (10 by default), and anything else returns 0 or -1.
     */
    static long price(Game game, String item) {
        // Shop locations with no matching room are dropped; with no shops at all the result is -1.
        int fallback = game.world.shops.locations.keySet().stream().map(game.world.rooms::get)
                .filter(Objects::nonNull).filter(i -> !game.world.shops.platinumShop(i))
                .mapToInt(room -> game.world.shops.resale(room, game.world.items.get(item), game.testing))
                .max().orElse(-1);
        return fallback > 0 ? fallback : PowerUps.resource(item) ? game.testing.integer("furnace.resource.gold.value", 10) : fallback;
    }

    static void drop(Game game, Game.Player player, String furnaceId, String item, int quantity) {
        Game.require(player.account.count(furnaceId) > 0, "That tool is no longer in your bag.");
        // Equipped copies are not available: 3 owned with 1 worn allows at most 2.
        Game.require(quantity > 0 && quantity <= player.account.count(item) - player.account.equippedCount(item),
                "Choose an available inventory stack.");
        String type = ToolInstances.base(furnaceId);
        if (furnace(furnaceId)) {
            Furnace.melt(game, player, item, quantity, type);
            return;
        }
        // Any tool other than a furnace must have the extractor base, which takes exactly one
        // item.
        Game.require(type.equals("47640"), "Drop equipment on a furnace or extractor.");
        Game.require(quantity == 1, "Extract one equipment item at a time.");
        // The lab contents are saved so that a RuntimeException from PremiumCrafting.use puts them
        // back before rethrowing. Otherwise the lab would be left holding only this item.
        LinkedHashMap<String, Integer> originalLab = new LinkedHashMap<>(player.lab);
        try {
            player.lab.clear();
            player.lab.put(item, 1);
            PremiumCrafting.use(game, player, furnaceId);
        } catch (RuntimeException e) {
            player.lab.clear();
            player.lab.putAll(originalLab);
            throw e;
        }
    }

    static void meltAll(Game game, Game.Player player, String furnaceId, String category) {
        Game.require(furnace(furnaceId) && player.account.count(furnaceId) > 0, "Select your furnace.");
        Game.require(Set.of("equipment", "junk").contains(category), "Choose equipment or junk.");
        Game.require(player.target.isEmpty(), "Finish combat first.");
        Map<String, Integer> eligible = new LinkedHashMap<>();
        for (var entry : player.account.inventory.entrySet()) {
            int free = entry.getValue() - player.account.equippedCount(entry.getKey());
            // A stack qualifies only if it has free copies, Furnace accepts it, its junk flag
            // matches the chosen category, and it has a positive price.
            if (free > 0 && Furnace.eligible(game, entry.getKey()) && category.equals("junk") == Furnace.junk(game, entry.getKey())
                    && price(game, entry.getKey()) > 0) eligible.put(entry.getKey(), free);
        }
        Game.require(!eligible.isEmpty(), "No eligible looted " + category + " with gold value in your bag.");
        String type = ToolInstances.base(furnaceId);
        long uses = 0;
        // Copies without their own remaining count use the stored toolUses value or this default
        // (300 for the farm furnace, else 3,000).
        int defaultUses = type.equals("farm_furnace") ? game.testing.integer("farming.furnace.uses", 300) : 3_000;
        for (var entry : player.account.inventory.entrySet()) {
            if (!ToolInstances.base(entry.getKey()).equals(type)) continue;
            ToolInstances.Tool tool = ToolInstances.parse(entry.getKey());
            // Uses are summed over every stack with the furnace's base type, each count multiplied
            // by its remaining uses, in long to avoid int overflow.
            uses += (long) entry.getValue() * (tool == null ? player.account.toolUses.getOrDefault(type, defaultUses) : tool.remaining());
        }
        // Each stack costs one use, so 3 eligible stacks need at least 3 uses in total.
        Game.require(uses >= eligible.size(), "Not enough furnace uses to melt all selected stacks.");
        BigInteger reward = BigInteger.ZERO;
        for (var entry : eligible.entrySet()) {
            // The estimate is price × free count × 2 per stack, summed as a BigInteger so large
            // stacks cannot overflow.
            reward = reward.add(BigInteger.valueOf(price(game, entry.getKey()))
                    .multiply(BigInteger.valueOf(entry.getValue()))
                    .multiply(BigInteger.valueOf(2)));
        }
        // The estimate plus the gold bars already held must stay below Integer.MAX_VALUE, or
        // nothing is melted.
        Game.require(reward.add(BigInteger.valueOf(player.account.count("gold_bar")))
                .compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) < 0,
                "Make space in your gold-bar stack first.");
        // The checks above cover the whole batch before the first stack melts.
        for (var entry : eligible.entrySet()) Furnace.melt(game, player, entry.getKey(), entry.getValue(), type);
        game.event(player, "Melted all eligible " + category + ": " + eligible.size()
                + " stacks. Equipped gear, potions and Titanium items were preserved.");
    }
}
