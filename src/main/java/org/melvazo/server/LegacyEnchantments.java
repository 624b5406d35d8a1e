/*
 * Loads enchantment scrolls from a tab-separated file and runs the laboratory flow that uses them.
 * state lists each carried scroll as a recipe while the player stands in a lab room. action
 * answers read, prepare and brew frames whose first field carries the "legacy_enchant~" prefix.
 * Prepare and brew run the same checks on the single equipment item placed on the lab table, on
 * the ingredients and on the resulting strength. Prepare then fills the table; brew requires that
 * filled table, consumes the ingredients and the scroll, and swaps the item for its enchanted
 * variant.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.melvazo.net.Wire;

/** Recipe scrolls that enchant equipment at a laboratory. */
final class LegacyEnchantments {
  record Scroll(String id, String name, int level, String stat, int tier,
                Map<String, Integer> ingredients) {}

  /**
   * Keyed by scroll item id; the insertion order fixes the order of the recipes that state sends.
   */
  final Map<String, Scroll> scrolls = new LinkedHashMap<>();

  LegacyEnchantments(Path directory, World world) throws IOException {
    Path file = directory.resolve("legacy-enchantments.tsv");
    if (!Files.exists(file)) return;
    for (String row : Files.readAllLines(file)) {
      if (row.isBlank() || row.startsWith("#")) continue;
      String[]
          f = row.split("\t");
      if (f.length != 6) throw new IOException("Invalid enchantment row");
      Map<String, Integer> needs = new LinkedHashMap<>();
      // Ingredients are "item:count" pairs joined by commas; each count must be at least 1 and
      // each item must be known to the world.
      for (String part : f[5].split(",")) { String[] pair = part.split(":");
        int count = Integer.parseInt(pair[1]);
        if (count < 1 || !world.items.containsKey(pair[0])) throw new IOException("Invalid enchantment ingredient");
        needs.put(pair[0], count); }
      Scroll scroll = new Scroll(f[0], f[1], Integer.parseInt(f[2]), f[3],
          Integer.parseInt(f[4]), Map.copyOf(needs));
      // The scroll id must itself be an item, since brewing consumes one, and putIfAbsent turns a
      // repeated id into an error.
      if (scroll.level < 0 || scroll.tier < 1 || scroll.tier > 3
          || !Set.of("castBonus", "fireResist", "coldResist", "lightningResist")
          .contains(scroll.stat) || !world.items.containsKey(scroll.id)
          || scrolls.putIfAbsent(scroll.id, scroll) != null)
        throw new IOException("Invalid enchantment scroll");
    }
  }

  String text(World world, Scroll scroll) {
    return scroll.name + "\n\nPlace one unequipped "
        + (scroll.stat.equals("castBonus") ? "staff" : "equipment item") + " of level "
        + scroll.level + " or higher on the laboratory table.\n\nIngredients:\n"
        + String.join("\n", scroll.ingredients.entrySet().stream()
        .sorted(Map.Entry.comparingByKey()).map(e -> e.getValue() + " x "
            + world.items.get(e.getKey()).name()).toList())
        + "\n1 x this scroll\n\nPREPARE adds the ingredients. BREW consumes the scroll and"
        + " ingredients and replaces a weaker enchantment.";
  }

  void state(Game g, Game.Player p, List<Wire.Frame> out) {
    if (!g.world.rooms.get(p.account.room).kind().equals("LAB")) return;
    for (Scroll scroll : scrolls.values())
      if (p.account.count(scroll.id) > 0) out.add(Wire.of("RECIPE",
          "legacy_enchant~" + scroll.id, scroll.name, scroll.id, "",
          1, text(g.world, scroll)));
  }

