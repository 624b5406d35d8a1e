/*
 * Computes inventory weight and the carrying limit checked before a bag changes. Each item weighs
 * by its equipment slot, or 4 without an equipment definition, unless a testing override for its
 * base id applies.
 */
package org.melvazo.server;

import java.util.Map;

/** Authoritative inventory mass calculation. */
final class Carrying {
  final Game game;

  Carrying(Game game) {
    this.game = game;
  }

  int weight(String itemId) {
    // Gold bars weigh 0 before any override is considered.
    if (itemId.equals("gold_bar")) {
      return 0; // Gold bars weigh nothing.
    }
    var definition = game.world.equipment.definitions.get(itemId);
    // E.g. a BODY item weighs 9, so a stack of 3 adds 27 to total.
    int weight = definition == null ? 4 : switch (definition.slot()) {
      case "HEAD" -> 5;
      case "BODY" -> 9;
      case "LEGS", "BACK" -> 4;
      case "NECK", "HANDS", "WAIST", "FEET" -> 3;
      case "LEFT" -> 8;
      case "RIGHT" -> 10;
      case "RING" -> 2;
      default -> 4;
    };
    // Weights can be overridden per base item, shared by all of its instances.
    return game.testing.integer("weight.item."
        + ToolInstances.base(ItemInstances.base(itemId)), weight);
  }

  long total(Map<String, Integer> inventory) {
    long total = 0; for (var entry : inventory.entrySet()) total += (long) weight(entry.getKey()) * entry.getValue(); return total;
  }

  long current(Account account) {
    return total(account.inventory);
  }

  /** Titanic Might adds constitution to the carrying limit. */
  long maximum(Account account) {
    // The limit is 132, plus a bounded per-level amount (4 per level by default), plus
    // constitution with Titanic Might. The lightness percentage is then added with integer
    // division, e.g. 200 with 10 gives 220.
    long maximum = 132L + Magic.bounded(account.level * game.testing.number("weight.capacity.per.level", 4.0))
        + (game.magic.learned(account, "Titanic Might") > 0 ? game.stats.stat(account, "constitution") : 0);
    return maximum + maximum * game.world.equipment.bonus(account, "lightness") / 100;
  }

  boolean fits(Account account, String itemId, int amount) {
    return current(account) + (long) weight(itemId) * amount <= maximum(account);
  }

  void requireSpace(Account account, String itemId, int amount) {
    Game.require(fits(account, itemId, amount), "Carrying capacity exceeded. Store or drop some items.");
  }

  void requireInventory(Account account, Map<String, Integer> proposed) {
    // An overloaded player may still make changes that leave the bag no heavier, such as storing
    // items.
    Game.require(total(proposed) <= Math.max(current(account), maximum(account)),
        "Carrying capacity exceeded. Store or drop some items.");
  }
}
