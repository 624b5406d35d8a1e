/*
 * Per-copy equipment state is kept in the item id itself: the base, a serial, the essence kind and
 * tier, durability, maximum, a quint value and a boosted flag, joined with "~". parse() validates
 * and decodes these ids; create() and Instance.id() build them. definition() and item() derive
 * stats, a summary and a display name from the base entry. The hit and cast hooks choose slots for
 * wear(), which lowers durability and essence tiers. It swaps the new id into the bag and the worn
 * slot via replace(), and unequips at zero. repair() restores full durability for gold.
 */
package org.melvazo.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.shared.ArtifactFormula;
import org.melvazo.shared.EssenceFormula;

final class ItemInstances {
    /**
     * Accepts every essence formula name plus "none" (no essence) and "Life".
     */
    static final Set<String> KINDS = Set.copyOf(new HashSet<>(Arrays.asList(EssenceFormula.NAMES)) {{
        addAll(Set.of("none", "Life"));
    }});

    record Instance(String base, String serial, String kind, int tier, int durability, int maximum,
                    int quint, boolean boosted) {
        /**
         * The shorter constructors default to quint 0 and boosted true, which id() encodes with no
         * extra fields.
         */
        Instance(String base, String serial, String kind, int tier, int durability, int maximum) {
            this(base, serial, kind, tier, durability, maximum, 0, true);
        }

        Instance(String base, String serial, String kind, int tier, int durability, int maximum, int quint) {
            this(base, serial, kind, tier, durability, maximum, quint, true);
        }

        // Bases containing the separator are stored Base64-encoded
        String id() { var safeBase = base.contains("~") ? "b64_" + Base64.getUrlEncoder()
                .withoutPadding().encodeToString(base.getBytes(StandardCharsets.UTF_8)) : base;
            // Gives 7 fields normally, 8 when quint > 0, and 9 (quint 0, then "false") when
            // unboosted. For example, durability 600, maximum 1000 and quint 3 end in
            // "~600~1000~3".
            return "inst~" + safeBase + "~" + serial + "~" + kind + "~" + tier + "~" + durability + "~"
                    + maximum + (!boosted ? "~0~false" : quint > 0 ? "~" + quint : ""); }
    }

