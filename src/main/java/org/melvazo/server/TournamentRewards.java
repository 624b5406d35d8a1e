/*
 * Sells personal, untradeable rewards for seasonal tournament points. Reward ids are the base item
 * id prefixed with tourney~; offers reads the priced list from tournament-rewards.tsv, and buy
 * checks place, combat, balance and inventory space before it records spent points in the
 * tournament state and grants the item. login picks one offer per login, which the heroes_luck
 * option buys at its own price.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.require;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.server.Game.Player;

final class TournamentRewards {
  static final String PREFIX = "tourney~";
  static final String LUCK = "heroes_luck";

  static boolean bound(String id) {
    return QuestPointRewards.bound(id) || PersonalArtifacts.of(id) != null
        || id.startsWith(PREFIX) || id.startsWith("quest_reward_") || id.startsWith("quest_token_");
  }

  static World.Item item(World world, Object raw) {
    if (!(raw instanceof String id) || !id.matches(PREFIX + "[a-z0-9_]+")) {
      return null;
    }
    World.Item source = world.items.get(id.substring(PREFIX.length()));
    if (source == null || !supported(source)) {
      return null;
    }
    // The copy has buy price 0 and sell price -1 and keeps the source's name, type, power and
    // avatar.
    return new World.Item(id, source.name(), source.type(), 0, -1, source.power(), source.avatar());
  }

  static boolean supported(World.Item item) {
    return item.id().equals("11624") || Set.of("EFFECT_POTION", "PLATINUM_POTION", "QUEST_REWARD")
        .contains(item.type());
  }

  static Map<String, Integer> offers(Game game) throws IOException {
    return offers(game.dataPath, game.world);
  }

  static Map<String, Integer> offers(Path root, World world) throws IOException {
    // LinkedHashMap keeps file order; a repeated item keeps its first position but takes the later
    // price.
    Map<String, Integer> result = new LinkedHashMap<>();
    if (!Files.exists(root.resolve("tournament-rewards.tsv"))) {
      return result;
    }
    for (String line : Files.readAllLines(root.resolve("tournament-rewards.tsv"))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] fields = line.split("\t");
      World.Item item = world.items.get(fields[0]);
      int price = Integer.parseInt(fields[1]);
      // One unknown, unsupported or non-positive-price entry fails the whole load instead of being
      // skipped.
      if (item == null || !supported(item) || price < 1)
        throw new IOException("Invalid tournament reward");
      result.put(PREFIX + fields[0], price);
    }
    return result;
  }

  static void login(Game game, Account account) {
    List<String> offers = new ArrayList<>(game.tournaments.rewards.keySet());
    if (offers.isEmpty()) {
      account.premium.remove("tournament.luck");
    } else {
      // The choice is stored in the account's premium map under tournament.luck; with no offers
      // the entry is removed.
      account.premium.put("tournament.luck", offers.get(game.random.nextInt(offers.size())));
    }
  }

  static int luckPrice(Game game) {
    return Math.max(1, game.testing.integer("tournament.heroes.luck.price", 3));
  }

  static long balance(Game game, Account account, long now) {
    String season = game.tournaments.season(now);
    // Season points minus points already spent this season, never below 0.
    return Math.max(0, game.tournaments.points(season, account.name)
        - Long.parseLong(game.tournaments.state.getProperty("spent." + season + "."
            + AutomaticTournaments.key(account.name), "0")));
  }

  static void buy(Game game, Player player, String item, long now) throws IOException {
    var rewards = game.tournaments.rewards;
    boolean lucky = item.equals(LUCK);
    // Luck resolves to the offer picked at login; with no pick the id is empty and fails the next
    // check.
    if (lucky) item = player.account.premium.getOrDefault("tournament.luck", "");
    require(rewards.containsKey(item), "Select a tournament reward.");
    require(game.world.rooms.get(player.account.room).id() == 12799,
        "Visit the Golden Potion / Heroes Alchemist in Crownfall (#12799) to redeem tournament points.");
    require(player.target.isEmpty(), "Finish combat first.");
    int price = lucky ? luckPrice(game) : rewards.get(item);
    require(balance(game, player.account, now) >= price,
        "Not enough tournament points.");
    // The tourney~11624 reward is granted as an id newly made by GenieLamp.create, not as the
    // reward id itself.
    String grant = item.equals(PREFIX + "11624") ? GenieLamp.create(30, true) : item;
    game.carrying.requireSpace(player.account, grant, 1);
    require(player.account.count(grant) < Account.stackLimit(grant), "Reward stack is full.");
    String key = "spent." + game.tournaments.season(now) + "."
        + AutomaticTournaments.key(player.account.name);
    // All checks come before the spent total changes; addExact throws on overflow before the state
    // is written, and the points and the item are saved together.
    long spent = Long.parseLong(game.tournaments.state.getProperty(key, "0"));
    game.tournaments.state.setProperty(key, Long.toString(Math.addExact(spent, price)));
    player.account.add(grant, 1);
    game.store.saveTournaments(game.tournaments.state, player.account);
    game.event(player, "Received personal " + game.world.items.get(item).name()
        + ". This reward cannot be traded, sold or dropped.");
  }
}
