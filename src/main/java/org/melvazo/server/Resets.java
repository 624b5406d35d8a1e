/*
 * Handles potions that let a player redistribute guild lessons, or religious cult lessons, along
 * with race, gender and stats or religion. use consumes a potion and stores five charges with a
 * 12-hour expiry as strings under "reset.<type>." keys in the account's premium map. open sends
 * the client its current layout. apply checks the returned layout and spends one charge, and state
 * announces any live resets.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.melvazo.net.Wire;

final class Resets {
    /**
     * An empty result marks the item as no reset potion, so use returns false for it.
     */
    static String type(String item) {
        return item.equals("guild_reset") ? "guild"
                : item.equals("religion_reset") ? "religion" : "";
    }

    /**
     * Charges only count while the expiry is in the future. After that the result is 0 even if
     * charges remain stored, and missing keys also give 0.
     */
    static int charges(Account a, String type) {
        long until = Long.parseLong(a.premium.getOrDefault(
                "reset." + type + ".until", "0"));
        return until > System.currentTimeMillis() ? Integer.parseInt(
                a.premium.getOrDefault("reset." + type + ".charges", "0")) : 0;
    }

    /**
     * Every check runs before the potion is removed, so a failed check keeps the potion. 43200000
     * ms is 12 hours.
     */
    static boolean use(Game g, Game.Player p, String item) {
        String type = type(item);
        if (type.isEmpty()) {
            return false;
        }
        Account a = p.account;
        Game.require(a.count(item) > 0, "You do not carry that potion.");
        safe(g, p);
        Game.require(charges(a, type) == 0,
                "You already have an active reset. Use the Reset control.");
        Game.require(!type.equals("religion") || !a.religion.isEmpty(),
                "Adopt a religion first.");
        a.add(item, -1);
        a.premium.put("reset." + type + ".until",
                Long.toString(System.currentTimeMillis() + 43_200_000L));
        a.premium.put("reset." + type + ".charges", "5");
        open(g, p, type);
        return true;
    }

    static void safe(Game g, Game.Player p) {
        // Resets are only allowed outside combat in a combat-safe room.
        Game.require(p.target.isEmpty() && World.combatSafe(
                g.world.rooms.get(p.account.room)),
                "Visit a safe town location outside combat before resetting.");
    }

    /**
     * The client gets one batch: RESET_BEGIN with charges, race, gender, four attributes, religion
     * and total lessons, then a RESET_SCHOOL for each guild of the matching kind with its current
     * count (0 if none), then RESET_END.
     */
    static void open(Game g, Game.Player p, String type) {
        Game.require(Set.of("guild", "religion").contains(type),
                "Unknown reset type.");
        Account a = p.account;
        Game.require(charges(a, type) > 0, "Use a reset potion first.");
        List<Wire.Frame> frames = new ArrayList<>();
        boolean religious = type.equals("religion");
        var lessons = religious ? a.cults : a.lessons;
        frames.add(Wire.of("RESET_BEGIN", type, charges(a, type), a.race, a.gender,
                a.strength, a.constitution, a.dexterity, a.intelligence, a.religion,
                lessons.values().stream().mapToInt(Integer::intValue).sum()));
        for (Progression.Guild guild : g.world.progression.guilds.values()) {
            if (guild.religious() == religious) {
                frames.add(Wire.of("RESET_SCHOOL", guild.id(), guild.name(),
                        guild.parent(), lessons.getOrDefault(guild.id(), 0)));
            }
        }
        frames.add(Wire.of("RESET_END"));
        p.peer.send(frames);
    }

    /**
     * Frame fields are the type, the religion or race, the gender, four attributes, and the lesson
     * selection at field 7.
     */
    static void apply(Game g, Game.Player p, Wire.Frame f) {
        Game.count(f, 8);
        String type = f.at(0);
        Account a = p.account;
        Game.require(Set.of("guild", "religion").contains(type) && charges(a, type) > 0,
                "No active reset of that type.");
        safe(g, p);
        boolean religious = type.equals("religion");
        var current = religious ? a.cults : a.lessons;
        Map<Integer, Integer> chosen = new TreeMap<>();
        // The selection reads "guild:level" pairs separated by commas, for example "3:15,7:4".
        // Empty entries are skipped, and putIfAbsent inside the check both records a guild and
        // rejects a repeat. Non-numeric parts throw from parseInt.
        for (String item : f.at(7).split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split(":");
            Game.require(parts.length == 2, "Invalid lesson selection.");
            int guild = Integer.parseInt(parts[0]), level = Integer.parseInt(parts[1]);
            Progression.Guild guildData = g.world.progression.guilds.get(guild);
            Game.require(guildData != null && guildData.religious() == religious
                    && level >= 0 && level <= 15 && chosen.putIfAbsent(guild, level) == null,
                    "Invalid or duplicate school.");
        }
        // Lessons can only be moved, never gained. With current {1:15, 2:5}, the selection
        // "1:10,4:10" totals 20 and passes.
        Game.require(chosen.values().stream().mapToInt(Integer::intValue).sum()
                == current.values().stream().mapToInt(Integer::intValue).sum(),
                "Assign exactly your existing number of lessons.");
        // A guild with a parent can keep lessons only if the new selection gives that parent the
        // full 15.
        for (var entry : chosen.entrySet()) {
            Progression.Guild guild = g.world.progression.guilds.get(entry.getKey());
            Game.require(entry.getValue() == 0 || guild.parent() == 0
                    || chosen.getOrDefault(guild.parent(), 0) == 15,
                    "Complete the prerequisite school for " + guild.name() + ".");
        }
        // Religion or race, gender and stats are all checked before any account field changes.
        StartingAttributes selectedStats = null;
        if (religious) {
            Game.require(Set.of("Sun", "Moon", "Order", "Chaos").contains(f.at(1)),
                    "Choose a religion.");
        } else {
            Game.require(Set.of("Human", "Drow", "Elf", "Dwarf", "Orc").contains(f.at(1))
                    && Set.of("Male", "Female").contains(f.at(2)),
                    "Choose a valid race and avatar.");
            selectedStats = new StartingAttributes(
                    Integer.parseInt(f.at(3)), Integer.parseInt(f.at(4)),
                    Integer.parseInt(f.at(5)), Integer.parseInt(f.at(6)));
        }
        // Ranks and the change time are reset only when the religion actually changes.
        if (religious) {
            // Changing religion resets the account's conflict ranks.
            if (!a.religion.equals(f.at(1))) {
                g.religiousConflict.ranks.reset(a);
                a.religionChangedAt = System.currentTimeMillis();
            }
            a.religion = f.at(1);
        } else {
            a.race = f.at(1);
            a.gender = f.at(2);
            selectedStats.apply(a);
            a.autoSpell = "";
            a.spellKeys.clear();
            a.stealth = false;
            a.backstab = false;
            a.focused = false;
            a.layeredPower = 0;
        }
        // Zero-level entries are left out, so only guilds with lessons remain.
        current.clear();
        chosen.forEach((g2, l) -> {
            if (l > 0) {
                current.put(g2, l);
            }
        });
        a.premium.put("reset." + type + ".charges", Integer.toString(charges(a, type) - 1));
        // New stats or lessons may change eligibility and maxima, so equipment is rechecked and hp
        // and mana are lowered to the new caps.
        g.world.equipment.revalidate(a, g.rules);
        a.hp = Math.min(a.hp, g.maxHp(a));
        a.mana = Math.min(a.mana, g.magic.maxMana(a));
        g.event(p, "Reset complete. Experience, currency and total lessons preserved. "
                + charges(a, type) + " reset uses remain.");
        p.peer.send(List.of(Wire.of("RESET_DONE")));
    }

    /**
     * Only types with unexpired charges are announced, together with their stored expiry.
     */
    static void state(Account a, List<Wire.Frame> frames) {
        for (String type : List.of("guild", "religion")) {
            if (charges(a, type) > 0) {
                frames.add(Wire.of("RESET_AVAILABLE", type, charges(a, type),
                        a.premium.get("reset." + type + ".until")));
            }
        }
    }

}
