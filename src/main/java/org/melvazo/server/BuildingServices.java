/*
 * Loads crafting recipes and storage limits from a directory when constructed, then serves inn
 * storage, clan-bar storage and laboratory brewing for a player. execute first offers each frame
 * to the enchantment, oil, rune, essence and artifact handlers, and handles the storage and LAB_
 * operations itself only when none of them claims it. Storage moves and brews are staged on copies
 * of the bag and the storage map and checked against stack, capacity and carrying limits. Only
 * after those checks are the copies written back to the account or the clan properties and saved.
 * The laboratory table (player.lab) is a per-player selection that is emptied whenever the
 * player's room changes, and state reports the building's contents to the client.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;

/** Inn, bar, and laboratory services. */
final class BuildingServices {
  /**
   * One crafting row: its id, the scroll item that teaches it, the display name, the product item,
   * the units made per brew, the ingredient amounts per brew, and the text of the seventh column.
   */
  record Recipe(String id, String scroll, String name, String product, int yield,
      Map<String, Integer> ingredients, String source) {
    /**
     * Returns the same value as the yield component, under another name.
     */
    public int yieldAmount() {
      return yield;
    }
  }

  /**
   * Keyed by recipe id in insertion order. The constructor fills it, then PowerUps.recipes adds to
   * it, and readRecipe searches it in that order.
   */
  final Map<String, Recipe> recipes = new LinkedHashMap<>();
  /**
   * Base personal inn slot count, passed to StorageSubscriptions.innSlots. Defaults to 100.
   */
  final int innCapacity;
  /**
   * Defaults to 2000. In this class it is only reported by state, as the capacity shown when
   * storage lookup fails.
   */
  final int barCapacity;
  final LegacyEnchantments enchantments;

  /** Storage contents and limits; clans is null for personal inn storage. */
  private record Storage(Map<String, Integer> contents, Properties clans, String prefix,
      int capacity, long maxItems) {}

  /**
   * A missing property file means the defaults are used. A missing recipe file returns early, so
   * PowerUps.recipes is not called either. Any malformed row aborts construction with an
   * exception.
   */
  BuildingServices(Path directory, World world) throws IOException {
    enchantments = new LegacyEnchantments(directory, world);
    Properties values = new Properties();
    var file = directory.resolve("building-services.properties");
    if (Files.exists(file)) try (var input = Files.newInputStream(file)) {
      values.load(input);
    }
    // Non-numeric values throw NumberFormatException rather than IOException.
    innCapacity = Integer.parseInt(values.getProperty("inn.capacity", "100"));
    barCapacity = Integer.parseInt(values.getProperty("bar.capacity", "2000"));
    if (innCapacity < 1 || barCapacity < 1) throw new IOException("Invalid storage capacity");
    var source = directory.resolve("crafting-recipes.tsv");
    if (!Files.exists(source)) return;
    for (var line : Files.readAllLines(source)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      // The -1 limit keeps trailing empty fields, so a row with an empty last column still has 7
      // fields. The columns are id, scroll, name, product, yield, ingredients and source.
      var field = line.split("\t", -1);
      if (field.length != 7) throw new IOException("Invalid recipe row");
      var ingredients = new LinkedHashMap<String, Integer>();
      // Ingredients are comma-separated item:quantity pairs, e.g. "herb:2,water:1" gives {herb=2,
      // water=1}. Each quantity must be 1 to 999 and each item must exist. An item repeated in one
      // row is rejected because put returns the earlier value.
      for (var item : field[5].split(",")) {
        var part = item.split(":");
        var quantity = Integer.parseInt(part[1]);
        if (quantity < 1 || quantity > 999 || !world.items.containsKey(part[0])
            || ingredients.put(part[0], quantity) != null) {
          throw new IOException("Invalid ingredient " + part[0] + " in recipe " + field[0]);
        }
      }
      // Yield must be 1 to 999, the scroll must be an existing item of type RECIPE, and the
      // product must exist.
      int yield = Integer.parseInt(field[4]);
      if (yield < 1 || yield > 999 || !world.items.containsKey(field[1])
          || !world.items.get(field[1]).type().equals("RECIPE")
          || !world.items.containsKey(field[3])) {
        throw new IOException("Invalid recipe output or scroll");
      }
      // The ingredient map is copied and wrapped unmodifiable, so Recipe values can share it, as
      // readRecipe's charged-scroll copy does.
      if (recipes.put(field[0], new Recipe(field[0], field[1], field[2], field[3], yield,
          Collections.unmodifiableMap(new LinkedHashMap<>(ingredients)), field[6])) != null) {
        throw new IOException("Duplicate recipe");
      }
    }
    // Runs only after every TSV row has loaded, handing this object to PowerUps.
    PowerUps.recipes(this, world);
  }

