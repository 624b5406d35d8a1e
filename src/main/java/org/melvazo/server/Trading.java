/*
 * Runs two-player trades over the wire protocol. A Trade pairs two players, each with an Offer of
 * up to three item stacks plus gold and platinum, and active maps both players to the same Trade.
 * Every change bumps the revision and clears both acceptances; an acceptance must quote the
 * current revision, and once both sides accept, commit works out both new inventories and balances
 * on copies, applies them together and saves both accounts. refresh cancels trades whose players
 * split up, disconnect or enter combat, and resets trades whose accounts changed outside the
 * trade.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.count;
import static org.melvazo.server.Game.require;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;
import org.melvazo.net.Wire.Frame;
import org.melvazo.server.Game.Player;

final class Trading {
  static final class Offer {
    final Map<String, Integer> items = new LinkedHashMap<>();
    BigInteger gold = BigInteger.ZERO;
    BigInteger platinum = BigInteger.ZERO;
    boolean accepted;
  }

  static final class Trade {
    final String id = UUID.randomUUID().toString();
    final Player first, second;
    /**
     * a belongs to first and b to second; own() picks by reference identity.
     */
    final Offer a = new Offer(), b = new Offer();
    /**
     * Clients quote this number when accepting, so they cannot accept an offer they have not seen.
     */
    long revision = 1;
    /**
     * Fingerprints let refresh detect account changes made outside the trade.
     */
    String firstState, secondState;

    Trade(Player first, Player second) {
      this.first = first;
      this.second = second;
      remember();
    }

    void remember() {
      firstState = fingerprint(first.account);
      secondState = fingerprint(second.account);
    }

    Offer own(Player player) {
      return player == first ? a : b;
    }

    Player other(Player player) {
      return player == first ? second : first;
    }

    void changed() {
      revision++;
      a.accepted = false;
      b.accepted = false;
      remember();
    }
  }

  final Map<Player, Trade> active = new HashMap<>();

  private static String fingerprint(Account account) {
    // Copying the inventory into a TreeMap makes the string independent of map iteration order.
    return account.gold + ":" + account.platinum + ":" + account.worn() + ":"
        + new TreeMap<>(account.inventory);
  }

  /**
   * Accepts 0 and up; text that is not a number, or is outside int range, becomes a user-facing
   * IllegalArgumentException.
   */
  static int amount(String value) {
    try {
      int amount = Integer.parseInt(value);
      require(amount >= 0, "Amount cannot be negative.");
      return amount;
    } catch (NumberFormatException malformed) {
      throw new IllegalArgumentException("Enter a whole amount within the supported range.");
    }
  }

  void cancel(Game game, Player player, String reason) {
    // Does nothing when the player is not trading; otherwise it removes both map entries and tells
    // only the connected participants.
    Trade trade = active.remove(player);
    if (trade == null) {
      return;
    }
    active.remove(trade.other(player));
    for (Player participant : List.of(trade.first, trade.second)) {
      if (participant.connected) {
        participant.peer.send(List.of(Wire.of("TRADE_CLOSED", trade.id, reason)));
      }
    }
  }

  void refresh(Game game) {
    // Copying into a set lists the trade held under both players once and avoids changing active
    // while iterating, since cancel removes entries.
    for (Trade trade : new HashSet<>(active.values())) {
      if (!trade.first.connected || !trade.second.connected
          || trade.first.account.room != trade.second.account.room
          || !trade.first.target.isEmpty()
          || !trade.second.target.isEmpty()) {
        cancel(game, trade.first, "Trade cancelled: a player left or entered combat.");
        continue;
      }
      if (!trade.firstState.equals(fingerprint(trade.first.account))
          || !trade.secondState.equals(fingerprint(trade.second.account))) {
        trade.changed();
        publish(game, trade);
      }
    }
  }

  boolean execute(Game game, Player player, Frame frame) throws IOException {
    if (!Set.of("TRADE_OPEN", "TRADE_ITEM", "TRADE_MONEY", "TRADE_ACCEPT", "TRADE_CANCEL")
        .contains(frame.op())) {
      // Returning false lets the caller route frames that are not trade commands elsewhere.
      return false;
    }
    // Refreshing first means the command acts on a trade that is still valid and up to date.
    refresh(game);
    if (frame.op().equals("TRADE_OPEN")) {
      count(frame, 1);
      Player other = StaffCommands.player(game, frame.at(0));
      require(other != player, "Choose another player.");
      require(!other.invisible, "That player is unavailable.");
      require(player.account.room == other.account.room,
          "Both players must be in the same location.");
      require(player.target.isEmpty() && other.target.isEmpty(),
          "Finish combat before trading.");
      require(!active.containsKey(player) && !active.containsKey(other),
          "A player already has a trade open.");
      Trade trade = new Trade(player, other);
      active.put(player, trade);
      active.put(other, trade);
      player.route.clear();
      other.route.clear();
      publish(game, trade);
      return true;
    }
    Trade trade = active.get(player);
    require(trade != null, "No trade is open.");
    // The first field must be the current trade id, so frames meant for an earlier trade are
    // refused.
    require(!frame.fields().isEmpty() && trade.id.equals(frame.at(0)), "This trade has ended.");
    Offer own = trade.own(player);
    switch (frame.op()) {
      case "TRADE_CANCEL" -> {
        count(frame, 1);
        cancel(game, player, "Trade cancelled.");
        return true;
      }
      case "TRADE_ITEM" -> {
        count(frame, 3);
        String id = frame.at(1);
        int amount = amount(frame.at(2));
        require(game.world.items.containsKey(id), "Unknown item.");
        require(!TournamentRewards.bound(id), "Personal tournament rewards cannot be traded.");
        require(amount <= 999, "Maximum stack is 999.");
        // Only unequipped copies count: with 5 held and 2 equipped, at most 3 can be offered.
        require(amount <= player.account.count(id) - player.account.equippedCount(id),
            "Not enough unequipped items.");
        // Amount 0 removes a slot; a new item needs one of the three slots free, while changing an
        // item already offered always fits.
        require(amount == 0 || own.items.containsKey(id) || own.items.size() < 3,
            "The trade has three item slots.");
        if (amount == 0) {
          own.items.remove(id);
        } else {
          own.items.put(id, amount);
        }
        trade.changed();
      }
      case "TRADE_MONEY" -> {
        count(frame, 3);
        // Sets absolute amounts rather than adding to the previous offer.
        BigInteger gold = Amounts.parse(frame.at(1));
        BigInteger titanium = Amounts.parse(frame.at(2));
        require(Amounts.has(player.account.gold, gold) && Amounts.has(player.account.platinum, titanium),
            "Insufficient currency.");
        own.gold = gold;
        own.platinum = titanium;
        trade.changed();
      }
      case "TRADE_ACCEPT" -> {
        require(frame.fields().size() == 2 || frame.fields().size() == 4, "Invalid trade acceptance.");
        require(Long.toString(trade.revision).equals(frame.at(1)),
            "The offer changed. Review it before accepting.");
        // The four-field form lets the acceptor set their own currency in the same frame; a real
        // change bumps the revision and clears the other side's acceptance, but this player's
        // acceptance is still set below.
        if (frame.fields().size() == 4) {
          BigInteger gold = Amounts.parse(frame.at(2));
          BigInteger titanium = Amounts.parse(frame.at(3));
          require(Amounts.has(player.account.gold, gold) && Amounts.has(player.account.platinum, titanium),
              "Insufficient currency.");
          if (!own.gold.equals(gold) || !own.platinum.equals(titanium)) {
            own.gold = gold;
            own.platinum = titanium;
            trade.changed();
          }
        }
        // Both offers are checked again against current holdings before any acceptance counts.
        validate(trade.first.account, trade.a);
        validate(trade.second.account, trade.b);
        own.accepted = true;
        if (trade.a.accepted && trade.b.accepted) {
          commit(game, trade);
          return true;
        }
      }
      default -> {}
    }
    publish(game, trade);
    return true;
  }

  private static void validate(Account account, Offer offer) {
    require(Amounts.has(account.gold, offer.gold)
            && Amounts.has(account.platinum, offer.platinum),
        "An offered currency balance is no longer available.");
    for (var entry : offer.items.entrySet()) {
      require(account.count(entry.getKey()) - account.equippedCount(entry.getKey())
              >= entry.getValue(),
          "An offered item is no longer available or is equipped.");
    }
  }

  private static Map<String, Integer> result(Account account, Offer removed, Offer added) {
    TreeMap<String, Integer> inventory = new TreeMap<>(account.inventory);
    // Stacks that reach zero are dropped; holding 4 and offering 4 removes the entry.
    removed.items.forEach((id, amount) -> {
      int next = inventory.getOrDefault(id, 0) - amount;
      if (next == 0) {
        inventory.remove(id);
      } else {
        inventory.put(id, next);
      }
    });
    added.items.forEach((id, amount) -> {
      // Adding as long keeps the stack-limit check correct even when the sum passes int range.
      long next = inventory.getOrDefault(id, 0) + (long) amount;
      require(next <= Account.stackLimit(id), "Receiving inventory would exceed the stack limit.");
      inventory.put(id, (int) next);
    });
    return inventory;
  }

  private static BigInteger balance(BigInteger current, BigInteger removed, BigInteger added) {
    // With 100 held, 30 given and 50 received, the result is 120.
    require(Amounts.has(current, removed), "Insufficient currency.");
    return current.subtract(removed).add(added);
  }

  private void commit(Game game, Trade trade) throws IOException {
    Account first = trade.first.account;
    Account second = trade.second.account;
    boolean health = Engagement.exchanging(trade.a.items, trade.b.items);
    Map<String, Integer> firstInventory;
    Map<String, Integer> secondInventory;
    java.math.BigInteger firstGold;
    java.math.BigInteger secondGold;
    java.math.BigInteger firstPlatinum;
    java.math.BigInteger secondPlatinum;
    // Up to here only copies are built; a rejection thrown as IllegalArgumentException leaves both
    // accounts untouched, resets acceptances, republishes and rethrows.
    try {
      // The Engagement checks and inventory consumption run only when Engagement.exchanging
      // returns true for these item offers.
      if (health) {
        Engagement.validate(first, second);
      }
      firstInventory = result(first, trade.a, trade.b);
      secondInventory = result(second, trade.b, trade.a);
      firstGold = balance(first.gold, trade.a.gold, trade.b.gold);
      secondGold = balance(second.gold, trade.b.gold, trade.a.gold);
      firstPlatinum = balance(first.platinum, trade.a.platinum, trade.b.platinum);
      secondPlatinum = balance(second.platinum, trade.b.platinum, trade.a.platinum);
      if (health) {
        Engagement.consume(firstInventory);
        Engagement.consume(secondInventory);
      }
      game.carrying.requireInventory(first, firstInventory);
      game.carrying.requireInventory(second, secondInventory);
    } catch (IllegalArgumentException rejected) {
      trade.changed();
      publish(game, trade);
      throw rejected;
    }

    // Changes are applied only after both sides' results are computed, so neither account is left
    // half-updated in memory.
    first.inventory.clear();
    first.inventory.putAll(firstInventory);
    second.inventory.clear();
    second.inventory.putAll(secondInventory);
    first.gold = firstGold;
    second.gold = secondGold;
    first.platinum = firstPlatinum;
    second.platinum = secondPlatinum;
    if (health) {
      Engagement.pair(first, second);
    }
    try {
      game.store.saveAccounts(first, second);
    } catch (IOException unavailable) {
      cancel(game, trade.first, "Storage failure. Reconnect after the server has recovered.");
      for (Player participant : List.of(trade.first, trade.second)) {
        participant.connected = false;
        game.players.remove(participant.peer);
        participant.peer.close();
      }
      throw unavailable;
    }
    cancel(game, trade.first, "Trade completed.");
  }

  private static void publish(Game game, Trade trade) {
    for (Player player : List.of(trade.first, trade.second)) {
      Offer own = trade.own(player);
      Offer other = trade.own(trade.other(player));
      List<Frame> frames = new ArrayList<>();
      // Each player sees their own amounts first, then the counterpart's, then both acceptance
      // flags in the same order.
      frames.add(Wire.of("TRADE_STATE", trade.id, trade.revision, trade.other(player).account.name,
          own.gold, own.platinum, other.gold, other.platinum, own.accepted, other.accepted));
      for (var entry : own.items.entrySet()) {
        frames.add(item(game, "OWN", entry.getKey(), entry.getValue()));
      }
      for (var entry : other.items.entrySet()) {
        frames.add(item(game, "OTHER", entry.getKey(), entry.getValue()));
      }
      // TRADE_END repeats the revision and closes the batch, which goes out in a single send.
      frames.add(Wire.of("TRADE_END", trade.id, trade.revision));
      player.peer.send(frames);
    }
  }

  private static Frame item(Game game, String side, String id, int amount) {
    World.Item item = game.world.items.get(id);
    return Wire.of("TRADE_SLOT", side, id, item.name(), amount, item.avatar());
  }
}
