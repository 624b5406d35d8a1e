package org.melvazo.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.melvazo.net.Wire;

/** The world map a player sees and the walking routes across it. */
final class Navigation {
    /** Sends every room as a MAP_CELL; estate rooms only of the estate the player stands in or the player's clan owns. */
    static void map(Game g, Game.Player p) {
        String clan = ClanCommands.clan(g.diplomacy.state, p.account.name), here = g.estates.owners.get(p.account.room);
        List<Wire.Frame> frames = new ArrayList<>(); frames.add(Wire.of("MAP_BEGIN"));
        for (World.Room r : g.world.rooms.values()) { String owner = g.estates.owners.get(r.id());
            if (ClanEstates.estateRoom(r.id()) && (owner == null || !owner.equals(here) && !owner.equals(clan))) continue;
            frames.add(Wire.of("MAP_CELL", r.id(), r.name(), r.kind(), r.x(), r.y(), r.region(), ids(r.exits().values().stream().sorted().toList()),
                r.exits().entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")), r.z(), r.wall(), r.mapType(), r.absolute(), r.catalogArea())); }
        frames.add(Wire.of("MAP_END")); p.peer.send(frames);
    }

    /** The shortest walk through exits, first step to destination; ships are not walked through. */
    static List<Integer> route(World w, int from, int to) {
        Map<Integer, Integer> previous = new HashMap<>(); previous.put(from, from); ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(from));
        while (!queue.isEmpty() && !previous.containsKey(to)) { World.Room room = w.rooms.get(queue.removeFirst());
            if (room == null || room.kind().equals("SHIP") && room.id() != from) continue;
            for (int next : room.exits().values()) if (previous.putIfAbsent(next, room.id()) == null) queue.add(next); }
        Game.require(previous.containsKey(to) && w.rooms.containsKey(to), "No walking route to #" + to + ".");
        List<Integer> path = new ArrayList<>(); for (int at = to; at != from; at = previous.get(at)) path.add(0, at);
        return path;
    }

    static String ids(List<Integer> path) { return path.stream().map(String::valueOf).collect(Collectors.joining(",")); }

    private Navigation() { }
}
