/*
 * Runs clan sieges over world regions: a leader declares one at least a day ahead and it is live
 * for an hour. The attackers win by holding the flag square for five minutes, either side wins at
 * 50 kills against the other, and the attackers lose when time runs out. All siege data lives as
 * flat keys in the clan Properties; most entry points reload it into state, change it and write it
 * back through save, which also refreshes diplomacy. tick drives timing: it announces starts,
 * checks the raiser and ends expired sieges.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.melvazo.net.Wire;

/** Clan war manager. Owns siege scheduling and live flag capture. */
final class ClanSieges {
    final Game game;
    /**
     * Cached clan store; declare, raise, tick, kill, info and the settings commands reload it,
     * while enemies, flagCombat, raising and snapshot read whatever was loaded last.
     */
    Properties state;
    static final long DAY = 86_400_000L;
    /**
     * Territory allowance indexed by level - 1: the weights of all owned regions plus the target's
     * must fit, e.g. a level-1 clan owning 200 may add at most 150.
     */
    static final int[] CAP = {350, 500, 700, 1000, 1300, 1700, 2100, 2700, 3300, 4000, 4700, 5500};

    ClanSieges(Game game) throws IOException { this.game = game; state = game.store.clans(); }
    static String key(String region) {
        // Encoding keeps spaces or dots in a region name from breaking the dotted key layout; the
        // plain name is stored separately under the region suffix.
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(region.getBytes(StandardCharsets.UTF_8));
        return "siege." + encoded + ".";
    }
    long number(String key) { return Long.parseLong(state.getProperty(key, "0")); }
    List<String> regions() {
        // Only regions declared at least once appear, since declare writes the region key.
        return state.stringPropertyNames().stream()
                .filter(key -> key.startsWith("siege.") && key.endsWith(".region"))
                .map(key -> state.getProperty(key)).sorted().toList();
    }
    String clan(Account account) { return ClanCommands.clan(state, account.name); }
    boolean live(String prefix, long now) {
        // Start is inclusive and end exclusive.
        return state.containsKey(prefix + "attacker") &&
                now >= number(prefix + "start") && now < number(prefix + "end");
    }
    boolean enemies(Account a, Account b) {
        String ca = clan(a), cb = clan(b);
        if (ca.isEmpty() || cb.isEmpty() || ca.equals(cb)) return false;
        long now = System.currentTimeMillis();
        for (String region : regions()) {
            String prefix = key(region);
            if (live(prefix, now)) {
                String attacker = state.getProperty(prefix + "attacker");
                String owner = state.getProperty(prefix + "owner");
                // Matches the pair in either direction, so it does not matter which account is a
                // or b.
                if (ca.equals(attacker) && cb.equals(owner) || cb.equals(attacker) && ca.equals(owner))
                    return true;
            }
        }
        return false;
    }
    /** On the flag square of a live siege only the warring clans may fight; elsewhere combat is not restricted. */
    boolean flagCombat(Account a, Account b) {
        for (String region : regions()) {
            String prefix = key(region);
            // Only a's room is tested, and the first live siege whose flag matches decides.
            if (live(prefix, System.currentTimeMillis()) && a.room == number(prefix + "flag"))
                return enemies(a, b);
        }
        return true;
    }
    int maximum(String region) {
        // A region's weight is the highest mob level in it, each mob counted as at least 1 and
        // estate homes ignored; 0 means no mobs. The weight gates declaring, fills the territory
        // sum and scales the capture reward.
        return game.mobs.values().stream()
                .filter(m -> m.region.equals(region) && !ClanEstates.estateRoom(m.home))
                .mapToInt(m -> Math.max(1, m.level)).max().orElse(0);
    }
    void declare(Game.Player actor, String requested, long now) throws IOException {
        state = game.store.clans();
        String attacker = clan(actor.account);
        Game.require(!attacker.isEmpty() && ClanCommands.rank(state, actor.account.name).equals("Leader"),
                "The clan leader declares sieges.");
        List<World.Room> region = game.world.rooms.values().stream()
                .filter(r -> r.region().equalsIgnoreCase(requested) && !ClanEstates.estateRoom(r.id())).toList();
        Game.require(!region.isEmpty(), "Select an existing world region.");
        String name = region.get(0).region();
        String prefix = key(name);
        int monster = maximum(name);
        Game.require(monster > 0, "Roads and regions without monsters cannot be besieged.");
        Game.require(!state.containsKey(prefix + "attacker") && now >= number(prefix + "pause"),
                "This region is already besieged or in its one-day recovery period.");
        Game.require(!attacker.equals(state.getProperty(prefix + "owner")), "Your clan already controls this region.");
        Game.require(now >= number(prefix + "failed." + attacker), "Your clan must wait 14 days after its failed siege.");
        // Each attacking clan may have only one scheduled or live siege.
        Game.require(regions().stream().noneMatch(other -> attacker.equals(state.getProperty(key(other) + "attacker"))),
                "Your clan already has a siege scheduled.");
        int level = ClanProgression.level(state, attacker);
        int owned = regions().stream().filter(other -> attacker.equals(state.getProperty(key(other) + "owner")))
                .mapToInt(this::maximum).sum();
        Game.require(owned + monster <= CAP[level - 1], "This region exceeds your clan level's territory allowance.");
        // Attempts are counted per 7-day bucket since the epoch; a new bucket number starts a
        // fresh count.
        String dailyKey = "siege.week." + attacker + "." + Math.floorDiv(now, 7 * DAY);
        long attempts = number(dailyKey);
        // Grows by one every two levels: 2 at levels 1-2, 3 at levels 3-4, up to 7 at levels
        // 11-12.
        Game.require(attempts < 2 + (level - 1) / 2, "Your clan has used its weekly siege attempts.");
        long start = now + DAY;
        String owner = state.getProperty(prefix + "owner", "");
        if (!owner.isEmpty()) {
            String agreement = Diplomacy.pair(attacker, owner);
            // Unless the two clans have an active agreement, the attacker is recorded as
            // challenger for one day under the Diplomacy pair prefix.
            if (!Boolean.parseBoolean(state.getProperty(agreement + "active", "false"))) {
                state.setProperty(agreement + "challenger", attacker);
                state.setProperty(agreement + "until", Long.toString(now + DAY));
            }
        }
        // Defaults to 0; for an unowned region it is read but never used.
        int blackout = (int) number("clan." + owner + ".siegeBlackout");
        // Pushes the start an hour at a time out of the six UTC hours beginning at the blackout
        // hour. Example: blackout 22 and a start at 01:30 give (1 - 22) mod 24 = 3, so the start
        // moves to 04:30, where the value is 6.
        while (!owner.isEmpty() && Math.floorMod(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).getHour() - blackout, 24) < 6)
            start += 3_600_000L;
        // An existing flag, such as one moved by set_hq, is reused; otherwise the lowest-numbered
        // room that is neither combat-safe nor TRANSIT is chosen, and if none exists an exception
        // is thrown before save.
        int flag = state.containsKey(prefix + "flag") ? (int) number(prefix + "flag") : region.stream()
                .filter(r -> !World.combatSafe(r) && !r.kind().equals("TRANSIT")).mapToInt(World.Room::id).min()
                .orElseThrow(() -> new IllegalArgumentException("No suitable flag square."));
        state.remove(prefix + "failed." + attacker);
        state.setProperty(prefix + "region", name);
        state.setProperty(prefix + "flag", "" + flag);
        state.setProperty(prefix + "attacker", attacker);
        state.setProperty(prefix + "start", "" + start);
        state.setProperty(prefix + "end", "" + (start + 60 * 60_000L));
        // Counters reset here rather than in finish, so info keeps showing the last siege's
        // totals.
        state.setProperty(prefix + "attackKills", "0"); state.setProperty(prefix + "defendKills", "0");
        state.setProperty(dailyKey, "" + (attempts + 1L));
        save();
        game.announcement("Siege declared: " + state.getProperty(ClanCommands.prefix(attacker) + "name")
                + " challenges " + name + " at " + Instant.ofEpochMilli(start) + ". Flag square: " + flag + ".");
    }

    void raise(Game.Player actor, long now) throws IOException {
        state = game.store.clans();
        String region = game.world.rooms.get(actor.account.room).region(), prefix = key(region);
        Game.require(live(prefix, now), "No siege is active here.");
        Game.require(clan(actor.account).equals(state.getProperty(prefix + "attacker"))
                && ClanCommands.rank(state, actor.account.name).equals("Leader"),
                "Only the attacking clan leader can raise the flag.");
        // A leader appointed within the last day cannot start a capture.
        Game.require(now >= number("clan." + clan(actor.account) + ".leaderChanged") + DAY,
                "A new clan leader must wait 24 hours before raising a siege flag.");
        Game.require(actor.account.room == number(prefix + "flag"),
                "Stand on flag square " + number(prefix + "flag") + ".");
        Game.require(Magic.effect(actor.account, "Impregnability", now) == 0,
                "Disable Impregnability first.");
        // One raiser per region; tick clears it when the raiser stops qualifying.
        Game.require(!state.containsKey(prefix + "raising"), "The flag is already being raised.");
        state.setProperty(prefix + "raising", actor.account.name); state.setProperty(prefix + "capture", "" + (now + 5 * 60_000L));
        save();
        game.announcement(actor.account.label() + " begins raising the siege flag in " + region + ". Hold the square for 5:00.");
    }

    boolean raising(Account account) {
        return regions().stream().anyMatch(region -> account.name.equals(state.getProperty(key(region) + "raising")));
    }

    /** Ends expired sieges, announces started ones and checks any flag being raised. */
    void tick(long now) throws IOException {
        state = game.store.clans();
        boolean changed = false;
        for (String region : regions()) {
            String prefix = key(region);
            if (!state.containsKey(prefix + "attacker")) continue;
            // Running out of time is a defence win; finish saves by itself.
            if (now >= number(prefix + "end")) { finish(region, false, now); continue; }
            if (!live(prefix, now)) continue;
            // The announced flag makes the start message fire once even though tick runs
            // repeatedly.
            if (!state.containsKey(prefix + "announced")) {
                state.setProperty(prefix + "announced", "true"); changed = true;
                game.announcement("The siege of " + region + " has begun. Flag square "
                        + number(prefix + "flag") + "; duration 60:00.");
            }
            String raiser = state.getProperty(prefix + "raising", "");
            if (!raiser.isEmpty()) {
                Game.Player p = game.players.values().stream().filter(x -> x.connected && x.account.name.equals(raiser)).findFirst().orElse(null);
                // Any lapse cancels the hold outright: disconnected, dead, off the flag, no longer
                // leader or in the attacking clan, or under Impregnability. A new raise_flag
                // restarts the five minutes.
                if (p == null || p.account.hp <= 0 || p.account.room != number(prefix + "flag")
                        || !ClanCommands.rank(state, raiser).equals("Leader") || !clan(p.account).equals(state.getProperty(prefix + "attacker"))
                        || Magic.effect(p.account, "Impregnability", now) > 0) {
                    state.remove(prefix + "raising"); state.remove(prefix + "capture"); changed = true;
                    game.announcement("Flag capture interrupted in " + region + ".");
                } else if (now >= number(prefix + "capture")) finish(region, true, now);
            }
        }
        if (changed) save();
    }

    /**
     * Uses the already-loaded state without reloading it, so callers load first, as tick and kill
     * do.
     */
    void finish(String region, boolean attackerWon, long now) throws IOException {
        String prefix = key(region), attacker = state.getProperty(prefix + "attacker", "");
        if (attackerWon) {
            state.setProperty(prefix + "owner", attacker);
            // 100 experience per level of the strongest monster, e.g. weight 30 gives 3,000.
            ClanProgression.award(state, attacker, BigInteger.valueOf(100L * Math.max(1, maximum(region))));
        } else state.setProperty(prefix + "failed." + attacker, "" + (now + 14 * DAY));
        // Only the live-siege keys go; owner, flag, region and kill counts stay.
        for (String suffix : List.of("attacker", "start", "end", "raising", "capture", "announced")) state.remove(prefix + suffix);
        // Every outcome starts the one-day recovery that declare checks.
        state.setProperty(prefix + "pause", "" + (now + DAY)); save();
        game.announcement("Siege of " + region + ": " + (attackerWon
                ? "captured by " + state.getProperty(ClanCommands.prefix(attacker) + "name")
                : "the attackers were repelled") + ".");
    }

    void kill(Account actor, Account victim, long now) throws IOException {
        state = game.store.clans();
        String killer = clan(actor), slain = clan(victim);
        if (killer.isEmpty() || slain.isEmpty() || killer.equals(slain)) return;
        for (String region : regions()) {
            String prefix = key(region);
            if (!live(prefix, now)) continue;
            // Only kills between the attacker and the owner count, so a siege of an unowned region
            // ends only by flag or timeout.
            boolean attacking = killer.equals(state.getProperty(prefix + "attacker")) && slain.equals(state.getProperty(prefix + "owner"));
            boolean defending = slain.equals(state.getProperty(prefix + "attacker")) && killer.equals(state.getProperty(prefix + "owner"));
            if (!attacking && !defending) continue;
            String stored = prefix + (attacking ? "attackKills" : "defendKills");
            long kills = number(stored) + 1;
            state.setProperty(stored, "" + kills);
            // attacking is false for defender kills, so 50 defender kills end the siege as
            // repelled.
            if (kills >= 50) finish(region, attacking, now); else save();
        }
    }

    void info(Game.Player actor) throws IOException {
        state = game.store.clans();
        game.event(actor, "Sieges: declare 24 hours ahead; fight for 60:00. Hold the flag as attacking leader for 5:00 or reach 50 opposing-clan kills. Private purchased estates are excluded. Times use UTC.");
        for (String region : regions()) {
            String prefix = key(region);
            // Shows WAR while live, the start time while scheduled, otherwise the owner's name or
            // Unclaimed.
            game.event(actor, region + " — " + (state.containsKey(prefix + "attacker") ? live(prefix, System.currentTimeMillis()) ? "WAR" : "Scheduled " + Instant.ofEpochMilli(number(prefix + "start")) : "Owner: " + state.getProperty(ClanCommands.prefix(state.getProperty(prefix + "owner", "")) + "name", "Unclaimed"))
                    + "; flag #" + number(prefix + "flag") + "; kills " + number(prefix + "attackKills") + "/" + number(prefix + "defendKills")
                    + "; dividends: " + state.getProperty(prefix + "goldIncome", "0") + " gold / "
                    + state.getProperty(prefix + "titaniumIncome", "0") + " Titanium");
        }
    }

    void snapshot(Account account, List<Wire.Frame> frames) {
        String clan = clan(account); if (clan.isEmpty()) return;
        for (String region : regions()) {
            String prefix = key(region);
            // While a siege is pending the attacker key is found first, so only the attacking clan
            // gets the frame; the owner sees its headquarters only when no siege is pending.
            if (clan.equals(state.getProperty(prefix + "attacker", state.getProperty(prefix + "owner", ""))))
                frames.add(Wire.of("SIEGE_FLAG", number(prefix + "flag"), region, state.containsKey(prefix + "attacker") ? "Scheduled siege" : "Clan headquarters"));
        }
    }

    void save() throws IOException { game.store.saveClans(state); game.diplomacy.refresh(); }

    boolean command(Game.Player actor, String name, List<String> a) throws IOException {
        // Unrecognised names return false without touching state.
        if (!Set.of("set_siege", "siege_info", "raise_flag", "set_hq", "siege_time", "clan_land_tax").contains(name)) return false;
        long now = System.currentTimeMillis();
        if (name.equals("siege_info")) { StaffCommands.arity(a, 0); info(actor); }
        else if (name.equals("set_siege")) { StaffCommands.arity(a, 1); declare(actor, a.get(0), now); }
        else if (name.equals("raise_flag")) { StaffCommands.arity(a, 0); raise(actor, now); }
        else {
            state = game.store.clans(); String clan = clan(actor.account);
            Game.require(!clan.isEmpty() && ClanCommands.rank(state, actor.account.name).equals("Leader"), "Clan leader required.");
            if (name.equals("clan_land_tax")) {
                StaffCommands.arity(a, 1); Game.require(Set.of("gold", "items").contains(a.get(0)), "Choose gold or items.");
                state.setProperty(ClanCommands.prefix(clan) + "landTax", a.get(0));
            } else if (name.equals("siege_time")) {
                // Accepts 0 to 23; declare keeps siege starts out of the six hours from it.
                StaffCommands.arity(a, 1); state.setProperty(ClanCommands.prefix(clan) + "siegeBlackout", "" + StaffCommands.number(a.get(0), 0, 23));
            } else {
                // Moves the region's flag to the leader's room, only in a region the clan owns and
                // with no siege pending; declare reuses this flag.
                StaffCommands.arity(a, 0); String prefix = key(game.world.rooms.get(actor.account.room).region());
                Game.require(clan.equals(state.getProperty(prefix + "owner")) && !state.containsKey(prefix + "attacker"),
                        "Move headquarters within your controlled region, outside a siege.");
                state.setProperty(prefix + "flag", "" + actor.account.room);
            }
            save(); game.event(actor, "Siege settings saved.");
        }
        return true;
    }
}