  /**
   * Parses a client quantity. Non-numbers fail with "Enter a whole quantity.", and "0" or "1000"
   * fail the 1 to 999 range check.
   */
  static int amount(String value) {
    try {
      var amount = Integer.parseInt(value);
      Game.require(amount >= 1 && amount <= 999, "Quantity must be from 1 to 999.");
      return amount;
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException("Enter a whole quantity.");
    }
  }

  /**
   * Applies a signed change to one stack. addExact throws on int overflow, and a negative result
   * fails with "Insufficient items.". A zero result removes the key, so empty stacks never remain,
   * e.g. {ore=3} changed by -3 becomes {}.
   */
  private static void add(Map<String, Integer> items, String id, int change) {
    int updated = Math.addExact(items.getOrDefault(id, 0), change);
    Game.require(updated >= 0, "Insufficient items.");
    if (updated == 0) items.remove(id);
    else items.put(id, updated);
  }

  /**
   * Counts distinct item ids (stacks), not units. Both capacity and maxItems are compared against
   * this count.
   */
  private static long size(Map<String, Integer> items) {
    return items.size();
  }

  /**
   * Leader, Deputy and Advisor are officers. Any other rank, including an empty one, is not.
   */
  private static boolean officer(Properties clans, Game.Player player) {
    return Set.of("Leader", "Deputy", "Advisor").contains(ClanCommands.rank(clans, player.account.name));
  }

  /**
   * Resolves the storage for the current room. INN gives personal inn storage after settling the
   * inn subscription. BAR requires clan membership, ownership and activity for estate rooms, and a
   * rank other than Recruit outside the Estate Vault. Clan contents are rebuilt from clan
   * properties into a sorted map.
   */
  private Storage storage(Game game, Game.Player player) throws IOException {
    var kind = game.world.rooms.get(player.account.room).kind();
    if (kind.equals("INN")) {
      // The account is saved only when settlement reports a change.
      if (StorageSubscriptions.settleInn(player.account, System.currentTimeMillis())) game.store.save(player.account);
      return new Storage(player.account.inn, null, "",
          StorageSubscriptions.innSlots(player.account, innCapacity, System.currentTimeMillis()),
          StorageSubscriptions.innCount(player.account, System.currentTimeMillis()));
    }
    Game.require(kind.equals("BAR"), "Visit an inn or clan bar first.");
    var clans = game.store.clans();
    var clan = ClanCommands.clan(clans, player.account.name);
    Game.require(!clan.isEmpty(), "You are not in a clan.");
    // The Estate Vault is recognised by room name. It uses the estateStore. prefix, which also
    // lets recruits in and skips the withdrawal allowance.
    var estate = game.world.rooms.get(player.account.room).name().equals("Estate Vault");
    if (ClanEstates.estateRoom(player.account.room)) {
      Game.require(game.estates.owns(clans, clan, player.account.room)
          && ClanEstates.active(clans, clan, System.currentTimeMillis()), "Clan estate access required.");
    }
    Game.require(estate || !ClanCommands.rank(clans, player.account.name).equals("Recruit"),
        "Recruits cannot use clan storage.");
    // Settlement may change clan properties, so they are saved and diplomacy is refreshed before
    // storage is read.
    if (StorageSubscriptions.settle(clans, clan, System.currentTimeMillis())) {
      game.store.saveClans(clans);
      game.diplomacy.refresh();
    }
    // Each stored stack is a property named prefix plus item id, with the amount as its value.
    var prefix = ClanCommands.prefix(clan) + (estate ? "estateStore." : "store.");
    var contents = new TreeMap<String, Integer>();
    for (var key : clans.stringPropertyNames()) {
      if (key.startsWith(prefix)) contents.put(key.substring(prefix.length()), Integer.parseInt(clans.getProperty(key)));
    }
    int capacity = StorageSubscriptions.slots(clans, clan, System.currentTimeMillis());
    long maxItems = StorageSubscriptions.count(clans, clan, System.currentTimeMillis());
    // A keep plan halves both limits in the estate vault, rounding down but never below 1, e.g. 7
    // slots become 3 and 1 stays 1.
    if (estate && clans.getProperty(ClanEstates.key(clan) + "plan", "").equals("keep")) {
      capacity = Math.max(1, capacity / 2);
      maxItems = Math.max(1, maxItems / 2);
    }
    return new Storage(contents, clans, prefix, capacity, maxItems);
  }

