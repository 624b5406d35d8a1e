/*
 * Reads and applies the Ball and Chain penalty, which is stored on an account as an expiry time in
 * milliseconds. It also turns staff duration strings into ban expiry times and builds the status
 * frames shown for an account's timed effects.
 */
package org.melvazo.server;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.melvazo.net.Wire;

final class Penalties {
    static long until(Account account) {
        // A missing entry reads as 0, so an account without the penalty is never active.
        return Long.parseLong(account.premium.getOrDefault("penalty.ball.until", "0"));
    }

    static boolean active(Account account) {
        return until(account) > System.currentTimeMillis();
    }

    static int hp(Account account, int maximum) {
        // The long product avoids int overflow; e.g. maximum 250 gives 175, and maximum 1 gives 0,
        // raised to the floor of 1.
        return active(account)
                ? Math.max(1, Math.toIntExact(maximum * 70L / 100L))
                : maximum;
    }

    static int mp(Account account, int maximum) {
        return active(account)
                ? Math.max(1, Math.toIntExact(maximum * 60L / 100L))
                : maximum;
    }

    static long ban(String value) {
        String duration = value.toLowerCase(Locale.ROOT);
        if (Set.of("0", "permanent", "perm", "forever").contains(duration)) return Long.MAX_VALUE;
        // Named aliases map to minutes; any other text is parsed as a number, which must then be
        // exactly 1440, 10080 or 43200.
        int minutes = switch (duration) {
            case "24h", "1d" -> 1440;
            case "7d" -> 10080;
            case "30d" -> 43200;
            default -> StaffCommands.number(duration, 1, 43200);
        };
        Game.require(Set.of(1440, 10080, 43200).contains(minutes),
                "Ban duration: 1440 (24 hours), 10080 (7 days), 43200 (30 days), or permanent.");
        // Returns an absolute expiry time; permanent bans return Long.MAX_VALUE instead.
        return System.currentTimeMillis() + 60_000L * minutes;
    }

    static void state(Account account, List<Wire.Frame> actions) {
        FlowerGifts.state(account, actions);
        if (PremiumDevices.number(account, "greed.charges") > 0)
            actions.add(Wire.of("PRESENT", "Curse of Greed", "item-titan48-greed.png", Long.MAX_VALUE,
                    "Corpse protection: " + PremiumDevices.number(account, "greed.charges") + " charges"));
        long cup = PremiumDevices.number(account, "tournament.cup.until");
        if (cup > System.currentTimeMillis()) actions.add(Wire.of("PRESENT", "Tournament trophy", "item-titan41-465.png", cup, "+5% maximum HP and MP"));
        // Only unexpired buffs whose name is one of the quest reward effects are listed.
        for (var entry : account.buffs.entrySet()) if (entry.getValue().until() > System.currentTimeMillis() && QuestBenefits.EFFECTS.containsValue(entry.getKey()))
            actions.add(Wire.of("PRESENT", entry.getKey(), "item-titan41-469.png", entry.getValue().until(),
                    "Reward bonus: " + entry.getValue().power() + "%"));
        if (active(account)) actions.add(Wire.of("PRESENT", "Ball and Chain",
                "item-titan41-466.png", until(account), "Maximum HP -30%; maximum MP -40%. "
                        + account.premium.getOrDefault("penalty.ball.reason", "")));
    }
}
