/*
 * Runs a timed treasure hunt. open picks a random HUNT room, stores the buried room and the
 * deadline in the shared events Properties, and saves them. use lets a player who carries the
 * shovel start a timed dig in such a room; digs are kept only in memory, in digging. Each tick
 * first ends an expired hunt, then settles every finished dig as an interruption, a miss with a
 * distance hint, or the find. The find awards the item, ends the hunt and saves events, ground and
 * account together. state reports a running dig to its player as a countdown effect.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melvazo.net.Wire;

/** The treasure hunt: staff bury an ancient treasure in a hunting ground and players dig for it. Owns the shared event state. */
final class TreasureEvent {
    static final String SHOVEL = "treasure_shovel", TREASURE = "ancient_treasure";
    /**
     * One dig in progress: the room it began in, and the time, on the same clock as now, at which
     * the tick settles it.
     */
    record Dig(int room, long until) {}
    final Game g;
    final Properties state;
    /**
     * Digs in progress keyed by account name, so a player has at most one; the map is emptied
     * whenever the hunt ends or the treasure is found.
     */
    final Map<String, Dig> digging = new HashMap<>();
    /**
     * Ids of every HUNT room in ascending order, fixed at construction; open draws from them and
     * use accepts digs only in them.
     */
    final List<Integer> places;

    TreasureEvent(Game g) throws IOException {
        this.g = g; state = g.store.events();
        places = g.world.rooms.values().stream().filter(r -> r.kind().equals("HUNT")).map(World.Room::id).sorted().toList();
    }

    /**
     * Deadline in milliseconds; it reads 0 when no hunt has been stored.
     */
    long until() { return Long.parseLong(state.getProperty("treasure.until", "0")); }
    /**
     * A recorded room past its deadline counts as inactive, even before tick removes it.
     */
    boolean active(long now) { return !state.getProperty("treasure.room", "").isEmpty() && until() > now; }
    /**
     * Parses the recorded room, which fails when none is stored, so callers check active first.
     */
    int buried() { return Integer.parseInt(state.getProperty("treasure.room")); }

    /** Staff bury the treasure in a random place; the region is announced. */
    void open(long now) throws IOException {
        Game.require(!active(now), "The treasure hunt is already running.");
        // Also refuses when the world defines no treasure item, since the find awards it.
        Game.require(!places.isEmpty() && g.world.items.containsKey(TREASURE), "No treasure places available.");
        int room = places.get(g.random.nextInt(places.size()));
        state.setProperty("treasure.room", Integer.toString(room));
        // Duration in minutes from the testing settings, default 60 and at least 1: with 60, the
        // deadline is now + 3,600,000 ms.
        state.setProperty("treasure.until", Long.toString(now + Math.max(1, g.testing.integer("treasure.minutes", 60)) * 60_000L));
        g.store.saveEvents(state);
        g.announcement("Treasure hunt: an ancient treasure lies buried somewhere in " + g.world.rooms.get(room).region() + ". Dig in its hunting grounds with a treasure shovel.");
    }

    /** Using the shovel starts digging here; the tick finishes it. */
    boolean use(Game.Player p, String item, long now) {
        // Other items return false so the caller can try them elsewhere; every refusal below
        // throws through Game.require instead.
        if (!item.equals(SHOVEL)) return false;
        Account a = p.account;
        Game.require(a.count(item) > 0, "You do not carry a treasure shovel.");
        Game.require(active(now), "No treasure hunt is running.");
        Game.require(places.contains(a.room), "Dig in a hunting ground.");
        Game.require(p.target.isEmpty() && !a.stealth, "Leave combat and stealth before digging.");
        Game.require(!digging.containsKey(a.name), "You are already digging.");
        // Dig time in seconds, default 10 and at least 1: with 10, the dig is due at now + 10,000
        // ms.
        digging.put(a.name, new Dig(a.room, now + Math.max(1, g.testing.integer("treasure.dig.seconds", 10)) * 1000L));
        g.event(p, "You start digging.");
        return true;
    }

    void tick(long now) throws IOException {
        // The hunt expired unfound. Removing the room stops this block from firing again on later
        // ticks, and clearing digging abandons all pending digs.
        if (!state.getProperty("treasure.room", "").isEmpty() && !active(now)) {
            state.remove("treasure.room"); digging.clear(); g.store.saveEvents(state); g.announcement("The treasure hunt has ended; the treasure stays hidden.");
        }
        // Iterates over a copy, so changes to the player map during the loop do not disturb it.
        for (Game.Player p : List.copyOf(g.players.values())) {
            Dig dig = digging.get(p.account.name);
            // Digs that are not yet due stay in the map for a later tick.
            if (dig == null || dig.until() > now) continue;
            digging.remove(p.account.name);
            // Leaving the start room or the hunt ending fails the dig without a hint.
            if (p.account.room != dig.room() || !active(now)) { g.event(p, "Digging interrupted."); continue; }
            if (dig.room() != buried()) {
                // A route search that throws IllegalArgumentException is reported as out of
                // walking distance rather than with a step count.
                List<Integer> route; try { route = Navigation.route(g.world, dig.room(), buried()); } catch (IllegalArgumentException far) { route = null; }
                g.event(p, "Nothing here. " + (route == null ? "The treasure is not within walking distance." : "The treasure lies " + route.size() + " steps away.")); continue;
            }
            // The room is removed before saving, which ends the hunt. Clearing digging means later
            // players in this loop have no dig to settle.
            state.remove("treasure.room"); digging.clear(); g.loot.award(p, dig.room(), TREASURE, 1);
            g.store.saveEventGround(state, g.ground.properties(), p.account);
            g.announcement(p.account.label() + " has unearthed the ancient treasure!");
        }
    }

    /**
     * Drops the player's dig, if any, without a message.
     */
    void cancel(Game.Player p) { digging.remove(p.account.name); }

    void state(Game.Player p, List<Wire.Frame> out) {
        Dig dig = digging.get(p.account.name);
        // Remaining seconds round up and never fall below 0: 1,500 ms left gives (1500 + 999) /
        // 1000 = 2. A dig already past due shows 0 until the tick settles it.
        if (dig != null) out.add(Wire.of("MAGIC_EFFECT", "Excavating", 1, Math.max(0, (dig.until() - System.currentTimeMillis() + 999) / 1000), 0));
    }
}