  /** Shows a scroll's text when it is carried or the player is in a scribe shop or laboratory. */
  void readRecipe(Game game, Game.Player player, String scroll) {
    var kind = game.world.rooms.get(player.account.room).kind();
    Game.require(player.account.count(scroll) > 0 || Set.of("SCRIBE", "LAB").contains(kind),
        "Read recipes in a scribe shop or laboratory.");
    if (enchantments.scrolls.containsKey(scroll)) {
      var definition = enchantments.scrolls.get(scroll);
      player.peer.send(List.of(Wire.of("SCROLL_TEXT", definition.name(),
          enchantments.text(game.world, definition))));
      return;
    }
    if (ArtifactCrafting.scroll(scroll) != null) {
      player.peer.send(List.of(Wire.of("SCROLL_TEXT", ArtifactCrafting.scroll(scroll).name(),
          ArtifactCrafting.text(scroll))));
      return;
    }
    var recipe = recipes.values().stream()
        .filter(value -> value.scroll.equals(ChargedScroll.base(scroll)))
        .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown recipe scroll."));
    if (!ChargedScroll.base(scroll).equals(scroll)) {
      recipe = new Recipe(recipe.id, scroll, recipe.name, recipe.product,
          recipe.yield, recipe.ingredients, recipe.source);
    }
    player.peer.send(List.of(Wire.of("SCROLL_TEXT", recipe.name, description(game.world, recipe))));
  }

