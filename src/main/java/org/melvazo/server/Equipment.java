/*
 * Loads equipment definitions from the optional weapon-kinds.tsv and historical-equipment.tsv in a
 * folder and registers each row as a world item. It then answers stat questions from what an
 * account wears: summed bonuses, full attribute values, requirement checks and damage mitigation.
 * equip and remove change one slot and then call revalidate. revalidate keeps stripping items
 * until every remaining one still meets its requirements.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Equipment {
  static final List<String> SLOTS = List.of(
      "HEAD", "NECK", "BACK", "BODY", "HANDS", "RIGHT", "LEFT", "WAIST", "LEGS", "FEET", "RING1",
      "RING2");

  /**
   * Absent stats read as 0, so an item without minLevel or a min attribute has no such
   * requirement.
   */
  record Definition(String id, String slot, Map<String, Integer> stats, String description) {
    int value(String name) { return stats.getOrDefault(name, 0); }
  }

  // Falls back to rune-crafted, artifact and item-instance definitions when no table row matches.
  final Map<String, Definition> definitions = new LinkedHashMap<>() {
    // Lookup order is table row, rune-crafted, artifact, then item instance; the first non-null
    // wins. Iteration and keySet are not overridden, so they see only table rows.
    @Override public Definition get(Object key) {
      Definition stored = super.get(key);
      if (stored != null) return stored;
      Definition rune = RuneCrafting.definition(world, key);
      if (rune != null) return rune;
      Definition artifact = Artifacts.definition(key);
      return artifact != null ? artifact : ItemInstances.definition(world, key);
    }
    // Delegates to get so that fallback definitions also count as present; EssenceBrewing relies
    // on this to find equipment on the lab table.
    @Override public boolean containsKey(Object key) { return get(key) != null; }
  };
  final World world;

  Equipment(Path folder, World gameData) throws IOException {
    world = gameData;
    Set<String> staves = new HashSet<>();
    Path kindsPath = folder.resolve("weapon-kinds.tsv");
    // Only rows with exactly two tab-separated cells whose second cell is "Staff" mark an id as a
    // staff; the file may be absent.
    if (Files.exists(kindsPath)) for (String row : Files.readAllLines(kindsPath)) {
      String[] cols = row.split("\t");
      if (cols.length == 2 && cols[1].equals("Staff")) staves.add(cols[0]);
    }
    Path path = folder.resolve("historical-equipment.tsv");
    // Without the equipment table, only fallback definitions exist.
    if (!Files.exists(path)) return;
    for (String row : Files.readAllLines(path)) {
      if (row.isBlank() || row.startsWith("#")) continue;
      // The -1 limit keeps trailing empty cells, so a row with an empty effect still has exactly
      // five columns.
      String[] cols = row.split("\t", -1);
      try {
        // The id must be a positive integer without a leading zero, and the name must be
        // non-blank. The slot must be one of SLOTS or the generic RING, which equip later resolves
        // to RING1 or RING2.
        if (cols.length != 5 || !cols[0].matches("[1-9][0-9]*") || cols[1].isBlank()
            || !SLOTS.contains(cols[2]) && !cols[2].equals("RING"))
          throw new IllegalArgumentException();
        Map<String, Integer> values = new LinkedHashMap<>();
        // An empty stats cell still yields one empty pair and is rejected. Unknown or repeated
        // stat names are also rejected, and a non-numeric value throws NumberFormatException, an
        // IllegalArgumentException caught below.
        for (String cell : cols[3].split(",")) {
          String[] pair = cell.split(":");
          if (pair.length != 2 || !Set.of("damageMin", "damageMax", "damageBonus", "hitBonus",
              "magicBonus", "magicMin", "magicMax", "armor", "absorb", "hit", "strength",
              "constitution", "dexterity", "intelligence", "health", "mana", "minLevel", "minStrength",
              "minConstitution", "minDexterity", "minIntelligence").contains(pair[0])
              || values.putIfAbsent(pair[0], Integer.parseInt(pair[1])) != null)
            throw new IllegalArgumentException();
        }
        // Ids with this prefix take magicBonus from itemRules, defaulting to the parsed value or
        // 0.
        if (cols[0].startsWith("99100"))
          values.put("magicBonus", gameData.itemRules.integer(
              "legacy.wand." + cols[0] + ".magicBonus",
              values.getOrDefault("magicBonus", 0)));
        String effect = cols[4];
        // Staves turn hit bonuses into cast bonuses.
        if (staves.contains(cols[0])) {
          for (String s : List.of("hit", "hitBonus")) {
            Integer value = values.remove(s);
            if (value != null) values.merge("castBonus", value, Integer::sum);
          }
          effect = effect.replace("CHTH", "CHTC").replace("Hit chance", "CHTC")
              .replace("Chance to hit", "CHTC");
        }
        Definition value = new Definition(cols[0], cols[2], Map.copyOf(values), effect);
        // A row is rejected when a minimum exceeds its maximum or its id is already stored. It is
        // also rejected when the world already has an item with that id. RIGHT-slot rows become
        // WEAPON items and all others EQUIPMENT.
        if (value.value("damageMin") > value.value("damageMax")
            || value.value("magicMin") > value.value("magicMax")
            || definitions.putIfAbsent(cols[0], value) != null
            || world.items.putIfAbsent(cols[0], new World.Item(cols[0], cols[1],
                cols[2].equals("RIGHT") ? "WEAPON" : "EQUIPMENT", 0, -1, 0,
                "item-" + cols[0] + ".gif")) != null) throw new IllegalArgumentException();
      } catch (IllegalArgumentException invalid) {
        // Any row failure aborts the whole load and names the offending row.
        throw new IOException("Invalid equipment row: " + row, invalid);
      }
    }
  }

  /**
   * The LEFT slot adds nothing while Broken Shield is active, and never adds absorb, which
   * mitigate applies separately. The long total is clamped into int range.
   */
  int bonus(Account account, String stat) {
    long total = 0;
    for (Map.Entry<String, String> equipped : account.worn().entrySet()) {
      Definition item = definitions.get(equipped.getValue());
      if (item != null && !(equipped.getKey().equals("LEFT") && 
          Magic.effect(account, "Broken Shield", System.currentTimeMillis()) > 0)
          && !(stat.equals("absorb") && equipped.getKey().equals("LEFT")))
        total += item.value(stat);
    }
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, total));
  }

  /**
   * An unknown stat throws. The progression bonus is looked up by the capitalised name, so
   * "strength" becomes "Strength". Magic.attributeBonus sees the value after progression but
   * before equipment. FlowerGifts.boost applies last.
   */
  int attribute(Account account, String stat) {
    int base = switch (stat) {
      case "strength" -> account.strength;
      case "constitution" -> account.constitution;
      case "dexterity" -> account.dexterity;
      case "intelligence" -> account.intelligence;
      default -> throw new IllegalArgumentException();
    };
    int progressed = Magic.bounded((long) base + world.progression.bonus(account,
        Character.toUpperCase(stat.charAt(0)) + stat.substring(1)));
    return FlowerGifts.boost(account, Magic.bounded(
        (long) Magic.bounded((long) progressed + bonus(account, stat))
            + Magic.attributeBonus(account, stat, progressed, System.currentTimeMillis())), stat);
  }

  /**
   * A personal artifact fits only its owner. minLevel is always enforced. The attribute minimums
   * include current equipment bonuses and are skipped when the rule removes them.
   */
  boolean meets(Account account, Definition item, Rules rules) {
    PersonalArtifacts.Spec personal = PersonalArtifacts.of(item.id());
    if (personal != null && !personal.owner().equals(account.name)) return false;
    return account.level >= item.value("minLevel")
        && (rules.baseStatEquipmentRequirementsRemoved()
        || attribute(account, "strength") >= item.value("minStrength")
        && attribute(account, "constitution") >= item.value("minConstitution")
        && attribute(account, "dexterity") >= item.value("minDexterity")
        && attribute(account, "intelligence") >= item.value("minIntelligence"));
  }

  /**
   * Returns the slot actually used. Items without a definition are accepted only as WEAPON and go
   * to RIGHT.
   */
  String equip(Account account, World gameData, Rules rules, String item, String slot) {
    World.Item carried = gameData.items.get(item);
    Game.require(carried != null && account.count(item) > 0, "You do not carry that item.");
    Definition definition = definitions.get(item);
    ItemInstances.Instance instance = ItemInstances.parse(item);
    Game.require(instance == null || instance.durability() > 0,
        "Repair this broken item before equipping it.");
    Game.require(definition != null || carried.type().equals("WEAPON"), "This item cannot be equipped.");
    // With no slot given, a RING item goes to RING1, or to RING2 when account.equipment already
    // has a RING1 key.
    String choice = slot.isEmpty() ? definition == null ? "RIGHT" : definition.slot().equals("RING")
        ? account.equipment.containsKey("RING1") ? "RING2" : "RING1" : definition.slot() : slot;
    Game.require(SLOTS.contains(choice), "Unknown equipment slot.");
    String fixedSlot = definition == null ? "RIGHT" : definition.slot();
    // Besides an exact match, a ring may go in either ring slot. A RIGHT item may go in LEFT only
    // with Dual Wield.
    Game.require(fixedSlot.equals(choice) || fixedSlot.equals("RING") && (choice.equals("RING1")
        || choice.equals("RING2"))
        || fixedSlot.equals("RIGHT") && choice.equals("LEFT")
        && gameData.progression.bonus(account, "Dual Wield") > 0,
        "This item does not fit that slot; a second weapon requires Dual Wield.");
    String previous = account.worn().getOrDefault(choice, "");
    // Re-equipping into the same slot is a no-op.
    if (previous.equals(item)) return choice;
    Game.require(account.count(item) > account.equippedCount(item),
        "Every copy of that item is already equipped.");
    // The slot is emptied first so the replaced item's bonuses do not help meet the new
    // requirements. On refusal the previous item is restored.
    account.setEquipment(choice, "");
    try {
      Game.require(definition == null || meets(account, definition, rules),
          "You do not meet this item's level or attribute requirements.");
    } catch (RuntimeException refused) {
      account.setEquipment(choice, previous);
      throw refused;
    }
    account.setEquipment(choice, item);
    // Losing the old item's bonuses can invalidate other worn items, so those are stripped here.
    revalidate(account, rules);
    return choice;
  }

  void remove(Account account, Rules rules, String item, String slot) {
    // Without a slot, the first slot in worn() holding the item is used; an empty result fails the
    // check below.
    String chosen = slot.isEmpty() ? account.worn().entrySet().stream()
        .filter(entry -> entry.getValue().equals(item)).map(Map.Entry::getKey).findFirst().orElse("")
        : slot;
    Game.require(SLOTS.contains(chosen) && account.worn().getOrDefault(chosen, "").equals(item),
        "That item is no longer equipped in this slot.");
    account.setEquipment(chosen, "");
    revalidate(account, rules);
  }

  /**
   * Example: incoming 50 with absorb 12 and Protection 8 gives threshold 20 and 30 damage; under
   * Frenzy the threshold is 10 and damage is 40.
   */
  int mitigate(Account target, int incoming, Random random) {
    long threshold = (long) bonus(target, "absorb")
        + world.progression.bonus(target, "Protection");
    if (Magic.effect(target, "Frenzy", System.currentTimeMillis()) > 0) threshold /= 2;
    int result = (int) Math.max(0, incoming - threshold);
    Definition shield = definitions.get(target.equipment.get("LEFT"));
    int mastery = world.progression.bonus(target, "Reflect Shield");
    // Only a true LEFT-slot shield can reflect, so an off-hand weapon never does. Chance is 10 +
    // mastery/2 percent, 13% at mastery 6. An absorb of 200 then removes 200/1000 of the result:
    // 30 becomes 24.
    if (Magic.effect(target, "Broken Shield", System.currentTimeMillis()) == 0
            && shield != null && shield.slot().equals("LEFT")
            && random.nextDouble() * 100.0 < 10 + mastery / 2.0)
      result = (int) Math.max(0, result
          - ((long) result) * shield.value("absorb") / 1000);
    return result;
  }

  /**
   * Items whose instance durability reached 0 are removed before requirement checks.
   */
  void revalidate(Account account, Rules rules) {
    account.reconcileEquipment();
    for (Map.Entry<String, String> equipped : account.worn().entrySet()) {
      ItemInstances.Instance instance = ItemInstances.parse(equipped.getValue());
      if (instance != null && instance.durability() == 0) account.setEquipment(equipped.getKey(), "");
    }
    boolean changed;
    // Stripping one item can lower attributes below another item's minimum, so passes repeat until
    // one removes nothing.
    do {
      changed = false;
      for (Map.Entry<String, String> equipped : account.worn().entrySet()) {
        Definition item = definitions.get(equipped.getValue());
        if (item != null && (!meets(account, item, rules) || equipped.getKey().equals("LEFT")
            && item.slot().equals("RIGHT") && world.progression.bonus(account, "Dual Wield") == 0)) {
          account.setEquipment(equipped.getKey(), "");
          changed = true;
        }
      }
    } while (changed);
  }
}
