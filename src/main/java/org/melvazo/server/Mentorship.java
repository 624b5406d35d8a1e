/*
 * Tracks mentor–pupil links, short-lived mentor offers, and a weekly settlement of mentor points.
 * Links are stored in the clan properties from game.store under "mentorship.link." plus an encoded
 * pupil name. reload mirrors them into teachers after each change, while offers live only in
 * memory. Each trained call adds a point for the pupil's mentor and can pay the mentor. settle,
 * reached through tick at most once a minute and before each point is added, turns the previous
 * week's points into mentor bonuses, clan awards and an academy bonus, then clears the points.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** Durable pupil progression, mentor payments, and weekly mentor
    and academy rewards. Weeks are aligned to Monday at midnight in UTC. */
final class Mentorship {
    final Game game;
    /**
     * Maps pupil account name to mentor account name.
     */
    final Map<String, String> teachers = new HashMap<>();
    record Offer(String mentor, long until) {}
    /**
     * Pending offers keyed by pupil account name; a new offer replaces an older one for the same
     * pupil.
     */
    final Map<String, Offer> offers = new HashMap<>();
    /**
     * Earliest time tick will settle again; it starts at 0, so the first tick settles.
     */
    long nextCheck;

    Mentorship(Game game) throws IOException {
        this.game = game;
        reload(game.store.clans());
    }

    static String key(String name) { return ClanCommands.key(name); }

