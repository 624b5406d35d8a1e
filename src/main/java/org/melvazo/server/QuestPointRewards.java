/*
 * Sells and redeems quest-point rewards. The balance is a decimal string under "quest.points" in
 * the account's premium map: award adds to it, and buy subtracts from it only after all checks
 * pass. buy picks an Offer by key and has reward mint an item id for it, either a "reward~b~" or
 * "reward~u~" id chosen by level, or a tool id with a serial. item turns those ids into display
 * items, and use spends the consumable ones. protect spends Curse of Greed charges when another
 * player touches a corpse, and state sends the balance and the offer list to the client.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.melvazo.net.Wire;

final class QuestPointRewards {
  /**
   * key is what the client sends to buy, and price is in quest points. A uses value above zero
   * makes the offer a tool reward with that many uses; zero makes it a plain reward id built from
   * base.
   */
  record Offer(String key, String base, int price, int uses) {}

  static final List<Offer> OFFERS =
      List.of(
          new Offer("experience", "experience", 6, 0),
          new Offer("accuracy", "quest_reward_accuracy", 3, 0),
          new Offer("power", "quest_reward_damage2", 3, 0),
          new Offer("power_set", "power_set", 1, 0),
          new Offer("trap", "42983", 12, 0),
          new Offer("compass", "47635", 6, 0),
          new Offer("scanner", "35686", 6, 0),
          new Offer("greed", "greed", 90, 0),
          new Offer("rod", "45720", 24, 60),
          new Offer("extractor", "47640", 12, 300),
          new Offer("furnace", "farm_furnace", 12, 300));

  /**
   * Strips a reward or tourney prefix: "reward~u~greed" gives "greed" and "tourney~abc" gives
   * "abc". Any other id comes back unchanged, and item and use treat an unchanged result as "not a
   * reward".
   */
  static String base(String id) {
    return id.matches("reward~[bu]~[a-z0-9_]+")
        ? id.substring("reward~b~".length())
        : id.matches("tourney~[a-z0-9_]+") ? id.substring(8) : id;
  }

  /**
   * Bound means a "reward~b~" id, or a tool whose serial starts with b0ad; "reward~u~" ids and
   * f0ad tools count as tradable.
   */
  static boolean bound(String id) {
    var tool = ToolInstances.parse(id);
    return id.startsWith("reward~b~") || (tool != null && tool.serial().startsWith("b0ad"));
  }

  /**
   * Returns null for non-strings, for ids without the reward prefix, and for ids that fail the
   * pattern in base. The three built-in rewards get fixed items. Any other reward copies the name,
   * type, power and avatar of its base item under the reward id.
   */
  static World.Item item(World world, Object value) {
    if (!(value instanceof String id) || !id.startsWith("reward~")) {
      return null;
    }
    var base = base(id);
    if (base.equals(id)) {
      return null;
    }
    return switch (base) {
      // The power slot carries the experience amount the potion grants.
      case "xp10000", "xp100000" ->
          new World.Item(
              id,
              "Experience Pot " + (base.equals("xp10000") ? "10,000" : "100,000"),
              "QUEST_POINT_REWARD",
              0,
              -1,
              base.equals("xp10000") ? 10_000 : 100_000,
              base.equals("xp10000") ? "item-titan41-266.png" : "item-titan41-267.png");
      case "power_set" ->
          new World.Item(
              id,
              "Power Set voucher (4 potions)",
              "QUEST_POINT_REWARD",
              0,
              -1,
              0,
              "item-titan41-268.png");
      case "greed" ->
          new World.Item(
              id,
              "Curse of Greed (10 charges)",
              "QUEST_POINT_REWARD",
              0,
              -1,
              10,
              "item-titan48-greed.png");
      default -> {
        var item = world.items.get(base);
        yield item == null
            ? null
            : new World.Item(
                id, item.name(), item.type(), 0, -1, item.power(), item.avatar());
      }
    };
  }

  /**
   * A missing key counts as zero, and the stored text must parse as an integer.
   */
  static BigInteger balance(Account account) {
    return new BigInteger(account.premium.getOrDefault("quest.points", "0"));
  }

  /**
   * Zero or negative amounts are rejected, so award can only raise the balance.
   */
  static void award(Account account, BigInteger points) {
    Game.require(points.signum() > 0, "Quest points must be positive.");
    account.premium.put("quest.points", balance(account).add(points).toString());
  }

  static boolean here(Game game, Account account) {
    var room = game.world.rooms.get(account.room);
    return room != null
        && room.kind().equals("SHOP")
        && room.region().equals("Sanctum of the Fallen");
  }

  /**
   * Level 500 is the threshold: below it the prefix marks the reward bound, at 500 or above
   * tradable. For example, a level 499 player buying "power" gets "reward~b~quest_reward_damage2",
   * and "experience" becomes xp10000 or xp100000 by the same test.
   */
  static String reward(Account account, Offer offer) {
    var prefix = "reward~" + (account.level < 500 ? "b" : "u") + "~";
    if (offer.uses > 0) {
      // Tool rewards carry a serial whose prefix marks them as bound (b0ad) or tradable (f0ad).
      var suffix =
          UUID.randomUUID().toString().replace("-", "");
      // Dropping four of the 32 hex characters and adding a four-character marker keeps the serial
      // at 32 characters.
      var serial = (account.level < 500 ? "b0ad" : "f0ad") + suffix.substring(4);
      return new ToolInstances.Tool(offer.base, serial, offer.uses, offer.uses).id();
    }
    return prefix
        + (offer.base.equals("experience")
            ? (account.level < 500 ? "xp10000" : "xp100000")
            : offer.base);
  }

  /**
   * Every require runs before the account changes, so a failed check leaves items and points as
   * they were. The save follows both the item grant and the point deduction.
   */
  static void buy(Game game, Game.Player player, String key) throws IOException {
    var offer =
        OFFERS.stream()
            .filter(value -> value.key.equals(key))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Select a quest-point reward."));
    var account = player.account;
    Game.require(
        here(game, account),
        "Visit the Quest Alchemist in Sanctum of the Fallen to redeem quest points.");
    Game.require(player.target.isEmpty(), "Finish combat first.");
    Game.require(
        balance(account).compareTo(BigInteger.valueOf(offer.price)) >= 0,
        "Not enough quest points.");
    var id = reward(account, offer);
    // The limit is checked on the generated id, so bound and tradable stacks of the same reward
    // fill separately.
    Game.require(account.count(id) < Account.stackLimit(id), "Reward stack is full.");
    game.carrying.requireSpace(account, id, 1);
    account.add(id, 1);
    account
        .premium
        .put("quest.points", balance(account).subtract(BigInteger.valueOf(offer.price)).toString());
    game.store.save(account);
    game.event(
        player,
        "Received "
            + game.world.items.get(id).name()
            + (bound(id) ? ". Bound to this character." : ". This reward may be traded."));
  }

  /**
   * Returns false for ids outside the four consumables so the caller can handle them elsewhere;
   * returns true once a reward is spent.
   */
  static boolean use(Game game, Game.Player player, String id) {
    var base = base(id);
    if (base.equals(id)
        || !Set.of("xp10000", "xp100000", "power_set", "greed").contains(base)) {
      return false;
    }
    var account = player.account;
    Game.require(account.count(id) > 0, "You do not carry that reward.");
    if (base.startsWith("xp")) {
      // Only the larger potion is gated; xp10000 works at any level.
      Game.require(
          !base.equals("xp100000") || account.level >= 500,
          "This experience potion requires level 500.");
      account.xp =
          account.xp.add(BigInteger.valueOf(base.equals("xp10000") ? 10_000 : 100_000));
      account.add(id, -1);
      game.event(player, "Battle experience received.");
    } else if (base.equals("power_set")) {
      Game.require(
          game.world.rooms.get(account.room).kind().equals("LAB"),
          "Redeem the Power Set voucher in a laboratory.");
      // The copy simulates the inventory after redemption so requireInventory can reject it before
      // the real account changes; a failure keeps the voucher.
      var inventory = new LinkedHashMap<>(account.inventory);
      inventory.compute(id, (ignored, count) -> count - 1);
      // The nine-character prefix ("reward~b~" or "reward~u~") passes the voucher's bound or
      // tradable state on to the four potions.
      var prefix = id.substring(0, 9);
      for (var ordinary : List.of("35023", "35024", "35025", "35027")) {
        var reward = prefix + ordinary;
        Game.require(
            account.count(reward) < Account.stackLimit(reward), "Make room for the four potions.");
        inventory.merge(reward, 1, Integer::sum);
      }
      game.carrying.requireInventory(account, inventory);
      account.add(id, -1);
      for (var ordinary : List.of("35023", "35024", "35025", "35027")) {
        account.add(prefix + ordinary, 1);
      }
      game.event(player, "Power Set redeemed: four attribute potions.");
    } else {
      // Charges are set to 10, not added, so a new curse is allowed only once the old one is
      // spent.
      Game.require(
          PremiumDevices.number(account, "greed.charges") == 0,
          "Your Curse of Greed is already active.");
      account.add(id, -1);
      account.premium.put("greed.charges", "10");
      game.event(player, "Curse of Greed protects your corpses against 10 theft attempts.");
    }
    return true;
  }

  /**
   * Owners touching their own corpse, and corpses without charges, pass through with false.
   * Otherwise one charge is spent and saved, the owner is told if found online, and the toucher
   * dies; true tells the caller the corpse was protected.
   */
  static boolean protect(Game game, Game.Player player, Account dead) throws IOException {
    var charges = PremiumDevices.number(dead, "greed.charges");
    if (dead == player.account || charges <= 0) {
      return false;
    }
    dead.premium.put("greed.charges", Long.toString(charges - 1));
    game.store.save(dead);
    var owner = game.groupCombat.player(dead.name);
    if (owner != null) {
      game.event(
          owner,
          player.account.label() + " triggered your Curse of Greed. Charges: " + (charges - 1) + ".");
    }
    game.event(player, "Curse of Greed strikes you as you touch the corpse.");
    game.death(player, false);
    return true;
  }

  /**
   * Tool offers are looked up by their base item, and the others by the reward id this player
   * would receive. Offers whose item is not in the world are left out of the list.
   */
  static void state(Game game, Game.Player player, List<Wire.Frame> frames) {
    frames.add(
        Wire.of("TOURNAMENT_QP", balance(player.account), here(game, player.account)));
    for (var offer : OFFERS) {
      var id =
          game.world.items.get(
              offer.uses > 0 ? offer.base : reward(player.account, offer));
      if (id == null) {
        continue;
      }
      frames.add(
          Wire.of(
              "TOURNAMENT_QREWARD",
              offer.key,
              id.name() + (offer.uses > 0 ? " (" + offer.uses + " uses)" : ""),
              offer.price,
              player.account.level < 500 ? "Personal" : "Tradable"));
    }
  }
}