    static Instance parse(Object raw) {
        // Non-strings, other prefixes and ids over 1,800 characters all parse to null.
        if (!(raw instanceof String id) || !id.startsWith("inst~") || id.length() > 1_800) return null;
        // The limit -1 keeps trailing empty fields, so "inst~...~" fails the count and number
        // checks instead of being trimmed.
        String[] p = id.split("~", -1);
        // The serial must be 32 lowercase hex digits, the form create() makes from a UUID without
        // dashes.
        if ((p.length != 7 && p.length != 8 && p.length != 9)
                || !p[1].matches("[1-9][0-9]*") && !p[1].matches("b64_[A-Za-z0-9_-]+")
                || !p[2].matches("[a-f0-9]{32}") || !KINDS.contains(p[3])) return null;
        try {
            int tier = Integer.parseInt(p[4]), durability = Integer.parseInt(p[5]), maximum = Integer.parseInt(p[6]);
            // The tier is 0–5 and must be 0 exactly when the kind is "none". The checks also need
            // 0 ≤ durability ≤ maximum ≤ 1,000,000.
            if (tier < 0 || tier > 5 || durability < 0 || maximum < 1
                    || maximum > 1_000_000 || durability > maximum
                    || tier == 0 != p[3].equals("none")) return null;
            String base = p[1].startsWith("b64_") ? new String(Base64.getUrlDecoder()
                    .decode(p[1].substring(4)), StandardCharsets.UTF_8) : p[1];
            // A decoded base must be numeric, an artifact spec, or a rune-crafted id.
            if (!base.matches("[1-9][0-9]*") && Artifacts.spec(base) == null && RuneCrafting.parse(base) == null) return null;
            // The quint is 0–25, and a ninth field must be exactly "true" or "false".
            int quint = p.length >= 8 ? Integer.parseInt(p[7]) : 0;
            if (quint < 0 || quint > 25 || p.length == 9 && !Set.of("true", "false").contains(p[8])) return null;
            // Number format errors and bad Base64 are both IllegalArgumentException and give null.
            return new Instance(base, p[2], p[3], tier, durability, maximum, quint,
                    p.length < 9 || p[8].equals("true"));
        } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Ids that are not instances are returned unchanged as their own base.
     */
    static String base(String id) { Instance i = parse(id); return i == null ? id : i.base; }

    /**
     * Re-creating from an existing instance keeps its serial, durability and maximum. A plain id
     * gets a new serial and full durability.
     */
    static Instance create(Game game, String id, String kind, int tier) {
        Game.require(game.world.equipment.definitions.get(id) != null, "Choose equipment.");
        Game.require(KINDS.contains(kind) && tier >= 0 && tier <= 5 && (tier == 0) == kind.equals("none"),
                "Invalid equipment modification.");
        Instance old = parse(id);
        int maximum = maximum(game, id);
        return new Instance(base(id), old == null ? UUID.randomUUID().toString().replace("-", "") : old.serial,
                kind, tier, old == null ? maximum : old.durability, maximum);
    }

    /**
     * Checks run in order: instance field, then the temp~ suffix, then artifact durability, then
     * the definition formula. With the defaults, minLevel 25 gives 1,000 + 25 × 20 = 1,500,
     * clamped to 1–1,000,000.
     */
    static int maximum(Game game, String id) {
        Instance instance = parse(id);
        if (instance != null) return instance.maximum;
        // A temp~ id carries its maximum as the number after its last "~".
        if (id.startsWith("temp~")) return Integer.parseInt(id.substring(id.lastIndexOf('~') + 1));
        ArtifactFormula.Spec artifact = Artifacts.spec(id);
        if (artifact != null) return Artifacts.durability(artifact);
        Equipment.Definition definition = game.world.equipment.definitions.get(id);
        Game.require(definition != null, "Choose equipment.");
        return (int) Math.max(1, Math.min(1_000_000, game.testing.integer("equipment.durability.base", 1_000) + (long) definition.value("minLevel")
                * game.testing.integer("equipment.durability.per.level", 20)));
    }

    static String description(Game game, String id) {
        Equipment.Definition definition = game.world.equipment.definitions.get(id);
        if (definition == null) return game.world.itemDescription(id);
        String text = definition.description();
        // Definitions without their own durability text show the full maximum, as for an unworn
        // copy.
        if (!text.contains("Durability:")) { int maximum = maximum(game, id); text += "; Durability: " + maximum + "/" + maximum; }
        return text + "; Weight: " + game.carrying.weight(id);
    }

    /**
     * Builds a per-copy definition: base stats plus the essence bonus, with a summary that shows
     * the essence and the current durability.
     */
    static Equipment.Definition definition(World world, Object rawId) {
        Instance instance = parse(rawId);
        if (instance == null) return null;
        Equipment.Definition base = world.equipment.definitions.get(instance.base);
        if (base == null) return null;
        Map<String, Integer> stats = new LinkedHashMap<>(base.stats());
        if (instance.tier > 0) {
            // The Life kind uses the Health column of the essence tables.
            int column = Arrays.asList(EssenceFormula.NAMES).indexOf(instance.kind.equals("Life") ? "Health" : instance.kind);
            ArtifactFormula.Spec artifact = Artifacts.spec(instance.base);
            // The artifact grade scales the bonus only while the copy is still boosted.
            int amount = EssenceFormula.bonus(base.value("minLevel"), instance.tier, column,
                    artifact != null && instance.boosted ? artifact.grade() / 100.0 : 0, 0);
            String stat = EssenceFormula.STATS[column];
            // The "elements" stat adds the same amount to all three resistances.
            if (stat.equals("elements")) for (String element : List.of("fireResist", "coldResist", "lightningResist")) stats.merge(element, amount, Integer::sum);
            else stats.merge(stat, amount, Integer::sum);
        }
        Map<String, String> labels = Map.ofEntries(Map.entry("damageMin", "Min. DAM"), Map.entry("damageMax", "Max. DAM"),
                Map.entry("damageBonus", "+ DAM"), Map.entry("magicMin", "Min. magic DAM"), Map.entry("magicMax", "Max. magic DAM"),
                Map.entry("magicBonus", "+ magic DAM"), Map.entry("castBonus", "+ CHTC"), Map.entry("hit", "CHTH"),
                Map.entry("hitBonus", "+ CHTH"), Map.entry("armor", "AC"), Map.entry("absorb", "ABS"),
                Map.entry("strength", "+ STR"), Map.entry("constitution", "+ CON"), Map.entry("dexterity", "+ DEX"),
                Map.entry("intelligence", "+ INT"), Map.entry("health", "+ HP"), Map.entry("mana", "+ MP"),
                Map.entry("minLevel", "Min level"), Map.entry("minStrength", "Min STR"), Map.entry("minConstitution", "Min CON"),
                Map.entry("minDexterity", "Min DEX"), Map.entry("minIntelligence", "Min INT"));
        // A TreeMap sorts the stats by key so the summary order is stable. Keys without a label
        // show as they are.
        String summary = String.join("; ", new TreeMap<>(stats).entrySet().stream().map(e -> labels
                .getOrDefault(e.getKey(), e.getKey()) + ": " + e.getValue()).toList());
        return new Equipment.Definition((String) rawId, base.slot(), Map.copyOf(stats), summary
                + (instance.tier > 0 ? "; Essence: " + instance.kind + " +" + instance.tier : "")
                + "; Durability: " + instance.durability + "/" + instance.maximum);
    }

    static World.Item item(World world, Object rawId) {
        Instance instance = parse(rawId); if (instance == null) return null;
        World.Item base = world.items.get(instance.base);
        // Returns null unless the base is both an item and an equipment definition. Otherwise the
        // name gains " of <kind> +<tier>" when the tier is above 0.
        return base == null || world.equipment == null || !world.equipment.definitions
                .containsKey(instance.base) ? null : new World.Item((String) rawId, base.name()
                + (instance.tier == 0 ? "" : " of " + instance.kind + " +" + instance.tier),
                base.type(), base.buy(), base.sell(), base.power(), base.avatar());
    }

    static void replace(Account account, String oldId, String newId) {
        Game.require(account.count(oldId) > 0, "The selected item is no longer in your bag.");
        // The worn map is read before the counts change, and only the first slot holding the old
        // id is switched to the new one.
        Map<String, String> worn = account.worn(); account.add(oldId, -1); account.add(newId, 1);
        for (var entry : worn.entrySet()) if (entry.getValue().equals(oldId)) {
            account.setEquipment(entry.getKey(), newId); break;
        }
    }

    /**
     * Wears every equipment slot at once.
     */
    static void wear(Game game, Game.Player player) { wear(game, player, Set.copyOf(Equipment.SLOTS)); }

    /**
     * Only RIGHT-slot items wear on a weapon hit.
     */
    static void weaponHit(Game game, Game.Player player) {
        Set<String> slots = new HashSet<>();
        for (var worn : player.account.worn().entrySet()) {
            var definition = game.world.equipment.definitions.get(worn.getValue());
            Instance instance = parse(worn.getValue());
            if (definition != null && definition.slot().equals("RIGHT")) {
                // Staves only wear on every second hit
                if (!base(worn.getValue()).startsWith("temp~") && game.skillEffects.weaponKinds.getOrDefault(
                        RuneCrafting.base(worn.getValue()), "").equals("Staff")) {
                    // The counter key uses the serial when there is one, so it follows the copy
                    // through the id changes that wear makes.
                    String counter = "staff-hit-" + (instance == null ? worn.getValue() : instance.serial);
                    int hits = player.account.toolUses.getOrDefault(counter, 0) + 1;
                    // The first hit stores 1 and skips this slot. The second hit clears the
                    // counter and wears the staff.
                    if (hits < 2) { player.account.toolUses.put(counter, hits); continue; }
                    player.account.toolUses.remove(counter);
                }
                slots.add(worn.getKey());
            }
        }
        wear(game, player, slots);
    }

    /**
     * Every slot with a definition except RIGHT wears when the player is hit.
     */
    static void armorHit(Game game, Game.Player player) {
        Set<String> slots = new HashSet<>();
        for (var worn : player.account.worn().entrySet()) {
            var definition = game.world.equipment.definitions.get(worn.getValue());
            if (definition != null && !definition.slot().equals("RIGHT")) slots.add(worn.getKey());
        }
        wear(game, player, slots);
    }

    /**
     * Casting wears every staff slot on each cast, without the every-second-hit counter.
     */
    static void spellCast(Game game, Game.Player player) {
        Set<String> slots = new HashSet<>();
        for (var worn : player.account.worn().entrySet())
            if (game.skillEffects.weaponKinds.getOrDefault(RuneCrafting.base(worn.getValue()),
                    "").equals("Staff")) slots.add(worn.getKey());
        wear(game, player, slots);
    }

    private static void wear(Game game, Game.Player player, Set<String> slots) {
        // Setting the config value to 0 turns off all wear, including the artifact crafting wear
        // below.
        if (game.testing.integer("equipment.wear.enabled", 1) == 0) return;
        ArtifactCrafting.wear(game, player, slots);
        // Iterates over a copy of the worn entries so that the equipment changes made inside the
        // loop do not affect it.
        for (var worn : new ArrayList<>(player.account.worn().entrySet())) {
            String raw = worn.getValue();
            if (!slots.contains(worn.getKey()) || !game.world.equipment.definitions.containsKey(raw)) continue;
            Instance instance = parse(raw);
            // Titanium artifacts lose durability only once every configured number of uses
            boolean artifact = Artifacts.spec(base(raw)) != null && !base(raw).startsWith("temp~");
            // With the default interval of 10, uses 1–9 are only counted, and the tenth lowers
            // durability.
            if (artifact) {
                String counter = "platinum-wear-" + (instance == null ? raw : instance.serial);
                int count = player.account.toolUses.getOrDefault(counter, 0) + 1;
                int interval = game.testing.integer("equipment.platinum.wear.every", 10);
                if (count < interval) { player.account.toolUses.put(counter, count); continue; }
                player.account.toolUses.remove(counter);
                // Plain artifact, numeric and rune ids become instances at their first real wear,
                // starting at full durability.
                if (instance == null) instance = create(game, raw, "none", 0);
            }
            if (instance == null && (raw.matches("[1-9][0-9]*") || RuneCrafting.parse(raw) != null))
                instance = create(game, raw, "none", 0);
            if (instance == null) continue;
            // A copy already at 0 durability is only unequipped.
            if (instance.durability == 0) {
                player.account.setEquipment(worn.getKey(), "");
                continue;
            }
            int next = instance.durability - 1;
            // Essence tiers drop as durability crosses each fifth of the maximum
            int essenceBefore = (int) (5L * (instance.maximum - next) / instance.maximum
                    - 5L * (instance.maximum - instance.durability) / instance.maximum);
            // temp~ items keep their tier. Artifacts lose one tier only when reaching 0, and other
            // items lose a tier per crossed fifth.
            int tier = instance.base.startsWith("temp~") ? instance.tier
                    : Math.max(0, instance.tier - (Artifacts.spec(instance.base) != null
                            ? next == 0 ? 1 : 0 : essenceBefore));
            Instance before = new Instance(instance.base, instance.serial,
                    tier == 0 ? "none" : instance.kind, tier, next, instance.maximum,
                    instance.quint, instance.boosted);
            // Crafted temp~ items are removed from the bag at 0 rather than kept broken.
            if (next == 0 && instance.base.startsWith("temp~")) {
                player.account.add(raw, -1);
                player.account.setEquipment(worn.getKey(), "");
                game.event(player, "Your crafted artifact has worn out.");
                continue;
            }
            // The worn copy is swapped for the new id in both the bag and its slot.
            replace(player.account, raw, before.id());
            // A copy that just reached 0 stays in the bag but is unequipped.
            if (before.durability == 0) {
                player.account.setEquipment(worn.getKey(), "");
                game.event(player, game.world.items.get(before.id()).name()
                        + " is broken. Repair it before equipping it again.");
            }
        }
    }

    /**
     * Repairs only outside combat, in a SHOP or LAB room, and only on worn, non-crafted,
     * non-artifact instances the player carries.
     */
    static void repair(Game game, Game.Player player, String id) {
        Game.require(player.target.isEmpty(), "Finish combat before repairing.");
        Game.require(Set.of("SHOP", "LAB").contains(game.world.rooms.get(player.account.room).kind()),
                "Visit a shop or laboratory for repairs.");
        Instance instance = parse(id); Game.require(instance != null && player.account.count(id) > 0,
                "Select a worn equipment instance.");
        Game.require(!instance.base.startsWith("temp~"), "Crafted artifacts cannot be repaired.");
        Game.require(instance.durability < instance.maximum, "This item is already fully repaired.");
        Game.require(Artifacts.spec(instance.base) == null,
                "Repair Titanium equipment with Blacksmith Oil in a laboratory.");
        // The cost is the missing points × the gold per point, at least 1. At the default rate,
        // maximum 1,500 with durability 1,200 costs 300.
        long cost = Math.max(1, (long) (instance.maximum - instance.durability)
                * game.testing.integer("equipment.repair.gold.per.point", 1));
        Game.require(Amounts.has(player.account.gold, cost),
                "Not enough gold. Repair costs " + cost + ".");
        player.account.gold = player.account.gold.subtract(Amounts.n(cost));
        // Durability is reset to the maximum, keeping the serial, essence, quint and boosted flag.
        replace(player.account, id, new Instance(instance.base, instance.serial, instance.kind,
                instance.tier, instance.maximum, instance.maximum, instance.quint, instance.boosted).id());
        game.event(player, "Equipment repaired for " + cost + " gold.");
    }
}
