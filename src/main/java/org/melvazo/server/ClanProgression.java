/*
 * Derives a clan's level from its stored experience and turns that level into member, officer,
 * slot and bonus figures. It also enforces a seven-day join cooldown and a 24-hour rank cooldown
 * through timestamps in the shared Properties. Experience an account earns is first buffered in
 * the account's premium map by pending, then folded into the clan store by flush, which puts the
 * buffer back if saving fails.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class ClanProgression {
    static final long DAY = 86_400_000L;
    /**
     * Cumulative thresholds: XP[i] is the total needed to reach level i + 1, so XP[0] is never
     * compared and the highest level is 12.
     */
    static final long[] XP = {0, 30_000, 105_000, 210_000, 397_500, 742_500, 1_357_500, 2_452_500, 4_380_000, 7_755_000, 13_627_500, 23_797_500};
    static int level(Properties p, String clan) {
        BigInteger xp = ClanCommands.value(p, ClanCommands.prefix(clan) + "experience");
        // Walks the thresholds upward; e.g. 120,000 passes 30,000 and 105,000 but not 210,000,
        // giving level 3.
        int level = 1;
        while (level < XP.length && xp.compareTo(BigInteger.valueOf(XP[level])) >= 0) level++;
        return level;
    }
    static int membersLimit(Properties p, String clan) { return 20 + 5 * (level(p, clan) - 1); }
    /**
     * Grows by 5 every fourth level: levels 1-4 give 10, 5-8 give 15, 9-12 give 20.
     */
    static int officersLimit(Properties p, String clan) { return 10 + 5 * ((level(p, clan) - 1) / 4); }
    /**
     * Level 11 reaches 1,000; level 12 would give 1,050 and is clamped.
     */
    static int slots(Properties p, String clan) { return Math.min(1_000, 500 + 50 * (level(p, clan) - 1)); }
    /**
     * Traced values: levels 1 to 3 give 0, levels 4 to 6 give 10, levels 7 to 9 give 20, levels 10
     * to 12 give 30.
     */
    static int bonus(Properties p, String clan) { return (level(p, clan)) / 3 * 10 - (level(p, clan) % 3 == 0 ? 10 : 0); }
    /**
     * A missing timestamp reads as 0, so a cooldown that was never set is already over.
     */
    static long time(Properties p, String key) { return Long.parseLong(p.getProperty(key, "0")); }
    static String history(String clan) { return "clanHistory." + ClanCommands.key(clan) + "."; }
    static boolean canJoin(Properties p, String clan, long now) { return now >= time(p, history(clan) + "joinAfter"); }
    static void join(Properties p, String clan, String account, long now) {
        // The seven-day stamp is stored under history(clan) and written only after member returns,
        // so if member throws no cooldown is recorded.
        Game.require(canJoin(p, clan, now), "You may join a clan only once every seven days.");
        ClanCommands.member(p, clan, account, "Recruit");
        p.setProperty(history(clan) + "joinAfter", Long.toString(now + 7 * DAY));
    }
    /**
     * Validates without writing; changeRank applies the rank and resets the 24-hour stamp but
     * checks nothing itself. The Recruit test reads ClanCommands.rank for the value passed as
     * clan, while the member list and both limits use the value passed as account.
     */
    static void checkRank(Properties p, String clan, String account, String rank, long now) {
        Game.require(now >= time(p, history(clan) + "rankAfter"), "A clan rank can change only once every 24 hours.");
        if (!rank.equals("Recruit") && ClanCommands.rank(p, clan).equals("Recruit"))
            Game.require(ClanCommands.members(p, account).stream()
                    .filter(name -> !ClanCommands.rank(p, name).equals("Recruit"))
                    .count() < membersLimit(p, account), "The clan has reached its full-member limit for this level.");
        // Counts existing Advisors, so at level 1 with 10 already in place an eleventh is refused.
        if (rank.equals("Advisor"))
            Game.require(ClanCommands.members(p, account).stream().filter(name -> ClanCommands.rank(p, name).equals("Advisor")).count()
                    < officersLimit(p, account), "The clan has reached its officer limit for this level.");
    }
    static void changeRank(Properties p, String clan, String account, String rank, long now) {
        ClanCommands.member(p, clan, account, rank);
        // Records when a Leader rank was given, under the account-side prefix.
        if (rank.equals("Leader"))
            p.setProperty(ClanCommands.prefix(account) + "leaderChanged", "" + now);
        p.setProperty(history(clan) + "rankAfter", Long.toString(now + DAY));
    }
    static void award(Properties p, String clan, BigInteger amount) {
        // Empty names and zero or negative amounts are ignored; experience stays a decimal
        // BigInteger string, so it cannot overflow.
        if (!clan.isEmpty() && amount.signum() > 0)
            p.setProperty(ClanCommands.prefix(clan) + "experience",
                    ClanCommands.value(p, ClanCommands.prefix(clan) + "experience").add(amount).toString());
    }
    static void pending(Account account, String clan, long amount) {
        if (clan.isEmpty() || amount <= 0) return;
        // Uses the raw clan name; flush recovers it by stripping the 7-character clanXp. prefix.
        String key = "clanXp." + clan;
        account.premium.put(key, new BigInteger(account.premium.getOrDefault(key, "0")).add(BigInteger.valueOf(amount)).toString());
    }
    static void flush(Game game, Account account) throws IOException {
        // Keys are copied into a list first because the loop below removes them from the same map.
        List<String> keys = account.premium.keySet().stream().filter(key -> key.startsWith("clanXp.")).toList();
        if (keys.isEmpty()) return;
        Properties p = game.store.clans();
        Map<String, String> saved = new HashMap<>();
        for (String key : keys) {
            saved.put(key, account.premium.get(key));
            award(p, key.substring(7), new BigInteger(account.premium.remove(key)));
        }
        try {
            game.store.saveClans(p, account); game.diplomacy.refresh();
        } catch (IOException ex) { account.premium.putAll(saved); throw ex; }
    }
    static List<String> ranking(Properties p) {
        // A key such as clan.Wolves.name yields Wolves after dropping five characters from each
        // end; clans with equal experience fall back to alphabetical order.
        return p.stringPropertyNames().stream().filter(key -> key.startsWith("clan.") && key.endsWith(".name"))
                .map(key -> key.substring(5, key.length() - 5))
                .sorted(Comparator.comparing((String clan) -> ClanCommands.value(p, ClanCommands.prefix(clan) + "experience")).reversed().thenComparing(clan -> clan))
                .toList();
    }
}
