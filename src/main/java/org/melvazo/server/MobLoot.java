/*
 * Loads a tab-separated drop table keyed by creature name and region, and uses it to fill a
 * creature's inventory when it spawns. When the creature is slain, each carried entry is handed to
 * the recipient chosen by the social loot rules. That recipient may lose it to a siege tithe;
 * otherwise it goes into the bag or onto the ground. Stealing takes single items from the same
 * inventory, and equipment copies are turned into marked instances so that each one is its own
 * inventory key.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** What creatures carry (data/mob-loot.tsv: mob name, region, item, percent, quantity) and who receives it. */
final class MobLoot {
    record Drop(String item, int percent, int quantity) {}
    final Game g;
    /**
     * Distinct item ids per "name<TAB>region" key, in the order rows were read.
     */
    final Map<String, Set<String>> items = new LinkedHashMap<>();
    /**
     * Drop rows per "name<TAB>region" key; spawn looks them up with the same key format.
     */
    private final Map<String, List<Drop>> drops = new LinkedHashMap<>();

    MobLoot(Game g, Path data) throws IOException { this(g, data, g.world); }
    MobLoot(Game g, Path data, World world) throws IOException {
        this.g = g; Path file = data.resolve("mob-loot.tsv");
        if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so a row with an empty last column still
            // counts as five columns.
            String[] f = line.split("\t", -1); Drop drop;
            // A missing column or a non-numeric percent or quantity throws an index or number
            // error, which is rethrown as an IOException naming the row.
            try { drop = new Drop(f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])); } catch (RuntimeException e) { throw new IOException("Invalid loot row: " + line, e); }
            // Rejects rows with extra columns, a blank creature name, an unknown item, a percent
            // outside 1-100 or a quantity outside 1-999; the region may be blank.
            if (f.length != 5 || f[0].isBlank() || !world.items.containsKey(drop.item()) || drop.percent() < 1 || drop.percent() > 100 || drop.quantity() < 1 || drop.quantity() > 999)
                throw new IOException("Invalid loot row: " + line);
            drops.computeIfAbsent(f[0] + "\t" + f[1], k -> new ArrayList<>()).add(drop); items.computeIfAbsent(f[0] + "\t" + f[1], k -> new LinkedHashSet<>()).add(drop.item());
        }
    }

    /** Restocks a (re)born creature: its table rolls, seasonal items only in autumn, then power-up resources. */
    void spawn(Game.Mob m) {
        // Previous contents are discarded, so a respawn never keeps items left over from a former
        // life.
        m.inventory.clear();
        for (Drop drop : drops.getOrDefault(m.name + "\t" + m.region, List.of()))
            if ((!LegacyQuestItems.seasonal(drop.item()) || LegacyQuestItems.autumn(g)) && g.combatSkills.chance(drop.percent())) {
                // Ordinary items stack by merging quantities. Equipment gets one marked instance
                // per copy with a count of 1 each, so a quantity of 3 adds three separate keys.
                if (!equipment(drop.item())) m.inventory.merge(drop.item(), drop.quantity(), Integer::sum);
                else for (int i = 0; i < drop.quantity(); i++) m.inventory.put(markLoot(drop.item()), 1);
            }
        // Power-up resources are added after the table rolls, on top of the freshly cleared
        // inventory.
        PowerUps.spawn(g, m);
    }

    /** Hands the slain creature's belongings out by the group's loot mode; the territory clan may take a tithe. */
    void victory(Game.Player killer, Game.Mob m) {
        // Iterates over a copy of the entries. The recipient is chosen again for each entry, so
        // different items can go to different group members.
        for (Map.Entry<String, Integer> e : new ArrayList<>(m.inventory.entrySet())) {
            Game.Player receiver = g.social.lootRecipient(g, killer, m);
            // A true result means the siege tithe took the item, so it is not awarded. A save
            // failure is reported and the method returns before the inventory is cleared.
            try { if (g.world.items.containsKey(e.getKey()) && SiegeBenefits.loot(g, receiver, m, e.getKey(), e.getValue())) continue; }
            catch (IOException failed) { g.failCombatSave(failed); return; }
            award(receiver, m.room, e.getKey(), e.getValue());
        }
        m.inventory.clear();
    }

    /** Into the bag when collecting automatically and it fits, else onto the ground of the room. */
    void award(Game.Player p, int room, String item, int qty) {
        Account a = p.account; World.Item definition = g.world.items.get(item); String name = definition == null ? item : definition.name();
        // The long cast keeps count plus quantity from overflowing int. The item goes into the bag
        // only with auto-collect on, within the stack limit and within the carrying capacity.
        if (a.autoCollect && (long) a.count(item) + qty <= Account.stackLimit(item) && g.carrying.fits(a, item, qty)) { a.add(item, qty); g.combatEvent(p, "Loot: " + qty + " x " + name + "."); return; }
        // Otherwise it becomes a ground stack under a fresh random id, tagged with the receiver's
        // account name.
        String id = UUID.randomUUID().toString(); g.ground.stacks.put(id, new GroundLoot.Stack(id, room, item, qty, a.name));
        g.combatEvent(p, qty + " x " + name + " fell to the ground.");
    }

    /** Sleight of Hand: takes one item from a creature here, or the creature notices and attacks. */
    void steal(Game.Player p, String mobId) {
        // The mana cost is a tenth of maximum mana, at least 1: a maximum of 35 costs 3, and a
        // maximum of 5 costs 1.
        Account a = p.account; Game.Mob m = g.mobs.get(mobId); int level = g.combatSkills.level(a, "Sleight of Hand"), cost = Math.max(1, g.magic.maxMana(a) / 10);
        Game.require(level > 0, "Learn Sleight of Hand first.");
        Game.require(m != null && m.hp > 0 && m.room == a.room, "That creature is not here.");
        Game.require(a.mana >= cost, "Sleight of Hand requires " + cost + " mana.");
        Game.require(!m.inventory.isEmpty(), m.label() + " carries nothing to steal.");
        // The item is picked uniformly among distinct keys, not weighted by how many of each the
        // creature carries.
        String item = new ArrayList<>(m.inventory.keySet()).get(g.random.nextInt(m.inventory.size()));
        Game.require(a.count(item) < Account.stackLimit(item) && g.carrying.fits(a, item, 1), "Make room in your inventory first.");
        // Mana is spent before the roll, so a caught attempt still costs it.
        a.mana -= cost;
        // The success chance is level × 10 plus half of dexterity, capped at 95: level 3 with
        // dexterity 20 gives 40.
        if (!g.combatSkills.chance(Math.min(95, level * 10 + g.stats.stat(a, "dexterity") / 2.0))) {
            // On failure the creature targets the thief, the thief's target is set only if empty,
            // and resting and walking stop.
            m.target = a.name; if (p.target.isEmpty()) p.target = m.id; p.resting = false; p.route.clear();
            g.combatEvent(p, m.label() + " catches your hand and attacks."); return;
        }
        // merge returns the new count; at 0 the key is removed rather than left as an empty entry.
        if (m.inventory.merge(item, -1, Integer::sum) == 0) m.inventory.remove(item);
        a.add(item, 1); World.Item definition = g.world.items.get(item);
        g.combatEvent(p, "You steal " + (definition == null ? item : definition.name()) + " from " + m.label() + ".");
    }

    /** Equipment from creatures becomes an instance whose serial marks it as monster loot (Furnace melts it). */
    String markLoot(String item) {
        if (!equipment(item)) return item;
        int maximum = ItemInstances.maximum(g, item);
        // The serial is a fixed prefix followed by the 28 hex characters left after dropping the
        // first four of a dashless random UUID.
        return new ItemInstances.Instance(item, "10ad" + UUID.randomUUID().toString().replace("-", "").substring(4), "none", 0, maximum, maximum).id();
    }

    /**
     * Only positive decimal ids without a leading zero that also have an equipment definition
     * count as equipment.
     */
    private boolean equipment(String item) { return item.matches("[1-9][0-9]*") && g.world.equipment.definitions.containsKey(item); }
}