  boolean action(Game g, Game.Player p, Wire.Frame f) {
    if (!Set.of("LAB_READ", "LAB_PREPARE", "LAB_COOK").contains(f.op())
        || f.fields().isEmpty() || !f.at(0).startsWith("legacy_enchant~")) return false;
    Game.require(g.world.rooms.get(p.account.room).kind().equals("LAB") && p.target.isEmpty(),
        "Use a laboratory outside combat.");
    // 15 is the length of the "legacy_enchant~" prefix.
    Scroll scroll = scrolls.get(f.at(0).substring(15));
    Game.require(scroll != null, "Unknown enchantment scroll.");
    if (f.op().equals("LAB_READ")) {
      p.peer.send(List.of(Wire.of("SCROLL_TEXT", scroll.name, text(g.world, scroll)))); return true; }
    Game.require(f.fields().size() == 2
        && f.at(1).equals("1"), "Enchant one item at a time.");
    Account a = p.account;
    // The table must hold exactly one equipment item; entries that are not equipment definitions,
    // such as the ingredients PREPARE adds, are not counted.
    List<String> carried = p.lab.keySet().stream().filter(id -> g.world.equipment.definitions
        .containsKey(id)).toList();
    Game.require(carried.size() == 1, "Place one unequipped equipment item on the table.");
    String itemId = carried.get(0);
    Game.require(a.count(itemId) > a.equippedCount(itemId), "Unequip the selected item first.");
    Game.require(g.world.equipment.definitions.get(itemId).value("minLevel") >= scroll.level,
        "Equipment level is below this scroll's requirement.");
    if (scroll.stat.equals("castBonus"))
      Game.require(g.skillEffects.weaponKinds.getOrDefault(RuneCrafting.base(itemId),
          Objects.toString(Artifacts.kind(RuneCrafting.base(itemId)), "")).equals("Staff"),
          "This scroll requires a staff.");
    Map<String, Integer> needs = new LinkedHashMap<>(scroll.ingredients);
    // The scroll itself is one more requirement; merge adds to the existing count if the scroll is
    // also listed as an ingredient.
    needs.merge(scroll.id, 1, Integer::sum);
    for (var need : needs.entrySet())
      Game.require(a.count(need.getKey()) - a.equippedCount(need.getKey())
          >= need.getValue(), "Missing " + g.world.items.get(need.getKey()).name() + ".");
    String base = ItemInstances.base(itemId);
    RuneCrafting.Enchantment e = RuneCrafting.parse(base);
    if (e == null) e = new RuneCrafting.Enchantment(base, 0, 0, 0, 0);
    int power = g.testing.integer("legacy.enchant." + scroll.stat + "."
        + scroll.level + "." + scroll.tier, Math.max(1, scroll.level / 10 + 1) * scroll.tier);
    Game.require(power > 0 && power <= 10_000, "Invalid enchantment strength.");
    int currentPower = switch (scroll.stat) {
      case "fireResist" -> e.fire();
      case "coldResist" -> e.cold();
      case "lightningResist" -> e.lightning();
      default -> e.cast();
    };
    // Equal strength is rejected too, so a brew always raises the chosen stat.
    Game.require(power > currentPower, "This item already has an equal or stronger enchantment.");
    if (f.op().equals("LAB_PREPARE")) {
      // PREPARE replaces the table contents with the item and the exact amounts, and BREW then
      // checks those amounts.
      p.lab.clear();
      p.lab.put(itemId, 1);
      p.lab.putAll(needs);
      g.event(p, "Enchantment prepared. Press BREW."); return true;
    }
    for (var need : needs.entrySet())
      Game.require(p.lab.getOrDefault(need.getKey(), 0) >= need.getValue(),
          "Press PREPARE first.");
    // Only the scroll's stat changes; the other three values carry over from the current
    // enchantment.
    RuneCrafting.Enchantment replacement = new RuneCrafting.Enchantment(e.base(),
        scroll.stat.equals("fireResist") ? power : e.fire(),
        scroll.stat.equals("coldResist") ? power : e.cold(),
        scroll.stat.equals("lightningResist") ? power : e.lightning(),
        scroll.stat.equals("castBonus") ? power : e.cast());
    String enchantedId = replacement.id();
    ItemInstances.Instance instance = ItemInstances.parse(itemId);
    // For an item instance, the serial, tier, durability and other instance fields are kept and
    // only the base id changes.
    if (instance != null) enchantedId = new ItemInstances.Instance(enchantedId,
        instance.serial(), instance.kind(), instance.tier(), instance.durability(),
        instance.maximum(), instance.quint(), instance.boosted()).id();
    // This is checked before anything is consumed, so an unsupported combination costs nothing.
    Game.require(g.world.items.containsKey(enchantedId),
        "This item cannot carry that enchantment.");
    for (var need : needs.entrySet()) a.add(need.getKey(), -need.getValue());
    ItemInstances.replace(a, itemId, enchantedId);
    p.lab.clear();
    Professions.award(g, p, "Alchemy", 1L);
    g.event(p, "Enchantment complete: +" + power + " " + scroll.stat + ".");
    return true;
  }
}
