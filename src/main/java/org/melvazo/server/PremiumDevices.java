/*
 * Handles the use of premium device items and keeps the state those devices leave in the world
 * while their owners are online. `use` finds an item's base id, rejects ids outside `IDS`, and
 * then branches by id: corpse seals and elixirs, opponent tranquilizing, buff removal, teleports,
 * beacons, corpse return, antilocator, religion masks, enemy locators, mirrors and installed
 * traps. The maps `traps`, `mirrors`, `lastRoom` and `maskClock` hold per-session state. `tick`
 * counts mask time down, reports mirror sightings, fires traps when a player is seen entering a
 * new room, and drops entries whose owners are offline. `state` and `spell` expose the beacon and
 * device spells to the client.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

final class PremiumDevices {
    /**
     * Each key is an item id; its value is looked up in `PlatinumAlchemy.TOWNS` to get the region
     * for a group teleport.
     */
    static final Map<String, String> MASS = Map.of("42973", "11633", "42974", "11634",
            "42975", "11635", "42976", "11636", "42977", "11640", "42978", "42954");
    /**
     * Corpse-targeted items: 11618 to 11620 place a seal, and 11621 to 11623 remove a matching
     * seal, as split at the `kind <= 11620` test in `use`.
     */
    static final Set<String> TARGETED = Set.of("11618", "11619", "11620", "11621", "11622", "11623");
    /**
     * Maps a mask item to the religion the wearer shows while disguised.
     */
    static final Map<String, String> MASKS = Map.of("22936", "Sun", "22945", "Moon", "23006", "Order", "23010", "Chaos");
    /**
     * Every base id that `use` handles; for any other id `use` returns false without touching the
     * account.
     */
    static final Set<String> IDS = new HashSet<>();
    static {
        IDS.addAll(MASS.keySet()); IDS.addAll(TARGETED); IDS.addAll(MASKS.keySet());
        IDS.addAll(Set.of("11641", "11616", "11615", "45626", "11617", "11637", "11638", "11639",
                "34288", "35686", "47635", "41025", "42984", "42983", "42979", "42980", "42981",
                "42982", "44609", "47636"));
    }
    /**
     * Base ids allowed inside a combined trap string.
     */
    static final Set<String> TRAPS = Set.of("42983", "42979", "42980", "42981", "42982", "44609");
    // Combined traps are encoded as "trap~<base id>~<seconds>".
    static World.Item combined(Object item) {
        // Anything that is not a String, including null, is not a combined trap.
        if (!(item instanceof String text)) return null;
        String[] p = text.split("~");
        try {
            // The 2_147_483 cap keeps seconds times 1000 below `Integer.MAX_VALUE`; e.g.
            // "trap~42983~90" passes, while "trap~42983~20" or a base id outside `TRAPS` gives
            // null.
            if (p.length != 3 || !p[0].equals("trap") || !TRAPS.contains(p[1])
                    || Integer.parseInt(p[2]) < 30 || Integer.parseInt(p[2]) > 2_147_483) return null;
            // Shows minutes and zero-padded seconds, so 90 seconds reads "Combined Trap (42983,
            // 1:30)".
            return new World.Item(text, "Combined Trap (" + p[1] + ", " + (Integer.parseInt(p[2]) / 60)
                    + ":" + String.format("%02d", Integer.parseInt(p[2]) % 60) + ")",
                    "PLATINUM_POTION", 0, -1, 0, "item-forged-" + p[1] + ".png");
        } catch (NumberFormatException error) {
            // A non-numeric seconds field makes the text an ordinary item, not a combined trap.
            return null;
        }
    }
    static String trapBase(String item) {
        // For a combined trap this is the middle field, so it is handled under its base trap id.
        return combined(item) == null ? QuestPointRewards.base(item) : item.split("~")[1];
    }
    /**
     * One installed device: `seconds` is how long the victim stays trapped.
     */
    record Device(String owner, int room, String type, int seconds) {}
    final Game g;
    /**
     * Keyed by room, so a room holds at most one device.
     */
    final Map<Integer, Device> traps = new HashMap<>();
    /**
     * Account name to the room that account's mirror watches.
     */
    final Map<String, Integer> mirrors = new HashMap<>();
    /**
     * Room each online account was in at the previous tick; a differing value counts as entering a
     * room.
     */
    final Map<String, Integer> lastRoom = new HashMap<>();
    /**
     * Time up to which each account's mask time has already been charged.
     */
    final Map<String, Long> maskClock = new HashMap<>();
    PremiumDevices(Game game) { g = game; }

    static long number(Account a, String key) {
        // A missing or unparsable value reads as 0.
        try { return Long.parseLong(a.premium.getOrDefault(key, "0")); } catch (NumberFormatException e) { return 0L; }
    }
    static boolean blocked(Account owner, Account.Corpse corpse) {
        // A seal counts only while its `sealUntil` time is in the future; expired keys remain but
        // no longer block.
        return number(owner, "sealUntil." + corpse.id) > System.currentTimeMillis();
    }
    // Breadth-first search over room exits; ships are not traversed.
    static boolean connected(World world, int from, int to) {
        // Equal rooms count as connected even when that room is a ship.
        if (from == to) return true; Set<Integer> seen = new HashSet<>(); ArrayDeque<Integer> q = new ArrayDeque<>();
        seen.add(from); q.add(from);
        while (!q.isEmpty()) { World.Room room = world.rooms.get(q.removeFirst()); if (room == null || room.kind().equals("SHIP")) continue;
            for (int next : room.exits().values()) if (seen.add(next)) { if (next == to) return true; q.add(next); } }
        return false;
    }
    void travel(Game.Player player, int destination, boolean group) {
        // Every check runs before anyone moves, so one failing traveller leaves the whole group in
        // place.
        Game.require(g.world.rooms.containsKey(destination) && !g.world.rooms.get(destination).kind().equals("SHIP"),
                "Invalid teleport destination.");
        Game.require(player.target.isEmpty() && Magic.effect(player.account, "Trap", System.currentTimeMillis()) == 0,
                "Cannot teleport while fighting or trapped.");
        Game.require(connected(g.world, player.account.room, destination), "The destination is on another continent.");
        List<Game.Player> people = group ? g.groupCombat.travellers(player) : List.of(player);
        for (Game.Player traveller : people) Game.require(traveller.target.isEmpty()
                && Magic.effect(traveller.account, "Trap", System.currentTimeMillis()) == 0,
                "A group member is fighting or trapped.");
        for (Game.Player traveller : people) {
            // Clearing the route, lab and activity flags keeps nothing left over from the old room
            // running after the jump.
            traveller.account.room = destination; traveller.route.clear(); traveller.lab.clear();
            traveller.resting = traveller.fishing = traveller.mowing = false;
            g.event(traveller, "Teleported to " + g.world.rooms.get(destination).name() + ".");
        }
    }
    boolean use(Game.Player player, String item, String choice) throws IOException {
        // Plain traps last 30 seconds; "trap~42980~120" yields 120 seconds and base id 42980.
        World.Item forged = combined(item); int seconds = forged == null ? 30 : Integer.parseInt(item.split("~")[2]);
        String id = trapBase(item);
        if (!IDS.contains(id)) return false; Account account = player.account; long now = System.currentTimeMillis();
        // The full item string is counted, so a combined trap needs that exact variant in the
        // inventory.
        Game.require(account.count(item) > 0, "You do not carry that device.");
        if (TARGETED.contains(id)) {
            // With no choice, the client gets value/label pairs for corpses in this room and
            // answers with "owner/corpseId"; nothing is consumed yet.
            if (choice.isEmpty()) {
                List<String> corpses = new ArrayList<>();
                for (Account owner : g.ground.owners.values()) for (Account.Corpse corpse : owner.corpses)
                    if (corpse.room == account.room) { corpses.add(owner.name + "/" + corpse.id); corpses.add(owner.label() + "'s corpse"); }
                Game.require(!corpses.isEmpty(), "There are no corpses here.");
                List<Object> args = new ArrayList<>(List.of(id, "Choose a corpse")); args.addAll(corpses);
                player.peer.send(List.of(Wire.of("ITEM_TARGET", args.toArray()))); return true;
            }
            // Limit 2 keeps any slash inside the corpse id.
            String[] parts = choice.split("/", 2); Game.require(parts.length == 2, "Choose a corpse.");
            Account owner = g.ground.owners.get(parts[0]); Game.require(owner != null, "That corpse is unavailable.");
            Account.Corpse corpse = owner.corpses.stream().filter(c -> c.id.equals(parts[1]) && c.room == account.room)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("That corpse is no longer here."));
            // Seals and their elixirs pair up by position within their group of three.
            int kind = Integer.parseInt(id), kindIndex = (kind - 11618) % 3;
            if (kind <= 11620) {
                Game.require(!blocked(owner, corpse), "That corpse is already sealed.");
                // Stores the seal's index and an expiry 86,400,000 ms, which is 24 hours, from
                // now.
                owner.premium.put("seal." + corpse.id, kindIndex + ""); owner.premium.put("sealUntil." + corpse.id, now + 86_400_000L + "");
                g.event(player, "The corpse is sealed for 24 hours.");
            } else {
                Game.require(blocked(owner, corpse), "That corpse has no active seal.");
                // A mismatched elixir is still consumed, since the count drops after either
                // branch.
                if (owner.premium.getOrDefault("seal." + corpse.id, "").equals(kindIndex + "")) {
                    owner.premium.remove("seal." + corpse.id); owner.premium.remove("sealUntil." + corpse.id);
                    g.event(player, "The seal is removed.");
                } else g.event(player, "The elixir does not match the seal.");
            }
            // Only the user is saved for their own corpse; otherwise the ground save also covers
            // the corpse owner.
            account.add(item, -1); if (owner == account) g.store.save(account); else g.store.saveGround(g.ground.properties(), owner, account);
            return true;
        }
        if (id.equals("11637")) {
            Game.require(!player.target.isEmpty(), "Select and engage an opponent first.");
            Game.Player pvp = g.pvp.target(player.target);
            // The buff has no time limit. A player target's account is saved, while a mob only
            // gets it in its effects map.
            if (pvp != null) { pvp.account.buffs.put("Tranquilization", new Account.Buff(1, Long.MAX_VALUE, 0));
                g.store.save(pvp.account); } else { Game.Mob mob = g.mobs.get(player.target);
                Game.require(mob != null && mob.hp > 0, "That opponent is unavailable."); mob.effects.put("Tranquilization", new Account.Buff(1, Long.MAX_VALUE, 0)); }
            account.add(item, -1); g.event(player, "Your opponent is tranquilized until the fight ends."); return true;
        }
        if (id.equals("11638") || id.equals("34288")) {
            // 11638 clears Tranquilization and 34288 clears Weakness; without that buff the
            // require fails and the item stays.
            String buff = id.equals("11638") ? "Tranquilization" : "Weakness";
            Game.require(account.buffs.containsKey(buff), "You are not affected by " + buff + ".");
            account.buffs.remove(buff); account.add(item, -1); g.event(player, buff + " removed."); return true;
        }
        Game.require(player.target.isEmpty(), "Finish combat first.");
        // Picks a random TOWN, HUNT or STAR room in the region tied to the item, then moves the
        // caller's group.
        if (MASS.containsKey(id)) { String region = PlatinumAlchemy.TOWNS.get(MASS.get(id));
            List<World.Room> rooms = g.world.rooms.values().stream().filter(r -> r.region().equals(region)
                    && Set.of("TOWN", "HUNT", "STAR").contains(r.kind())).toList();
            Game.require(!rooms.isEmpty(), "That town is unavailable.");
            travel(player, rooms.get(g.random.nextInt(rooms.size())).id(), true);
        } else if (id.equals("11641")) { String name = g.store.weddings().getProperty(account.name, "");
            Game.Player spouse = g.groupCombat.player(name); Game.require(spouse != null && spouse.connected, "Your spouse must be online.");
            travel(player, spouse.account.room, false);
        } else if (id.equals("11616") || id.equals("11617")) { World.Room room = g.world.rooms.get(account.room);
            // Beacons are refused on ships, in arenas, and in rooms whose name contains "quest" in
            // any case.
            Game.require(!room.kind().equals("SHIP") && !room.kind().equals("ARENA")
                    && !room.name().toLowerCase(Locale.ROOT).contains("quest"), "A beacon cannot be set here.");
            // 11616 sets the travel beacon; 11617 sets the death beacon read by `death`.
            account.premium.put(id.equals("11616") ? "beacon" : "deathBeacon", account.room + "");
            g.event(player, "Beacon set at " + room.name() + " (#" + account.room + ").");
        } else if (id.equals("11615") || id.equals("45626")) { Game.require(account.premium.containsKey("beacon"), "Set a beacon first.");
            // 11615 moves only the caller; 45626 moves the group.
            travel(player, (int) number(account, "beacon"), id.equals("45626"));
        } else if (id.equals("11639")) {
            List<Account.Corpse> returned = new ArrayList<>();
            // Sealed corpses and those already here are skipped. Each other corpse is rebuilt in
            // the caller's room with its contents and fields, and replaces the entry with the same
            // id.
            for (Account.Corpse corpse : account.corpses) if (!blocked(account, corpse) && corpse.room != account.room) {
                Account.Corpse copy = new Account.Corpse(corpse.id, account.room, corpse.gold, corpse.lostXp);
                copy.items.putAll(corpse.items); copy.protectedItems.putAll(corpse.protectedItems);
                copy.lootAllowed.addAll(corpse.lootAllowed); copy.createdAt = corpse.createdAt;
                copy.equipmentKnown = corpse.equipmentKnown; returned.add(copy); }
            Game.require(!returned.isEmpty(), "No unsealed corpses can be returned.");
            for (Account.Corpse corpse : returned) { account.corpses.removeIf(c -> c.id.equals(corpse.id));
                account.corpses.add(corpse); }
            g.ground.track(account); g.event(player, "Returned " + returned.size() + " corpse(s).");
        } else if (id.equals("41025")) {
            // 10,800,000 ms is the 180 minutes shown.
            account.buffs.put("Antilocator", new Account.Buff(1, now + 10_800_000L, 0)); g.event(player, "Antilocator active for 180:00.");
        } else if (MASKS.containsKey(id)) {
            Game.require(g.world.rooms.get(account.room).kind().equals("STAR") && !account.religion.isEmpty(), "Use religion masks at a star after adopting religion.");
            // The real religion is kept in `maskOriginal` while a mask is on. A mask of that same
            // religion restores it and ends the mask; any other mask starts a 10,800,000 ms
            // countdown.
            String original = account.premium.getOrDefault("maskOriginal", account.religion); String disguise = MASKS.get(id);
            if (disguise.equals(original)) { account.religion = original; account.premium.remove("maskOriginal");
                account.premium.remove("maskRemaining"); }
            else { account.premium.put("maskOriginal", original); account.premium.put("maskRemaining", "10800000"); account.religion = disguise; }
            // Restarting the clock stops `tick` from charging time from before this use.
            maskClock.put(account.name, now); Professions.award(g, player, "Hunting", 1);
            // On a successful Hunting roll the method returns before the consuming step below, so
            // the mask is kept.
            if (g.combatSkills.chance(Professions.level(g, account, "Hunting"))) { g.event(player, "Your hunting skill preserved the mask."); return true; }
            g.event(player, "Religion mask changed.");
        } else if (id.equals("35686") || id.equals("47635")) {
            // 35686 searches every region and warns the target. 47635 needs a non-peaceful room
            // and only finds targets in other rooms of the same region.
            boolean directional = id.equals("47635"); Game.require(!directional || !World.combatSafe(g.world.rooms.get(account.room)), "Compass cannot be used in peaceful places.");
            Game.require(Magic.effect(account, "Gloom", now) == 0, "Wait for Gloom to expire.");
            List<Game.Player> targets = g.players.values().stream().filter(p -> p != player && p.connected && !p.invisible
                    && (g.pvp.religious(player, p) || g.diplomacy.atWar(account, p.account))
                    && Magic.effect(p.account, "Antilocator", now) == 0
                    && (!directional || (p.account.room != account.room && g.world.rooms.get(p.account.room).region().equals(g.world.rooms.get(account.room).region())))).toList();
            // With no target nothing is consumed; the compass also adds a 10-second Gloom, which
            // blocks further use by the check above.
            if (targets.isEmpty()) { if (directional) account.buffs.put("Gloom", new Account.Buff(1, now + 10_000L, 0));
                g.event(player, "No enemy found. The device was not consumed."); return true; }
            Game.Player target = targets.get(g.random.nextInt(targets.size())); World.Room room = g.world.rooms.get(target.account.room);
            String result = room.region() + " / " + room.name();
            if (directional) { try { List<Integer> route = Navigation.route(g.world, account.room, room.id());
                // An empty route reports the caller's own room as the next tile; a route error
                // from `Navigation.route` is reported as no walking route.
                result += "; " + route.size() + " steps; next tile " + (route.isEmpty() ? account.room : route.get(0)); }
                catch (IllegalArgumentException missing) { result += "; no walking route"; } }
            else g.event(target, "A Magic Scanner has detected your location.");
            g.event(player, "Located " + target.account.label() + ": " + result);
        } else if (id.equals("42984")) {
            // One mirror per account: a new install replaces the previous room.
            mirrors.put(account.name, account.room); g.event(player, "Magic Mirror installed at #" + account.room + " until logout.");
        } else {
            // Only the trap ids in `TRAPS` and 47636 reach here, including combined traps by their
            // base id.
            Game.require(!World.combatSafe(g.world.rooms.get(account.room)), "Install hunting devices outside peaceful buildings.");
            Device existing = traps.get(account.room);
            // A device other than 47636 already in the room traps the installer, is removed, and
            // the item is not used; a 47636 device is overwritten.
            if (existing != null && !existing.type.equals("47636")) { trigger(existing, player, now); traps.remove(account.room); return true; }
            // Each further device costs one more than the owner's installed count.
            int next = 1 + (int) traps.values().stream().filter(d -> d.owner.equals(account.name)).count();
            Game.require(account.count(item) >= next, "This installation requires " + next + " devices.");
            Professions.hunt(g, player, item, next); traps.put(account.room, new Device(account.name, account.room, id, seconds));
            g.event(player, "Hunting device installed at #" + account.room + " until logout."); return true;
        }
        // Every branch that did not return early ends here: teleports go through
        // `Professions.teleport`, locators and the mirror through `Professions.hunt`, and the rest
        // drop one item directly.
        if (MASS.containsKey(id) || Set.of("11641", "11615", "45626").contains(id)) Professions.teleport(g, player, item);
        else if (Set.of("35686", "47635", "42984").contains(id)) Professions.hunt(g, player, item, 1); else account.add(item, -1);
        // Group moves can relocate several accounts, so the ground is saved along with every
        // player's account.
        if (MASS.containsKey(id) || id.equals("45626")) g.store.saveGround(g.ground.properties(), g.players.values().stream().map(p -> p.account).toArray(Account[]::new));
        return true;
    }
    void trigger(Device device, Game.Player player, long now) {
        // The Trap buff blocks `travel`; clearing the route stops queued walking.
        player.account.buffs.put("Trap", new Account.Buff(1, now + device.seconds * 1000L, 0)); player.route.clear();
        Game.Player owner = g.groupCombat.player(device.owner); if (owner != null) g.event(owner, player.account.label() + " triggered your trap at #" + device.room + ".");
        g.event(player, "Trapped for " + device.seconds + " seconds.");
        }
    /**
     * Drops all session state of the account: its traps, its mirror, and its room and mask clocks.
     */
    void disconnected(String name) { traps.values().removeIf(device -> device.owner.equals(name));
        mirrors.remove(name); lastRoom.remove(name); maskClock.remove(name); }
    void tick(long now) {
        Set<String> online = new HashSet<>();
        for (Game.Player player : g.players.values()) if (player.connected) {
            Account account = player.account; online.add(account.name);
            // The first tick for a name charges 0 ms, because the default is `now`.
            long elapsed = Math.max(0, now - maskClock.getOrDefault(account.name, now)); maskClock.put(account.name, now);
            // For example, 10,800,000 remaining minus 1,000 elapsed stores 10,799,000; at zero or
            // below the religion saved in `maskOriginal` is restored.
            if (account.premium.containsKey("maskOriginal")) { long remaining = number(account, "maskRemaining") - elapsed;
                if (remaining <= 0) { account.religion = account.premium.remove("maskOriginal"); account.premium.remove("maskRemaining");
                    g.event(player, "Religion mask expired."); } else account.premium.put("maskRemaining", remaining + ""); }
            // Mirrors and traps react only when the room differs from the previous tick's; a
            // player's first tick never fires them.
            Integer previous = lastRoom.put(account.name, account.room); if (previous == null || previous == account.room) continue;
            // Every mirror watching this room reports the entrant, unless the entrant is
            // invisible.
            for (Map.Entry<String, Integer> mirror : mirrors.entrySet()) if (mirror.getValue() == account.room) { Game.Player watcher = g.groupCombat.player(mirror.getKey());
                if (watcher != null && !player.invisible) g.event(watcher, "Mirror: " + account.label() + " (" + account.religion
                        + ", clan " + ClanCommands.clan(g.diplomacy.state, account.name) + ") entered #" + account.room + "."); }
            Device device = traps.get(account.room); if (device == null) continue;
            // A 47636 device never fires and is never used up; it strips Light Steps from anyone
            // entering, its owner included.
            if (device.type.equals("47636")) { account.buffs.remove("Light Steps"); continue; }
            Game.Player owner = g.groupCombat.player(device.owner);
            // Nothing fires if the owner is offline, the entrant is the owner, or the entrant has
            // Light Steps.
            if (owner == null || owner == player || Magic.effect(account, "Light Steps", now) > 0) continue;
            String religion = switch (device.type) { case "42979" -> "Sun"; case "42980" -> "Moon"; case "42981" -> "Order";
                case "42982" -> "Chaos"; default -> ""; };
            // 44609 fires on players at war with the owner. The other traps need a religious
            // conflict; the four religion traps also need the entrant to have that religion, while
            // 42983 needs no religion match. A fired trap is removed.
            if ((device.type.equals("44609") ? g.diplomacy.atWar(owner.account, account)
                    : g.pvp.religious(owner, player) && (religion.isEmpty() || religion.equals(account.religion)))) { trigger(device, player, now); traps.remove(account.room); }
        }
        // Pruning runs after the loop, so devices and mirrors of owners who went offline vanish.
        traps.values().removeIf(device -> !online.contains(device.owner)); mirrors.keySet().retainAll(online);
        lastRoom.keySet().retainAll(online); maskClock.keySet().retainAll(online);
    }
    void death(Game.Player player, int deathRoom) {
        Account account = player.account; int beacon = (int) number(account, "deathBeacon");
        // The death beacon works once, and only if its room exists and is reachable from the death
        // room; otherwise it stays set.
        if (beacon > 0 && g.world.rooms.containsKey(beacon) && connected(g.world, deathRoom, beacon)) { account.room = beacon;
            account.premium.remove("deathBeacon"); g.event(player, "Your death beacon returns you to #" + beacon + "."); }
    }
    void state(Game.Player player, List<Wire.Frame> frames) {
        // `Locate Beacon` appears only while a beacon is set; the device spells appear only while
        // a mirror or trap exists.
        if (player.account.premium.containsKey("beacon")) frames.add(Wire.of("SPELL", "Locate Beacon", 0, "friendly", 0));
        if (mirrors.containsKey(player.account.name) || traps.values().stream().anyMatch(d -> d.owner.equals(player.account.name))) {
            frames.add(Wire.of("SPELL", "Search Devices", 0, "friendly", 0)); frames.add(Wire.of("SPELL", "Remove Devices", 0, "friendly", 0)); }
        if (player.account.premium.containsKey("maskOriginal"))
            frames.add(Wire.of("MAGIC_EFFECT", "Religion Mask: " + player.account.religion, 1,
                    number(player.account, "maskRemaining") / 1000, 0));
    }
    /**
     * Returns false for any other spell name so the caller can try elsewhere. A missing mirror
     * reads as #0, and `Remove Devices` clears traps but leaves the mirror.
     */
    boolean spell(Game.Player player, String name) {
        if (name.equals("Locate Beacon")) {
            g.event(player, "Beacon: #" + player.account.premium.getOrDefault("beacon", "not set")); return true;
        }
        if (name.equals("Search Devices")) {
            g.event(player, "Mirror: " + mirrors.getOrDefault(player.account.name, 0) + "; traps/magnets: "
                    + traps.values().stream().filter(d -> d.owner.equals(player.account.name)).map(d -> "#" + d.room).toList());
            return true;
        }
        if (name.equals("Remove Devices")) {
            traps.values().removeIf(d -> d.owner.equals(player.account.name)); g.event(player, "Your traps and magnets were removed."); return true;
        }
        return false;
    }
}
