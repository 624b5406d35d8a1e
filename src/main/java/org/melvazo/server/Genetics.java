/*
 * Tracks gene levels and expiry times per account as strings under the "genetics." prefix in
 * account.premium, and turns them into stat multipliers, ratings and timings. A potion moves one
 * gene up or down by one level and restarts its timer. A paid subscription makes every gene level
 * 20 and freezes each gene's remaining ordinary time. use, subscribe, state and info call
 * normalize first, so an ended subscription turns frozen time back into expiries and expired genes
 * are removed before values are read. A gene that is absent or expired reads as 10.
 */
package org.melvazo.server;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.melvazo.net.Wire;

/**
 * Gene potions and the genetics subscription. Subscription pauses ordinary genes
 * and grants every available gene at value 20.
 */
final class Genetics {
    static final List<String> GENES = List.of(
            "Strength","Grace","Body","Wisdom","Race","Soaking","Reflection","Suppression");

    static long number(Account account, String key) {
        // A missing or unparseable field reads as 0, which every expiry check treats as already
        // past.
        try { return Long.parseLong(account.premium.getOrDefault("genetics." + key, "0")); }
        catch (NumberFormatException ignored) { return 0; }
    }

    static void put(Account account, String key, long value) {
        account.premium.put("genetics." + key, Long.toString(value));
    }

    static boolean subscribed(Account account, long now) {
        return number(account, "subscription") > now;
    }

    static void normalize(Account account, long now) {
        long subscription = number(account, "subscription");
        // subscription > 0 separates "never subscribed" from "subscription ended".
        if (subscription > 0 && subscription <= now) {
            // When a subscription expires it does not permanently stop regular genes:
            // elapsed subscription time advances their deadline, but only their remaining time resumes.
            for (String gene : GENES) {
                long frozen = number(account, gene + ".frozen");
                // Example: a subscription that ended at T with 600,000 ms frozen gives the gene a
                // new expiry of T + 600,000; if that is already past, the block below removes the
                // gene.
                if (frozen > 0) put(account, gene + ".until", subscription + frozen);
                account.premium.remove("genetics." + gene + ".frozen");
            }
            account.premium.remove("genetics.subscription");
        }
        if (!subscribed(account, now)) {
            // This cleanup is skipped while subscribed, so paused genes keep their fields until
            // the subscription ends.
            for (String gene : GENES) if (number(account, gene + ".until") <= now) {
                account.premium.remove("genetics." + gene + ".value");
                account.premium.remove("genetics." + gene + ".until");
            }
        }
    }

    static int value(Account account, String gene, long now) {
        if (subscribed(account, now)) return 20;
        long until = number(account, gene + ".until"), subscription = number(account, "subscription");
        // Repeats normalize's frozen-time conversion for callers that read values without
        // normalizing first.
        if (subscription > 0 && subscription <= now && number(account, gene + ".frozen") > 0) {
            until = subscription + number(account, gene + ".frozen");
        }
        // A live gene is clamped to the range 1 to 20; an expired or absent gene returns the
        // neutral 10.
        return until > now ? (int) Math.max(1, Math.min(20, number(account, gene + ".value"))) : 10;
    }

    static double factor(Account account, String stat, long now) {
        String gene = switch (stat) {
            case "strength" -> "Strength";
            case "dexterity" -> "Grace";
            case "constitution" -> "Body";
            case "intelligence" -> "Wisdom";
            default -> "";
        };
        // Level divided by 10 gives the multiplier: 20 gives 2.0, 10 gives 1.0, 1 gives 0.1; stats
        // with no mapped gene stay at 1.
        return gene.isEmpty() ? 1 : value(account, gene, now) / 10D;
    }

    static int rating(Account account, String gene, int base, long now) {
        // Only a base of 10 or more is shifted: a base of 12 with gene 15 gives 17, while a base
        // of 8 stays 8; the result never drops below 0.
        return Math.max(0, base + (base >= 10 ? value(account, gene, now) - 10 : 0));
    }

    static int racialSeconds(Account account, int base, long now) {
        // Example: a base of 30 with Race 15 gives 35 seconds; the result is at least 1.
        return Math.max(1, base - 10 + value(account, "Race", now));
    }

