/*
 * Offers essence recipes in laboratory rooms and runs the lab operations whose first field starts
 * with PREFIX. state lists an extract recipe when the tool is carried. For each recognised essence
 * it lists an apply recipe, plus a merge recipe when two or more are held below tier 5. action
 * sends help for LAB_READ. LAB_PREPARE replaces player.lab with the exact ingredients. LAB_COOK,
 * which needs that preparation, checks the table and passes the tool or essence to
 * PremiumCrafting.use.
 */
package org.melvazo.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

final class EssenceBrewing {
  static final String PREFIX = "essencebrew~";

  /**
   * Any mode other than apply or merge gets the extract text.
   */
  static String help(String mode) {
    return switch (mode) {
      case "apply" -> "Select one unequipped item on the table first. Keep its level's Essence Blueprint in your bag. PREPARE adds one essence. To enhance an artifact, select a Titanium Bar before PREPARE. BREW consumes the essence, blueprint and optional bar.";
      case "merge" -> "PREPARE places two identical basic essences on the table. BREW uses your Extractor to combine them into one essence of the next tier. Reign is the highest tier.";
      default -> "Select one modified, unequipped item on the table, then PREPARE and BREW with your Extractor. Successful extraction destroys that item and returns its essence.";
    };
  }

  static void state(Game game, Game.Player player, List<Wire.Frame> out) {
    if (!game.world.rooms.get(player.account.room).kind().equals("LAB")) return;
    String tool = ToolInstances.carried(player.account, "47640");
    if (!tool.isEmpty()) out.add(Wire.of("RECIPE", PREFIX + "extract", "Extract essence", tool, "",
          1, help("extract")));
    for (var entry : player.account.inventory.entrySet()) {
      String item = entry.getKey();
      // Items outside the essence~ namespace or unknown to PremiumCrafting get no recipe.
      if (!item.startsWith("essence~") || PremiumCrafting.item(item) == null) continue;
      String suffix = item.substring("essence~".length());
      out.add(Wire.of("RECIPE", PREFIX + "apply~" + suffix,
          "Apply " + game.world.items.get(item).name(), item, "", 1, help("apply")));
      // The tier is the third "~" segment, so essence~x~3 can still be merged while tier 5 cannot.
      if (!tool.isEmpty() && entry.getValue() >= 2
          && Integer.parseInt(item.split("~")[2]) < 5)
        out.add(Wire.of("RECIPE", PREFIX + "merge~" + suffix,
            "Combine " + game.world.items.get(item).name(), item, "", 1, help("merge")));
    }
  }

  static boolean action(Game game, Game.Player player, Wire.Frame frame) {
    // Returning false lets other lab handlers process the frame.
    if (!Set.of("LAB_PREPARE", "LAB_COOK", "LAB_READ").contains(frame.op()))
      return false;
    if (frame.fields().isEmpty() || !frame.at(0).startsWith(PREFIX)) return false;
    Game.require(game.world.rooms.get(player.account.room).kind().equals("LAB") && player.target.isEmpty(),
        "Use a laboratory outside combat.");
    // Recipe ids look like essencebrew~mode or essencebrew~mode~a~b; the last two segments rebuild
    // the essence id essence~a~b.
    String[] parts = frame.at(0).split("~");
    Game.require(parts.length >= 2 && Set.of("extract", "apply", "merge").contains(parts[1]),
        "Invalid essence recipe.");
    String mode = parts[1];
    if (frame.op().equals("LAB_READ")) {
      player.peer.send(List.of(Wire.of("SCROLL_TEXT", "Essence brewing", help(mode))));
      return true;
    }
    // The second field is a quantity and must be exactly "1".
    Game.require(frame.fields().size() == 2 && frame.at(1).equals("1"),
        "Perform one essence operation at a time.");
    String essence = "";
    if (!mode.equals("extract")) {
      Game.require(parts.length == 4, "Choose an essence.");
      essence = "essence~" + parts[2] + "~" + parts[3];
      Game.require(PremiumCrafting.item(essence) != null, "Invalid essence.");
      Game.require(player.account.count(essence) >= (mode.equals("merge") ? 2 : 1), "Missing essence.");
    }
    // Apply passes the essence itself to PremiumCrafting.use; extract and merge pass the carried
    // tool.
    String tool = mode.equals("apply") ? essence : ToolInstances.carried(player.account, "47640");
    Game.require(!tool.isEmpty(), "Carry an Extractor from the Titanium alchemist.");
    if (frame.op().equals("LAB_PREPARE")) {
      Map<String, Integer> prepared = new LinkedHashMap<>();
      if (!mode.equals("merge")) {
        List<String> equipment = player.lab.keySet().stream()
            .filter(item -> game.world.equipment.definitions.containsKey(item)).toList();
        Game.require(equipment.size() == 1,
            "Select exactly one unequipped equipment item on the table first.");
        String target = equipment.get(0);
        // At least one copy must be unequipped, since brewing consumes or changes it.
        Game.require(player.account.count(target) - player.account.equippedCount(target) > 0,
            "Unequip the item first.");
        prepared.put(target, 1);
        if (mode.equals("apply")) {
          // The blueprint id follows the item's minLevel: minLevel 20 needs "blueprint~20", and no
          // minLevel needs "blueprint~0".
          int level = game.world.equipment.definitions.get(target).value("minLevel");
          Game.require(player.account.count("blueprint~" + level) > 0,
              "Buy an Essence Blueprint [" + level + "] at a scribe shop first.");
          // Item 32778 is added only when it is both on the table and carried.
          if (player.lab.getOrDefault("32778", 0) > 0 && player.account.count("32778") > 0)
            prepared.put("32778", 1);
        }
      }
      if (!essence.isEmpty()) prepared.put(essence, mode.equals("merge") ? 2 : 1);
      // The whole table is replaced, so stray selections are discarded.
      player.lab.clear();
      player.lab.putAll(prepared);
      game.event(player, "Essence ingredients prepared. Press BREW to continue.");
      return true;
    }
    // BREW re-checks the table because PREPARE's state can be changed before brewing.
    if (!essence.isEmpty()) Game.require(player.lab.getOrDefault(essence, 0)
        >= (mode.equals("merge") ? 2 : 1), "Press PREPARE first.");
    if (mode.equals("merge"))
      Game.require(player.lab.keySet().stream().noneMatch(item ->
          game.world.equipment.definitions.containsKey(item)), "Prepare the essence combination first.");
    PremiumCrafting.use(game, player, tool);
    return true;
  }
}
