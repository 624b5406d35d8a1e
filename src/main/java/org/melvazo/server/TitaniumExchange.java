/*
 * Converts purse gold into Titanium at a fixed 150,000 gold each, stored in the account's platinum
 * field, only at the exchange room or a room named "Clan Bank" and only outside combat.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.require;

import java.io.IOException;
import java.math.BigInteger;

import org.melvazo.server.Game.Player;

final class TitaniumExchange {
  static final int ROOM = 2003;
  static final int RATE = 150_000;

  static void buy(Game game, Player player, String requested) throws IOException {
    require(player.account.room == ROOM
            || game.world.rooms.get(player.account.room).name().equals("Clan Bank"),
        "Visit the Titanium Exchange at Crownfall Bank.");
    require(player.target.isEmpty(), "Finish combat before exchanging currency.");
    BigInteger amount = Amounts.positive(requested);
    // Three Titanium cost 450,000 gold.
    BigInteger cost = amount.multiply(BigInteger.valueOf(RATE));
    Account account = player.account;
    require(account.gold.compareTo(cost) >= 0,
        "Each Titanium costs 150,000 gold from your purse.");
    // Any open trade is closed before balances move.
    game.trading.cancel(game, player, "Trade cancelled: currency exchange.");
    BigInteger previousGold = account.gold;
    BigInteger previousTitanium = account.platinum;
    // Both balances change together and are restored if saving fails, so memory never keeps an
    // unsaved exchange; the event is sent only after a successful save.
    try {
      account.gold = previousGold.subtract(cost);
      account.platinum = previousTitanium.add(amount);
      game.store.save(account);
    } catch (IOException | RuntimeException failure) {
      account.gold = previousGold;
      account.platinum = previousTitanium;
      throw failure;
    }
    game.event(player, "Exchanged " + cost + " gold for " + amount + " Titanium.");
  }
}
