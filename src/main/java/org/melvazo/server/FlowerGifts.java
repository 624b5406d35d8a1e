/*
 * Sells a single timed stat boost per account for Titanium and applies it when stat amounts are
 * computed. The price, percent (capped at 100) and duration (1 to 365 days) come from game.testing
 * settings. quote sends these three values to the client, and buy only charges if the client sends
 * them back unchanged. A purchase stores the stat, expiry and percent in account.premium, and
 * boost and state read those stored values, so changing a setting does not alter a boost that is
 * already running.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.melvazo.net.Wire;

/** Timed character stat boosts bought with Titanium, one at a time. */
final class FlowerGifts {
    static int price(Game game) {
        return game.testing.integer("flower.price.platinum", 25);
    }

    static int percent(Game game) {
        return Math.min(100, game.testing.integer("flower.bonus.percent", 5));
    }

    static int days(Game game) {
        // Clamps the configured duration, so a setting of 0 becomes 1 and 400 becomes 365.
        return Math.max(1, Math.min(365, game.testing.integer("flower.duration.days", 5)));
    }

    static boolean active(Account account) {
        // The stored expiry is an epoch-millisecond timestamp compared against the current clock.
        return PremiumDevices.number(account, "flower.until") > System.currentTimeMillis();
    }

    static int boost(Account account, int amount) {
        return boost(account, amount, "both");
    }

    static int boost(Account account, int amount, String stat) {
        String selected = account.premium.getOrDefault("flower.stat", "both");
        // A selection of "both" matches the hp and mp stats, while a specific stat matches only
        // itself; the two-argument overload passes "both", which matches only a "both" selection.
        boolean applies = active(account)
                && (selected.equals(stat)
                || (selected.equals("both") && (stat.equals("hp") || stat.equals("mp"))));
        // Uses the percent stored at purchase, not the current setting; for example, 200 hp with a
        // 5 percent boost gives 200 × 1.05 = 210 before Magic.bounded.
        return applies ? Magic.bounded(
                amount * (1D + PremiumDevices.number(account, "flower.percent") / 100D)) : amount;
    }

    static void quote(Game game, Game.Player player) {
        player.peer.send(List.of(Wire.of("FLOWER_QUOTE", price(game), percent(game), days(game))));
    }

    static void buy(Game game, Game.Player player, Wire.Frame frame) throws IOException {
        // Expects four fields in order: price, percent, days and stat.
        Game.require(frame.fields().size() == 4, "Choose a flower stat.");
        String selected = frame.at(3);
        Game.require(Set.of("hp", "mp", "strength", "constitution", "dexterity", "intelligence")
                .contains(selected), "Choose a valid flower stat.");
        // Compares decimal strings against the current settings, so a client holding a stale quote
        // is rejected before any charge.
        Game.require(frame.at(0).equals(price(game) + "") && frame.at(1).equals(percent(game) + "")
                && frame.at(2).equals(days(game) + ""), "Flower offer changed; request a new price.");
        Account account = player.account;
        Game.require(!active(account), "Only one flower boost may be active at a time.");
        int cost = price(game);
        Game.require(Amounts.has(account.platinum, cost), "Not enough Titanium.");
        account.premium.put("flower.stat", selected);
        account.platinum = account.platinum.subtract(Amounts.n(cost));
        // Converts days to milliseconds in long arithmetic; 5 days gives 432,000,000 ms.
        account.premium.put("flower.until", (System.currentTimeMillis() + days(game) * 86_400_000L) + "");
        account.premium.put("flower.percent", percent(game) + "");
        // Saves only after the stat, charge, expiry and percent have all been written.
        game.store.save(account);
        game.event(player, "Flower gift activated: +" + percent(game) + "% "
                + selected + " for " + days(game) + " days.");
    }

    static void state(Account account, List<Wire.Frame> frames) {
        // Adds no frame while the boost is inactive.
        if (active(account)) {
            frames.add(Wire.of("PRESENT", "Flower gift", "item-titan41-464.png",
                    PremiumDevices.number(account, "flower.until"),
                    "+" + PremiumDevices.number(account, "flower.percent")
                            + "% " + account.premium.getOrDefault("flower.stat", "HP and MP")
                            + ". One flower boost per character."));
        }
    }
}