    static void clear(Account account) {
        for (String gene : GENES) for (String field : List.of("value", "until", "frozen")) {
            account.premium.remove("genetics." + gene + "." + field);
        }
    }

    static boolean use(Game game, Game.Player player, String item, long now) {
        // Returns false for other items so another handler can take them.
        if (!item.startsWith("gene_") && !item.equals("renewal_soup")) return false;
        Game.require(!game.rules.cutoff().isBefore(LocalDate.of(2012, 8, 14)),
                "Genetics is not available at this server's historical cutoff.");
        Account account = player.account;
        Game.require(account.count(item) > 0, "You do not carry that item.");
        // Normalizing first means an ended subscription no longer blocks the checks below.
        normalize(account, now);
        if (item.equals("renewal_soup")) {
            Game.require(!subscribed(account, now), "Genetics subscription remains active; soup cannot cancel it.");
            clear(account); account.add(item, -1);
            game.event(player, "Renewal Soup removes your genetic modifications."); return true;
        }
        String gene = GENES.stream().filter(g -> item.equals("gene_" + g.toLowerCase(Locale.ROOT)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown genetic potion."));
        Game.require(!subscribed(account, now), "Your genetics subscription already supplies level 20 genes.");
        // Rolls +1 with the configured percent chance (default 50) and -1 otherwise; an expired
        // gene starts from 10 and becomes 9 or 11, and level 20 plus 1 stays at 20.
        int delta = game.random.nextDouble() * 100 < game.testing.number("genetics.improve.percent", 50.0) ? 1 : -1;
        int level = Math.max(1, Math.min(20, value(account, gene, now) + delta));
        put(account, gene + ".value", level);
        // Replaces the expiry instead of adding to it.
        put(account, gene + ".until", now + 1000L * game.testing.integer("genetics.duration.seconds", 3600));
        account.add(item, -1);
        game.event(player, "Gene of " + gene + ": " + level + " / 20. Duration refreshed."); return true;
    }

    static void subscribe(Game game, Game.Player player, int days, long now) {
        Game.require(!game.rules.cutoff().isBefore(LocalDate.of(2012, 11, 27)),
                "This genetics subscription is not available at this historical cutoff.");
        // Any other day count throws before Titanium or gene state is touched.
        int cost = switch (days) { case 14 -> 20; case 30 -> 35; case 90 -> 85;
            default -> throw new IllegalArgumentException("Choose 14, 30 or 90 days."); };
        Account account = player.account;
        Game.require(Amounts.has(account.platinum, cost), "Not enough Titanium.");
        normalize(account, now);
        // Remaining time is frozen only when a subscription starts; extending an active
        // subscription keeps the frozen values already stored.
        if (!subscribed(account, now)) {
            for (String gene : GENES) {
                long remaining = number(account, gene + ".until") - now;
                if (remaining > 0) put(account, gene + ".frozen", remaining);
            }
        }
        // Extends from the later of now or the current expiry, so renewals stack; 30 days adds
        // 2,592,000,000 ms, and addExact throws on overflow.
        long until = Math.addExact(Math.max(now, number(account, "subscription")), days * 86_400_000L);
        account.platinum = account.platinum.subtract(Amounts.n(cost));
        put(account, "subscription", until);
        game.event(player, "Genetics subscription extended by " + days
                + " days. All available genes are level 20; ordinary genes are paused.");
    }

    static void state(Account account, List<Wire.Frame> frames, long now) {
        normalize(account, now);
        for (String gene : GENES) {
            // While subscribed, every gene reports the subscription's expiry.
            long until = subscribed(account, now) ? number(account, "subscription") : number(account, gene + ".until");
            if (until > now) {
                frames.add(Wire.of("MAGIC_EFFECT", "Gene of " + gene, value(account, gene, now),
                        (until - now + 999) / 1000, 0));
            }
        }
    }

    static void info(Game game, Game.Player player, long now) {
        normalize(player.account, now);
        for (String gene : GENES) {
            game.event(player, "Gene of " + gene + ": " + value(player.account, gene, now) + " / 20");
        }
        game.event(player, "Genetics subscription: 14 days / 20 Titanium, 30 days / 35 Titanium, "
                + "90 days / 85 Titanium. Ordinary genes pause while subscribed.");
    }
}
