/*
 * Keeps a weekly count of souls per religion and turns player kills into religion experience. The
 * counts sit in a Properties object loaded from the game store, and ReligionRanks is built over
 * that same object. The constructor and each award call week, so a count from an earlier week is
 * wiped before it is read. award uses the counts to scale rewards toward the weaker religion,
 * splits the gain among qualifying group members, records ranks, and adds one soul to the killer's
 * religion. save writes the state back with each distinct account.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

final class ReligiousConflict {
    final Game g;
    final Properties state;
    final ReligionRanks ranks;

    ReligiousConflict(Game game) throws IOException {
        g = game;
        state = game.store.religiousConflict();
        ranks = new ReligionRanks(g, state);
        week(System.currentTimeMillis());
    }

    /**
     * The week number is now minus the offset (default 345600 s), floor-divided by the
     * milliseconds in a week: now = 345600000 gives 0, and now = 0 gives -1. A missing "week" key
     * never matches, so the first call always clears the whole shared Properties and marks ranks
     * dirty.
     */
    void week(long now) {
        long offset = g.testing.integer("religion.altar.week.offset.seconds", 345600);
        long week = Math.floorDiv(now - 1_000 * offset, 604_800_000L);
        if (!state.getProperty("week", "").equals(String.valueOf(week))) {
            state.clear();
            ranks.dirty = true;
            state.setProperty("week", String.valueOf(week));
        }
    }

    /**
     * A religion with no entry counts as 0 souls.
     */
    long souls(String cult) {
        return Long.parseLong(state.getProperty(cult, "0"));
    }

    List<Game.Player> award(Game.Player killer, Game.Player victim) {
        week(System.currentTimeMillis());
        Account a = victim.account;
        String enemy = killer.account.religion, own = a.religion;
        // balance drops below 1 only when the killer's religion leads. The +1 avoids dividing by
        // zero: own 3 and enemy 7 give 4/8 = 0.5.
        double balance = souls(enemy) > souls(own)
                ? (souls(own) + 1.0) / (souls(enemy) + 1.0) : 1;
        // Example: the larger of the killer's rank gain and the victim's bounty is 10, the
        // victim's religion level is 4, and balance is 0.5 with exponent 1, giving 20. Negative
        // results become 0.
        long gain = Math.max(0, (long) ((long) Math.max(
                ranks.gain(killer.account), ranks.bounty(a)) * a.religionLevel
                * Math.pow(balance, g.testing.number("religion.altar.balance.exponent", 1))));
        long loss = Math.max(0, (long) ((long) a.religionLevel * ranks.gain(a)
                * Math.pow(balance, g.testing.number("religion.altar.balance.exponent", 1))));
        if (QuestBenefits.power(a, "Divine Intervention") == 0) {
            // Without Divine Intervention the victim loses religion experience.
            a.religionXp = a.religionXp.subtract(Amounts.n(loss));
        }
        a.religionPenalties = Math.min(3, a.religionPenalties + 1);

        // Connected, living group members of the killer's religion in the same
        // room share the reward if they have at least half the killer's level.
        List<Game.Player> recipients = g.players.values().stream().filter(p ->
                p.connected && p.account.hp > 0 && p.account.room == a.room
                        && g.groupCombat.together(killer, p.account.name)
                        && g.religion.active(p.account) && p.account.religion.equals(enemy)
                        && Math.max(1, p.account.level) * 2L >= Math.max(1, killer.account.level))
                .sorted(Comparator.comparing(p -> p.account.name)).toList();
        // toList() returns an unmodifiable list, so it is copied before the killer is appended.
        // This way the killer always receives a share, even when the filter left them out.
        if (!recipients.contains(killer)) {
            recipients = new ArrayList<>(recipients);
            recipients.add(killer);
        }
        // Between allied accounts the gain is 0 and no ranks are recorded, yet each recipient
        // still gets a "+0" event.
        long remaining = g.diplomacy.allied(killer.account, a) ? 0 : gain;
        long remainingWeight = recipients.stream().mapToLong(g.groupCombat::weight).sum();
        for (Game.Player player : recipients) {
            long weight = g.groupCombat.weight(player);
            // Each share is taken from what is left, so the last recipient absorbs the rounding
            // and the shares add up to gain. For gain 10 and weights 1,1,1 the shares are 3, 3 and
            // 4.
            long part = remaining * weight / remainingWeight;
            remaining -= part;
            remainingWeight -= weight;
            // Bonus events and Divine Encouragement multiply each share.
            BigInteger distributed = Amounts.n(part)
                    .multiply(Amounts.n(BonusEvent.multiplier(g)))
                    .multiply(Amounts.n(QuestBenefits.power(
                            player.account, "Divine Encouragement") > 0 ? 3L : 1L));
            player.account.religionXp = player.account.religionXp.add(distributed);
            g.combatEvent(player, "Religion experience +" + distributed + ".");
        }
        if (!g.diplomacy.allied(killer.account, a)) {
            ranks.record(killer.account, true);
            ranks.record(a, false);
        }
        // The count is capped so that adding one can't overflow.
        state.setProperty(enemy, Long.toString(Math.min(Long.MAX_VALUE - 1, souls(enemy)) + 1));
        return recipients;
    }

    void save(Collection<Game.Player> players) throws IOException {
        g.store.saveReligiousConflict(state, players.stream()
                .map(p -> p.account).distinct().toArray(Account[]::new));
    }

}