  /**
   * Returns true when the frame was handled here or by a delegated handler, and false for
   * unrelated ops. Rejections surface as exceptions from Game.require or from number parsing.
   */
  boolean execute(Game game, Game.Player player, Wire.Frame frame) throws IOException {
    // Empties a stale lab table before any delegated handler sees it.
    syncLocation(player);
    if (enchantments.action(game, player, frame)) return true;
    if (BlacksmithOil.action(game, player, frame)) return true;
    if (RuneCrafting.action(game, player, frame)) return true;
    if (EssenceBrewing.action(game, player, frame)) return true;
    if (ArtifactCrafting.action(game, player, frame)) return true;
    if (frame.op().equals("READ_RECIPE")) {
      Game.require(frame.fields().size() == 1, "Select a recipe scroll.");
      readRecipe(game, player, frame.at(0));
      return true;
    }
    if (!Set.of("STORE_PUT", "STORE_TAKE", "STORE_ALL", "LAB_PUT", "LAB_TAKE", "LAB_CLEAR",
        "LAB_COOK", "LAB_READ", "LAB_PREPARE").contains(frame.op())) return false;
    // Storage and laboratory ops are refused while the player has a combat target.
    Game.require(player.target.isEmpty(), "Finish combat before using building services.");
    syncLocation(player);
    if (frame.op().startsWith("STORE_")) {
      var storage = storage(game, player);
      // Both sides are edited as sorted copies and copied back only after the checks below.
      var bag = new TreeMap<>(player.account.inventory);
      var items = new TreeMap<>(storage.contents);
      if (frame.op().equals("STORE_ALL")) {
        Game.require(frame.fields().isEmpty(), "Store All takes no arguments.");
        // Store All moves each unequipped surplus, e.g. 5 swords with 1 equipped moves 4. It skips
        // tournament-bound items when the target is clan storage, and it skips KEY items.
        for (var entry : player.account.inventory.entrySet()) {
          int surplus = entry.getValue() - player.account.equippedCount(entry.getKey());
          if (surplus <= 0 || storage.clans != null && TournamentRewards.bound(entry.getKey())
              || game.world.items.get(entry.getKey()).type().equals("KEY")) continue;
          add(items, entry.getKey(), surplus);
          add(bag, entry.getKey(), -surplus);
        }
      } else {
        Game.require(frame.fields().size() == 2, "Select an item and quantity.");
        var item = frame.at(0);
        // A non-numeric quantity throws NumberFormatException. Unlike lab quantities, there is no
        // 999 cap here; stack and capacity checks bound the move.
        int amount = Integer.parseInt(frame.at(1));
        Game.require(amount > 0, "Enter a positive quantity.");
        Game.require(game.world.items.containsKey(item), "Unknown item.");
        boolean put = frame.op().equals("STORE_PUT");
        Game.require(storage.clans == null || !TournamentRewards.bound(item),
            "Personal tournament rewards cannot be placed in clan storage.");
        // A put must leave at least the equipped count in the bag, e.g. with 3 carried and 1
        // equipped, at most 2 can be stored.
        if (put) Game.require(bag.getOrDefault(item, 0) - amount >= player.account.equippedCount(item),
            "You cannot store your equipped item or more than you carry.");
        else {
          // Summed in long so a large amount cannot overflow before the stack-limit comparison.
          Game.require((long) bag.getOrDefault(item, 0) + amount <= Account.stackLimit(item),
              "Inventory stack limit reached.");
          // Outside the estate vault, non-officers spend their clan withdrawal allowance.
          if (storage.clans != null && !storage.prefix.endsWith("estateStore.") && !officer(storage.clans, player)) {
            // The allowance is a BigInteger clan property reduced by each withdrawal. It is
            // persisted only when the clan properties are saved below.
            var key = "member." + ClanCommands.key(player.account.name) + ".storageLimit";
            var allowance = ClanCommands.value(storage.clans, key);
            Game.require(allowance.compareTo(BigInteger.valueOf(amount)) >= 0,
                "Ask your clan leader for a storage withdrawal allowance.");
            storage.clans.setProperty(key, allowance.subtract(BigInteger.valueOf(amount)).toString());
          }
        }
        // The source is subtracted first, so a short source fails inside add before the target
        // grows.
        add(put ? bag : items, item, -amount);
        add(put ? items : bag, item, amount);
      }
      // Taking can only shrink storage, so the limits are checked only when items go in.
      if (!frame.op().equals("STORE_TAKE")) {
        Game.require(size(items) <= storage.capacity, "Storage is full (" + storage.capacity + " stacks).");
        Game.require(size(items) <= storage.maxItems, "Storage stack capacity reached (" + storage.maxItems + ").");
      }
      if (storage.clans != null) {
        // Every key under the prefix is removed and then rewritten from the map, so emptied stacks
        // disappear from the properties.
        storage.clans.keySet().removeIf(key -> key.toString().startsWith(storage.prefix));
        items.forEach((id, amount) -> storage.clans.setProperty(storage.prefix + id, "" + amount));
      }
      // The new bag must fit the carrying limit, or be no heavier than the current bag.
      game.carrying.requireInventory(player.account, bag);
      player.account.inventory.clear(); player.account.inventory.putAll(bag);
      if (storage.clans == null) {
        player.account.inn.clear(); player.account.inn.putAll(items); game.store.save(player.account);
      } else {
        // Each clan storage change adds an audit property keyed by clan, time and a random UUID,
        // so entries from the same millisecond stay distinct. Its value is the player name, the op
        // and the fields.
        storage.clans.setProperty("estate.audit." + ClanCommands.clan(storage.clans, player.account.name)
            + "." + System.currentTimeMillis() + "." + UUID.randomUUID(),
            player.account.name + " " + frame.op() + " " + frame.fields());
        game.store.saveClans(storage.clans, player.account);
      }
      game.event(player, "Storage updated.");
      return true;
    }
    // Every op still unhandled at this point is a lab op, and lab ops need a LAB room.
    Game.require(game.world.rooms.get(player.account.room).kind().equals("LAB"), "Visit a laboratory first.");
    if (frame.op().equals("LAB_CLEAR")) {
      Game.require(frame.fields().isEmpty(), "Clear takes no arguments.");
      // Only the selection is cleared; the items never left the bag.
      player.lab.clear();
      game.event(player, "Laboratory selection cleared. Items remain in your bag.");
      return true;
    }
    if (frame.op().equals("LAB_PUT") || frame.op().equals("LAB_TAKE")) {
      Game.require(frame.fields().size() == 2, "Select an item and quantity.");
      var item = frame.at(0); var amount = amount(frame.at(1));
      Game.require(game.world.items.containsKey(item), "Unknown item.");
      // The table records counts of bag items rather than moving them. The new count must not
      // exceed carried minus equipped, and it is capped at 999.
      int current = player.lab.getOrDefault(item, 0);
      int updated = frame.op().equals("LAB_PUT") ? Math.addExact(current, amount) : current - amount;
      Game.require(updated >= 0 && updated <= player.account.count(item) - player.account.equippedCount(item),
          "You do not have that many available items.");
      Game.require(updated <= 999, "Laboratory stack limit reached.");
      if (updated == 0) player.lab.remove(item); else player.lab.put(item, updated);
      game.event(player, "Laboratory selection updated.");
      return true;
    }
    // LAB_READ takes only a recipe, while LAB_COOK and LAB_PREPARE also take a quantity.
    Game.require(frame.fields().size() == (frame.op().equals("LAB_READ") ? 1 : 2), "Select a recipe and quantity.");
    var recipe = ChargedScroll.resolve(recipes, frame.at(0));
    Game.require(recipe != null, "Unknown recipe.");
    if (frame.op().equals("LAB_READ")) {
      // Reading consumes nothing.
      player.peer.send(List.of(Wire.of("SCROLL_TEXT", recipe.name, description(game.world, recipe))));
      return true;
    }
    int amount = amount(frame.at(1));
    var required = new TreeMap<String, Integer>();
    // Ingredients scale with brews, e.g. 2 herb per brew at amount 3 needs 6 herb.
    recipe.ingredients.forEach((item, quantity) -> required.put(item, Math.multiplyExact(quantity, amount)));
    int uses = ChargedScroll.uses(recipe.scroll);
    // Scrolls are rounded up. With 3 uses per scroll, amount 4 needs (4+3-1)/3 = 2 scrolls; with 1
    // use, each brew takes one scroll.
    add(required, recipe.scroll, (amount + uses - 1) / uses);
    if (frame.op().equals("LAB_PREPARE")) {
      // Preparation checks the bag and fills the table with the required amounts.
      for (var item : required.entrySet()) {
        Game.require(player.account.count(item.getKey()) - player.account.equippedCount(item.getKey())
            >= item.getValue(), "You need " + item.getValue() + " x "
            + game.world.items.get(item.getKey()).name() + ".");
      }
      // Replaces any earlier selection with exactly the required amounts.
      player.lab.clear(); player.lab.putAll(required);
      game.event(player, "Ingredients and recipe scroll placed on the table.");
      return true;
    }
    // Cooking needs each required amount both on the table and unequipped in the bag.
    for (var item : required.entrySet()) {
      Game.require(player.lab.getOrDefault(item.getKey(), 0) >= item.getValue()
          && player.account.count(item.getKey()) - player.account.equippedCount(item.getKey()) >= item.getValue(),
          "Place " + item.getValue() + " x " + game.world.items.get(item.getKey()).name() + " on the laboratory table.");
    }
    int level = Professions.level(game, player.account, "Alchemy");
    String preserved = "";
    // A successful Alchemy roll spares one randomly chosen ingredient.
    if (!recipe.ingredients.isEmpty() && game.combatSkills.chance(level)) {
      // Sorting the keys makes the pick depend only on the random index. The whole scaled amount
      // of that ingredient leaves required, and the key is dropped when it covered the full
      // requirement.
      preserved = recipe.ingredients.keySet().stream().sorted().toList()
          .get(game.random.nextInt(recipe.ingredients.size()));
      int preservedAmount = Math.multiplyExact(recipe.ingredients.get(preserved), amount);
      required.compute(preserved, (key, value) -> value == preservedAmount ? null : value - preservedAmount);
    }
    var bag = new TreeMap<>(player.account.inventory);
    required.forEach((item, quantity) -> add(bag, item, -quantity));
    // E.g. with 3 uses and amount 4, 2 scrolls are consumed and a scroll with 3 - 1 = 2 brews left
    // is added back.
    if (uses > 1 && amount % uses != 0) {
      // A partly used multi-brew scroll keeps its remaining brew count.
      add(bag, "scroll~" + ChargedScroll.base(recipe.scroll) + "~" + (uses - amount % uses), 1);
    }
    // E.g. yield 2 at amount 3 gives 6, or 12 after the doubling roll.
    int created = Math.multiplyExact(recipe.yield, amount);
    // A second successful Alchemy roll doubles the output.
    if (game.combatSkills.chance(level)) created = Math.multiplyExact(created, 2);
    Game.require((long) bag.getOrDefault(recipe.product, 0) + created <= Account.stackLimit(recipe.product),
        "Crafted item exceeds the inventory stack limit.");
    add(bag, recipe.product, created);
    game.carrying.requireInventory(player.account, bag);
    player.account.inventory.clear(); player.account.inventory.putAll(bag);
    // The table is reduced only by what was consumed, so a preserved ingredient stays selected.
    required.forEach((item, quantity) -> add(player.lab, item, -quantity));
    // Experience scales with the cheapest gold shop price of the product.
    long value = game.world.shops.locations.values().stream().flatMap(prices -> prices.values().stream())
        .filter(offer -> offer.id().equals(recipe.product) && offer.currency().equals("GOLD"))
        .mapToInt(ShopStock.Offer::buy).min().orElse(1);
    // With no gold offer the price defaults to 1. Experience is units created times that price,
    // e.g. 6 potions at 15 gold gives 90.
    Professions.award(game, player, "Alchemy", (long) created * Math.max(1, value));
    game.store.save(player.account);
    if (!preserved.isEmpty()) game.event(player, "Alchemy preserves "
        + game.world.items.get(preserved).name() + ".");
    game.event(player, "Created " + created + " x "
        + game.world.items.get(recipe.product).name() + ".");
    return true;
  }

