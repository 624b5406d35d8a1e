/*
 * Decides when the autumn seasonal items are active and handles the Joy elixir, whose buff raises
 * maximum health and mana through boost.
 */
package org.melvazo.server;

import java.time.LocalDate;

/** Seasonal windows and effects of legacy quest items. */
final class LegacyQuestItems {
  static boolean autumn(Game g) {
    // A testing value of 0 forces the season off and 2 forces it on; any other value uses the
    // calendar, 23 October through 7 November in the tournament zone.
    int override = g.testing.integer("events.autumn.enabled", 1);
    if (override == 0) return false;
    if (override == 2) return true;
    LocalDate today = LocalDate.now(AutomaticTournaments.ZONE);
    return today.getMonthValue() == 10 && today.getDayOfMonth() >= 23
        || today.getMonthValue() == 11 && today.getDayOfMonth() <= 7;
  }

  static boolean seasonal(String item) {
    return item.equals("legacy_witch_ball") || item.equals("legacy_pumpkin");
  }

  static boolean use(Game g, Game.Player p, String item) {
    if (!item.equals("legacy_joy")) return false;
    Account a = p.account;
    Game.require(a.count(item) > 0, "You do not carry that elixir.");
    Game.require(Magic.effect(a, "Joy", System.currentTimeMillis()) == 0, "Joy is already active.");
    // The duration is at least 1 second, and the bonus is clamped to 0–100 percent.
    int duration = Math.max(1, g.testing.integer("elixir.joy.seconds", 600));
    int bonus = Math.min(100, Math.max(0, g.testing.integer("elixir.joy.percent", 20)));
    a.add(item, -1);
    a.buffs.put("Joy", new Account.Buff(1, System.currentTimeMillis() + duration * 1000L, bonus));
    g.event(p, "Joy increases maximum health and mana for "
        + WorldHunts.remaining(duration * 1000L) + ".");
    return true;
  }

  static int boost(Account a, int maximum) {
    // Long arithmetic avoids overflow; a maximum of 500 with a Joy power of 20 gives 500*120/100 =
    // 600.
    return Magic.bounded((long) maximum * (100 + QuestBenefits.power(a, "Joy")) / 100L);
  }
}