    /**
     * Reverses the URL-safe Base64 suffix of property keys back to a UTF-8 account name.
     */
    static String decoded(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded),
                StandardCharsets.UTF_8);
    }

    /**
     * Maps an instant to 00:00 UTC of the Monday on or before it. A Sunday evening maps six days
     * back, and any time on a Monday maps to that same day's midnight.
     */
    static long week(long millis) {
        LocalDate date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC)
                .toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    void reload(Properties state) {
        teachers.clear();
        for (String k : state.stringPropertyNames()) {
            if (k.startsWith("mentorship.link.")) {
                // substring(16) strips the "mentorship.link." prefix.
                teachers.put(decoded(k.substring(16)), state.getProperty(k));
            }
        }
    }

    /**
     * Prefers an online session's live account so its in-memory changes are not overwritten by a
     * stale copy; otherwise the account is loaded from the store, and callers handle a null
     * result.
     */
    Account account(String name) throws IOException {
        Game.Player online = game.groupCombat.player(name);
        return online == null ? game.store.load(name) : online.account;
    }

    /** True if owner is giver's mentor or the two are married. */
    boolean closeBuff(Account owner, Account giver) {
        // The mentor check needs no I/O. Only the marriage check reads the weddings file, and a
        // read failure becomes an IllegalArgumentException.
        if (mentor(giver).equals(owner.name)) return true;
        try {
            return giver.name.equals(
                    game.store.weddings().getProperty(owner.name, ""));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot verify the marriage record.");
        }
    }

    String mentor(Account account) { return teachers.getOrDefault(account.name, ""); }

    /**
     * Throttles settlement to at most once per 60000 ms.
     */
    void tick(long now) throws IOException {
        if (now < nextCheck) return;
        nextCheck = now + 60_000;
        settle(now);
    }

    void settle(long now) throws IOException {
        Properties state = game.store.clans();
        long currentWeek = week(now);
        long lastWeek = Long.parseLong(state.getProperty("mentorship.week", "0"));
        // A week that is already settled returns immediately, so repeated calls within one week do
        // nothing.
        if (lastWeek == currentWeek) return;
        Map<String, BigInteger> scores = new TreeMap<>();
        for (String k : state.stringPropertyNames()) {
            if (k.startsWith("mentorship.points.")) {
                // substring(18) strips the "mentorship.points." prefix.
                scores.put(decoded(k.substring(18)), Amounts.stored(state,k));
            }
        }
        Map<String, Account> changed = new LinkedHashMap<>();
        // Awards are granted only when the previous settled week is directly before this one.
        if (lastWeek == currentWeek - 604_800_000L) {
            // Positive scores are sorted descending, with ties broken by name ascending.
            List<String> ranked = scores.keySet().stream()
                    .filter(k -> scores.get(k).signum() > 0)
                    .sorted(Comparator.<String, BigInteger>comparing(scores::get).reversed()
                    .thenComparing(k -> k)).toList();
            for (int i = 0; i < Math.min(5, ranked.size()); i++) {
                Account teacher = account(ranked.get(i));
                if (teacher == null) continue;
                // Ranks 0–4 receive 25, 20, 15, 10 and 5 percent, lasting until the next Monday.
                teacher.mentorBonus = 25 - i * 5;
                teacher.mentorBonusUntil = currentWeek + 604_800_000L;
                changed.put(teacher.name, teacher);
            }
            // Each mentor's points are summed into their clan and awarded to it; the clan with the
            // highest positive sum becomes the academy.
            Map<String, BigInteger> clans = new TreeMap<>();
            for (Map.Entry<String, BigInteger> e : scores.entrySet()) {
                String clan = ClanCommands.clan(state, e.getKey());
                if (!clan.isEmpty()) clans.merge(clan, e.getValue(), BigInteger::add);
            }
            clans.forEach((name, points) ->
                    ClanProgression.award(state, name, points));
            String academy = clans.keySet().stream()
                    .filter(k -> clans.get(k).signum() > 0)
                    .sorted(Comparator.<String, BigInteger>comparing(clans::get).reversed()
                    .thenComparing(k -> k)).findFirst().orElse("");
            if (!academy.isEmpty()) for (String membership : ClanCommands.members(state,
                    academy)) {
                // Reuses an account already held in changed, so a mentor's bonus and academy bonus
                // land on the same object before saving.
                Account student = changed.get(membership);
                if (student == null) student = account(membership);
                if (student == null) continue;
                student.academicBonusUntil = currentWeek + 604_800_000L;
                changed.put(membership, student);
            }
        }
        // Points are removed and the week recorded in every case, then saved together with the
        // changed accounts.
        state.keySet().removeIf(k -> k.toString().startsWith("mentorship.points."));
        state.setProperty("mentorship.week", Long.toString(currentWeek));
        game.store.saveClans(state, changed.values().toArray(Account[]::new));
        for (Game.Player online : game.players.values()) {
            if (changed.containsKey(online.account.name)) {
                game.event(online, "The weekly mentor awards have been granted.");
            }
        }
    }

    /**
     * Settles first so the new point counts toward the current week rather than being cleared by a
     * later settlement.
     */
    void trained(Game.Player pupil, int previousLevel, long cost) throws IOException {
        String teacher = mentor(pupil.account);
        if (teacher.isEmpty()) return;
        settle(System.currentTimeMillis());
        Account mentor = account(teacher);
        if (mentor == null) return;
        Properties state = game.store.clans();
        String pointKey = "mentorship.points." + key(teacher);
        state.setProperty(pointKey, Amounts.stored(state,pointKey)
                .add(BigInteger.ONE).toString());
        // A tenth of the cost by integer division, paid only when the pupil's previous level was
        // at least 200; for example, a cost of 12345 pays 1234.
        BigInteger payment = previousLevel >= 200 ?
                Amounts.n(cost).divide(BigInteger.TEN) : BigInteger.ZERO;
        mentor.bank = mentor.bank.add(payment);
        game.store.saveClans(state, pupil.account, mentor);
        Game.Player notify = game.groupCombat.player(teacher);
        if (notify != null) game.event(notify, pupil.account.label()
                + " learned a level." + (payment.signum() > 0 ?
                " Mentor payment: " + payment + " bank gold." : ""));
    }

    /**
     * Adds the active mentor bonus percent and 5 for an active academy bonus. For example, health
     * 200 with both a 25 bonus and the academy bonus gives 130 percent, so 260 is passed to
     * Magic.bounded.
     */
    static int boost(Account recipient, int health) {
        long now = System.currentTimeMillis();
        int percent = 100
                + (recipient.mentorBonusUntil > now ? recipient.mentorBonus : 0)
                + (recipient.academicBonusUntil > now ? 5 : 0);
        return Magic.bounded((double) health * percent / 100.0);
    }

    boolean execute(Game.Player player, String commandLine) throws IOException {
        List<String> parts = ChatArguments.parse(commandLine);
        // The command name is lower-cased, so any letter case matches.
        String command = parts.get(0).toLowerCase(Locale.ROOT);
        List<String> args = parts.subList(1, parts.size());
        Account self = player.account;
        switch (command) {
            case "\\mentor_offer" -> {
                StaffCommands.arity(args, 1);
                Game.require(self.level >= 200, "Mentors must be level 200 or higher.");
                Game.require(self.mutedUntil <= System.currentTimeMillis(),
                        self.silenceMessage());
                Game.Player student = StaffCommands.player(game, args.get(0));
                Game.require(student != player && student.connected && !student.invisible,
                        "Choose another visible online character.");
                Game.require(student.account.level < 200 && mentor(student.account)
                        .isEmpty(), "A pupil must be below level 200 and have no mentor.");
                // Capacity is level / 20 pupils, counted by scanning teachers; level 250 allows
                // 12.
                Game.require(teachers.values().stream().filter(self.name::equals).count()
                        < self.level / 20, "Your mentor capacity is full.");
                // The offer expires 300000 ms later and replaces any earlier offer to this pupil.
                offers.put(student.account.name, new Offer(self.name,
                        System.currentTimeMillis() + 5 * 60_000));
                game.event(student, self.label() + " offers to be your mentor. Visit "
                        + "Crownfall Alchemist and choose Accept mentor, or Decline mentor.");
                game.event(player, "Mentor proposal sent.");
            }
            case "\\mentor_accept" -> {
                StaffCommands.arity(args, 0);
                Offer request = offers.get(self.name);
                Game.require(request != null && request.until > System.currentTimeMillis(),
                        "No current mentor proposal.");
                // The pupil must be in the room set by the testing value mentor.accept.room, which
                // defaults to 2008.
                Game.require(self.room == game.testing.integer("mentor.accept.room", 2008),
                        "Accept your mentor at Crownfall Alchemist.");
                Game.require(self.level < 200 && mentor(self).isEmpty(),
                        "A pupil must be below level 200 and have no mentor.");
                Account teacher = account(request.mentor);
                // Capacity is checked again because the mentor may have filled up while the offer
                // was pending.
                Game.require(teacher != null && teacher.level >= 200 && teachers.values()
                        .stream().filter(teacher.name::equals).count()
                        < teacher.level / 20, "The mentor has no available pupil places.");
                Properties state = game.store.clans();
                state.setProperty("mentorship.link." + key(self.name), teacher.name);
                String clan = ClanCommands.clan(state, teacher.name);
                // The pupil joins the mentor's clan only if the pupil has no clan and
                // ClanProgression allows a join now.
                if (!clan.isEmpty() && ClanCommands.clan(state, self.name).isEmpty()
                        && ClanProgression.canJoin(state, self.name,
                        System.currentTimeMillis())) {
                    ClanProgression.join(state, self.name, clan,
                            System.currentTimeMillis());
                }
                // Saves before reload so teachers reflects the stored link, and the offer is
                // dropped afterwards.
                game.store.saveClans(state, self);
                reload(state);
                offers.remove(self.name);
                game.event(player, "Your mentor is now " + teacher.label() + ".");
            }
            case "\\mentor_decline" -> {
                StaffCommands.arity(args, 0);
                offers.remove(self.name);
                game.event(player, "Mentor proposal declined.");
            }
            case "\\mentor_leave" -> {
                StaffCommands.arity(args, 0);
                // Leaving requires level 540 and 5000000 gold; only 2500000 is credited to the
                // mentor's bank.
                Game.require(self.level >= 540, "You may leave your mentor at level 540.");
                String teacherName = mentor(self);
                Game.require(!teacherName.isEmpty(), "You do not have a mentor.");
                Game.require(Amounts.has(self.gold, 5_000_000L),
                        "Leaving your mentor costs 5000000 gold.");
                Account teacher = account(teacherName);
                Game.require(teacher != null, "Mentor account is unavailable.");
                self.gold = self.gold.subtract(Amounts.n(5_000_000L));
                teacher.bank = teacher.bank.add(Amounts.n(2_500_000L));
                Properties state = game.store.clans();
                state.remove("mentorship.link." + key(self.name));
                game.store.saveClans(state, self, teacher);
                reload(state);
                game.event(player, "You have left your mentor. Half the fee was credited "
                        + "to your mentor.");
            }
            case "\\mentor" -> {
                StaffCommands.arity(args, 0);
                // Capacity is shown as level / 20, and pupils are listed sorted by name.
                game.event(player, "Mentor: " + (mentor(self).isEmpty() ? "none" : mentor(self))
                        + ". Pupils: " + String.join(", ", teachers.entrySet().stream()
                        .filter(e -> e.getValue().equals(self.name)).map(Map.Entry::getKey)
                        .sorted().toList()) + ". Capacity: " + self.level / 20 + ".");
            }
            // Unrecognised commands return false so callers can try other handlers.
            default -> { return false; }
        }
        return true;
    }
}