  /**
   * Builds the scroll text. It lists each ingredient's amount for one brew, the scroll line with
   * its brews per scroll, and the product amount for one brew.
   */
  String description(World world, Recipe recipe) {
    return recipe.name + "\n\nIngredients:\n" + String.join("\n", recipe.ingredients.entrySet().stream()
        .map(entry -> entry.getValue() + " x " + world.items.get(entry.getKey()).name()).toList())
        + "\n1 x recipe scroll (" + ChargedScroll.uses(recipe.scroll) + " brews per scroll)"
        + "\n\nProduces: " + recipe.yield + " x " + world.items.get(recipe.product).name() + ".";
  }

  /**
   * Always adds enchantment frames. In an INN, BAR or LAB it then adds a BUILDING summary and one
   * STORED frame per known item. A lab lists recipes for owned scrolls and shows the table with
   * capacity 999. If storage lookup throws IllegalArgumentException, an empty list with
   * barCapacity and the message is sent instead.
   */
  void state(Game game, Game.Player player, List<Wire.Frame> frames) throws IOException {
    syncLocation(player);
    enchantments.state(game, player, frames);
    String kind = game.world.rooms.get(player.account.room).kind();
    if (!Set.of("INN", "BAR", "LAB").contains(kind)) return;
    Map<String, Integer> items;
    int capacity; String message = "";
    if (kind.equals("LAB")) {
      items = player.lab; capacity = 999;
      for (var recipe : ChargedScroll.owned(recipes, player.account)) {
        frames.add(Wire.of("RECIPE", recipe.id, recipe.name, recipe.scroll, recipe.product, recipe.yield,
            description(game.world, recipe)));
      }
    } else try {
      var storage = storage(game, player); items = storage.contents; capacity = storage.capacity;
    } catch (IllegalArgumentException exception) {
      items = Map.of(); capacity = barCapacity; message = exception.getMessage();
    }
    frames.add(Wire.of("BUILDING", kind, capacity, size(items), message));
    for (var entry : items.entrySet()) {
      var item = game.world.items.get(entry.getKey());
      // Ids missing from world.items are skipped, so one unknown stack does not break the whole
      // state.
      if (item != null) frames.add(Wire.of("STORED", item.id(), item.name(), entry.getValue(), item.type(), false, item.avatar()));
    }
  }

  /** Clears the laboratory selection when the player changes rooms. */
  private void syncLocation(Game.Player player) {
    // The selection belongs to one room, so any move, even to another lab, empties it.
    if (player.labRoom != player.account.room) {
      player.lab.clear();
      player.labRoom = player.account.room;
    }
  }
}
