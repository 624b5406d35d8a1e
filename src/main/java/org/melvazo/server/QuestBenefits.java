/*
 * Grants timed effects when quest reward items are used, and shifts paused timers across offline
 * periods. offline stores a timestamp in the account's premium map. login later reads that
 * timestamp, pushes each pausable timer that was still running then forward by the time away, and
 * saves the new clock. use turns a carried reward into a buff whose strength and length come from
 * defaults or testing overrides. power, quantity, absorb and boost read those buffs while they are
 * unexpired by wall-clock time, and surviving computes which buffs are kept and with how much
 * time, without changing the account's own map.
 */
package org.melvazo.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class QuestBenefits {
    /**
     * Effects named here keep running while the account is offline; every other name pauses.
     */
    static final Set<String> REAL_TIME = Set.of("Criminal", "Tranquilization", "Ball and Chain", "Gloom",
            "License to Kill");
    static boolean pauses(String effect){ return !REAL_TIME.contains(effect); }
    static void login(Account account, long buffClock) {
        // The offline marker wins, then the last saved clock, then the older reward marker, which
        // is cleared whenever a newer one is found. With none, nothing is shifted and the clock
        // fields stay as they were.
        String pausedAt = account.premium.remove("effects.offline.at");
        if (pausedAt == null) pausedAt = account.premium.get("effects.saved.at");
        if (pausedAt == null){
            pausedAt = account.premium.remove("reward.offline.at");
        } else {
            account.premium.remove("reward.offline.at");
        }
        if (pausedAt == null) return;
        long stopped = Long.parseLong(pausedAt);
        // Timers that were still running when the account went offline are pushed back by the time spent away.
        long extra = Math.max(0, buffClock - stopped);
        // Permanent buffs (until == Long.MAX_VALUE) and buffs already expired at the stop time are
        // left alone. Example: stopped 1000 and buffClock 5000 turn a deadline of 3000 into 7000.
        // Math.addExact throws ArithmeticException instead of wrapping.
        account.buffs.replaceAll((name, buff) -> pauses(name) && buff.until() != Long.MAX_VALUE && buff.until() > stopped
                ? new Account.Buff(buff.level(), Math.addExact(buff.until(), extra), buff.power()) : buff);
        // The prefix "lottery.lock." is 13 characters, so substring(13) is the effect name checked
        // against REAL_TIME.
        account.premium.replaceAll((key, value) -> key.startsWith("lottery.lock.") && pauses(key.substring(13))
                && Long.parseLong(value) > stopped ? Long.toString(Math.addExact(Long.parseLong(value), extra)) : value);
        // These keys hold millisecond deadlines as decimal text, and only those after the stop
        // time are shifted, as with the buffs.
        account.premium.replaceAll((key, value)->(key.equals("flower.until")||key.startsWith("sphere.gift.")||(key.startsWith("genetics.")&&key.endsWith(".until"))) && Long.parseLong(value) > stopped
                ? Long.toString(Math.addExact(Long.parseLong(value), extra)) : value);
        if (account.doppelUntil > stopped) account.doppelUntil += extra;
        if (account.layeredUntil > stopped) account.layeredUntil += extra;
        // Each familiar's feeding deadline follows the same after-the-stop-time rule.
        for (var pet : account.familiars.values()) if (pet.fedUntil > stopped) pet.fedUntil += extra;
        account.buffClock = buffClock;
        account.buffsPaused = false;
        // Saving the new clock gives the next login a base time when no offline marker was
        // written.
        account.premium.put("effects.saved.at", Long.toString(buffClock));
    }

    static boolean offline(Account account, long clock) {
        account.premium.put("effects.offline.at", Long.toString(clock));
        // Always returns true.
        return true;
    }


    /**
     * Maps reward base ids to buff names. Both damage rewards share one buff, so only one of them
     * can be active at a time.
     */
    static final Map<String, String> EFFECTS = Map.ofEntries(
            Map.entry("quest_reward_gold", "Divine Reward"),
            Map.entry("quest_reward_accuracy", "Unexcelled Accuracy"),
            Map.entry("quest_reward_absorb", "Divine Absorb"),
            Map.entry("quest_reward_reflect", "Divine Reflect"),
            Map.entry("quest_reward_damage2", "Damage Reward"),
            Map.entry("quest_reward_damage3", "Damage Reward"),
            Map.entry("quest_reward_xp", "Experience Reward"),
            Map.entry("quest_reward_horn", "Horn of Plenty"),
            Map.entry("quest_reward_intervention", "Divine Intervention"),
            Map.entry("quest_reward_regeneration", "Divine Regeneration"),
            Map.entry("quest_reward_empathy", "Divine Empathy"),
            Map.entry("quest_reward_encouragement", "Divine Encouragement"),
            Map.entry("quest_reward_insurance", "Insurance Contract"),
            Map.entry("quest_reward_steps", "Light Steps"),
            Map.entry("quest_reward_paladin", "Paladins Aura"),
            Map.entry("quest_reward_generosity", "Divine Generosity")
    );
    /**
     * Compares against System.currentTimeMillis, not the paused buff clock. An absent or expired
     * buff reads as 0.
     */
    static int power(Account account, String effect) { var buff = account.buffs.get(effect); return buff != null && buff.until() > System.currentTimeMillis() ? buff.power() : 0; }
    static boolean use(Game game, Game.Player player, String id) {
        String reward = QuestPointRewards.base(id);
        // Ids whose base is not a quest reward effect return false without touching the account.
        if (!EFFECTS.containsKey(reward) && !reward.equals("quest_reward_horn")) return false;
        var account = player.account;
        Game.require(account.count(id) > 0, "You do not carry that reward.");
        String effect = EFFECTS.get(reward);
        // Using a reward again while its effect is active is refused, and this also covers the
        // other damage reward.
        Game.require(power(account, effect) == 0, "That reward effect is already active.");
        int defaultPercent = switch (reward) { case "quest_reward_damage2", "quest_reward_xp" -> 100;
                case "quest_reward_gold", "quest_reward_horn", "quest_reward_generosity" -> 200;
                case "quest_reward_damage3" -> 200;
                case "quest_reward_absorb", "quest_reward_reflect" -> 50;
                // Testing overrides may replace the default, but the result must stay within 0 to
                // 1000 percent.
                default -> 100; }; int percent = game.testing.integer(reward + ".percent", defaultPercent);
        Game.require(percent >= 0 && percent <= 1000, "Invalid reward strength.");
        var quartersOfHour = Set.of("Light Steps", "Paladins Aura");
        // Light Steps and Paladins Aura get 15 minutes and ignore the global override, but the
        // per-reward override on the next line still applies.
        int defaultSeconds = quartersOfHour.contains(effect)?60*15:game.testing.integer("quest.reward.duration.seconds", 3600);
        int seconds = game.testing.integer("quest.reward." + reward + ".duration.seconds", defaultSeconds);
        Game.require(seconds > 0 && seconds <= 86400, "Invalid reward duration.");
        // The item is taken only after every check passes.
        account.add(id, -1);
        account.buffs.put(effect, new Account.Buff(1, System.currentTimeMillis() + seconds * 1000L, percent));
        game.event(player, effect + " is active.");
        return true;
    }
    static Map<String, Account.Buff> surviving(Account account, long now) {
        Map<String, Account.Buff> next = new HashMap<>();
        for (String name : new HashSet<>(account.buffs.keySet())) { Account.Buff buff = account.buffs.get(name);
            if (buff == null) continue;
            // Because && binds tighter than ||, a protected buff is kept even if it is Light Steps
            // or Paladins Aura.
            boolean kept = TitanLottery.protectedBuff(account, name, now)
                    || EFFECTS.containsValue(name) && !Set.of("Light Steps", "Paladins Aura").contains(name);
            if (!kept) continue;
            long until = buff.until(); boolean permanence = TitanLottery.active(account, "Permanence");
            // Without Permanence, these seven lose a flat hour, so a Divine Reward with 45 minutes
            // left drops out. The other two lose a fifth of their remaining time, capped at an
            // hour: 2 hours left loses 24 minutes.
            if (!permanence && Set.of("Divine Absorb", "Divine Reflect", "Divine Reward", "Experience Reward",
                    "Divine Empathy", "Divine Encouragement", "Divine Regeneration").contains(name)) until -= 3_600_000L;
            else if (!permanence && Set.of("Divine Intervention", "Insurance Contract").contains(name)) until -= Math.min(3_600_000L, Math.max(0, until - now) / 5L); if (until > now) next.put(name, new Account.Buff(buff.level(), until, buff.power())); } return next; }
    /**
     * Triples the amount while Horn of Plenty is active; multiplyExact throws on overflow.
     */
    static int quantity(Account account, int amount) { return power(account, "Horn of Plenty") > 0 ? Math.multiplyExact(amount, 3) : amount; }
    /**
     * Power is capped at 100 percent, so with power 50, damage 80 becomes 40 before Magic.bounded.
     */
    static int absorb(Account account, int damage) { return Magic.bounded(damage * (1.0 - Math.min(100, power(account, "Divine Absorb")) / 100.0)); }
    /**
     * A power of 200 triples the base, so 30 becomes 90 before Magic.bounded.
     */
    static int boost(Account account, String effect, int base) { return Magic.bounded(base * (1.0 + power(account, effect) / 100.0)); }
}
