/*
 * Adds a Blacksmith Oil repair recipe to laboratory rooms. `state` advertises the recipe while the
 * player stands in a LAB room and carries the oil. `action` handles reading, preparing and brewing
 * for this recipe only. LAB_PREPARE must come first: it sets the lab table to exactly the target
 * item plus the oil. LAB_COOK then requires that oil entry, spends a use and restores the item to
 * full durability.
 */
package org.melvazo.server;

import java.util.List;
import java.util.Set;

import org.melvazo.net.Wire;

final class BlacksmithOil {
    static final String ID = "45537";
    static final String RECIPE = "repair~oil";

    static void state(Game game, Game.Player player, List<Wire.Frame> out) {
        // `carried` returns an empty string when the player has no oil.
        if (game.world.rooms.get(player.account.room).kind().equals("LAB")
                && !ToolInstances.carried(player.account, ID).isEmpty()) {
            out.add(Wire.of("RECIPE", RECIPE, "Repair with Blacksmith Oil", ID, "", 1,
                    "Put one unequipped item on the table. Restores full durability; one of five oil uses. Crafted temporary equipment cannot be repaired."));
        }
    }

    static boolean action(Game game, Game.Player player, Wire.Frame frame) {
        // Returning false lets other laboratory handlers take frames for other recipes.
        if (frame.fields().isEmpty() || !frame.at(0).equals(RECIPE)
                || !Set.of("LAB_PREPARE", "LAB_COOK", "LAB_READ").contains(frame.op())) {
            return false;
        }
        Game.require(game.world.rooms.get(player.account.room).kind().equals("LAB")
                && player.target.isEmpty(), "Use the laboratory outside combat.");
        if (frame.op().equals("LAB_READ")) {
            player.peer.send(List.of(Wire.of("SCROLL_TEXT", "Blacksmith Oil",
                    "Restores full durability. Five uses. Temporary crafted gear cannot be repaired.")));
            return true;
        }
        // Field 1 must be "1", allowing only a single repair per request.
        Game.require(frame.fields().size() == 2 && frame.at(1).equals("1"), "Repair one item at a time.");
        // Only lab entries that are equipment definitions count as repair targets, and there must
        // be exactly one.
        List<String> table = player.lab.keySet().stream().filter(item -> game.world.equipment.definitions.containsKey(item)).toList();
        Game.require(table.size() == 1, "Put one unequipped item on the table.");
        String target = table.get(0), oil = ToolInstances.carried(player.account, ID);
        ItemInstances.Instance instance = ItemInstances.parse(target);
        // `parse` returns null for plain item ids. Temporary `temp~` gear and items already at
        // maximum durability are rejected.
        Game.require(instance != null && !instance.base().startsWith("temp~")
                && instance.durability() < instance.maximum(), "Select damaged, repairable equipment.");
        // At least one copy must be unequipped.
        Game.require(player.account.count(target) > player.account.equippedCount(target),
                "Unequip the item first.");
        Game.require(!oil.isEmpty(), "You need Blacksmith Oil.");
        if (frame.op().equals("LAB_PREPARE")) {
            player.lab.clear(); player.lab.put(target, 1); player.lab.put(oil, 1);
            game.event(player, "Repair prepared. Press BREW.");
            return true;
        }
        // This holds only after LAB_PREPARE has placed one oil on the table.
        Game.require(player.lab.getOrDefault(oil, 0) == 1, "Press PREPARE first.");
        ToolInstances.spend(game, player, ID, 5);
        // The item is rebuilt with every field kept except durability, which is set to its
        // maximum. For example, 12/40 becomes 40/40, and `replace` swaps the old id for the new
        // one on the account.
        ItemInstances.replace(player.account, target, new ItemInstances.Instance(
                instance.base(), instance.serial(), instance.kind(), instance.tier(),
                instance.maximum(), instance.maximum(), instance.quint(), instance.boosted()).id());
        // Clearing the table forces a new prepare step before the next repair.
        player.lab.clear();
        game.event(player, "Equipment fully repaired with Blacksmith Oil.");
        return true;
    }
}
