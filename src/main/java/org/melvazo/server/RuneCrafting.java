/*
 * Rune enchantments are stored inside item ids of the form "ench~<Base64 base
 * id>~fire~cold~lightning~cast". parse turns such an id back into an Enchantment, and definition
 * and item use that to build equipment stats and inventory entries from the base item. load reads
 * runes.tsv and registers the CHTC scroll. In laboratory rooms, state lists the rune recipes, and
 * action handles READ, then PREPARE, then COOK. PREPARE fills player.lab with the chosen item and
 * its ingredients. COOK checks that player.lab still holds them, consumes them, and swaps the item
 * id for the enchanted one.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/** Rune enchantment stored in the equipment item instance. */
final class RuneCrafting {
    /**
     * One runes.tsv row: the level is the equipment minLevel the rune needs, and stat is the
     * resistance key it raises.
     */
    record Rune(String id, String name, int level, String stat) {}
    record Enchantment(String base, int fire, int cold, int lightning, int cast) {
        /**
         * The base id is Base64-URL encoded, so a '~' inside it cannot break the split in parse;
         * base "12" gives "ench~MTI~3~0~0~0" for fire 3.
         */
        String id() { return "ench~" + Base64.getUrlEncoder().withoutPadding().encodeToString(base.getBytes(StandardCharsets.UTF_8)) + "~" + fire + "~" + cold + "~" + lightning + "~" + cast; } }
    /**
     * Returns null for anything that is not a well-formed id; the catch also covers
     * NumberFormatException, which is a subclass, and bad Base64.
     */
    static Enchantment parse(Object value) { try {
        if (!(value instanceof String text) || !text.startsWith("ench~") || text.length() > 1500) return null;
        // A well-formed id has exactly six parts: the prefix, the encoded base and four amounts.
        String[] part = text.split("~"); if (part.length != 6) return null;
        String item = new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8);
        // The decoded base must be a positive number or a known Artifacts spec.
        if (!item.matches("[1-9][0-9]*") && Artifacts.spec(item) == null) return null;
        // Each amount must be in 0..10000, which is the same upper bound action applies to a new
        // amount.
        int[] value_ = new int[4]; for (int i = 0; i < value_.length; i++) { value_[i] = Integer.parseInt(part[i + 2]); if (value_[i] < 0 || value_[i] > 10000) return null; }
        return new Enchantment(item, value_[0], value_[1], value_[2], value_[3]);
    } catch (IllegalArgumentException exception) { return null; } }
    /**
     * Adds each positive amount onto the base stats; base fireResist 5 with fire 2 gives 7 and
     * appends "; Rune fireResist: +2" to the description.
     */
    static Equipment.Definition definition(World world, Object id) {
        Enchantment enchantment = parse(id); if (enchantment == null) return null; var base = world.equipment.definitions.get(enchantment.base()); if (base == null) return null;
        var stats = new LinkedHashMap<>(base.stats()); String[] keys = {"fireResist", "coldResist", "lightningResist", "castBonus"}; int[] values = {enchantment.fire(), enchantment.cold(), enchantment.lightning(), enchantment.cast()};
        String description = base.description(); for (int i = 0; i < 4; i++) if (values[i] > 0) { stats.merge(keys[i], values[i], Integer::sum); description += "; Rune " + keys[i] + ": +" + values[i]; }
        return new Equipment.Definition(id.toString(), base.slot(), Map.copyOf(stats), description);
    }
    /**
     * Copies the base item's prices, type, power and avatar, and only changes the name, so a runed
     * item trades like its base.
     */
    static World.Item item(World world, Object id) { Enchantment enchantment = parse(id); if (enchantment == null) return null; World.Item base = world.items.get(enchantment.base()); return base == null ? null : new World.Item(id.toString(), base.name() + " [runed]", base.type(), base.buy(), base.sell(), base.power(), base.avatar()); }
    /**
     * Each non-blank line not starting with '#' must have at least four tab-separated columns (id,
     * name, numeric level, stat), or the split or parseInt fails and the exception escapes. A
     * repeated id keeps the last row.
     */
    static Map<String, Rune> load(World world, Path data) throws IOException {
        var runes = new LinkedHashMap<String, Rune>(); Path file = data.resolve("runes.tsv");
        if (Files.exists(file)) for (String line : Files.readAllLines(file)) if (!line.isBlank() && !line.startsWith("#")) {
            String[] p = line.split("\t"); runes.put(p[0], new Rune(p[0], p[1], Integer.parseInt(p[2]), p[3])); world.itemDescriptions.put(p[0], "Laboratory component: enchants " + p[3] + " on equipment of level " + p[2] + " or higher. Place equipment on the table and choose Apply rune."); }
        // The scroll is registered even when runes.tsv is missing.
        world.items.put("scroll_chtc", new World.Item("scroll_chtc", "Scroll of Staff Enchantment (CHTC)", "ENCHANT_SCROLL", 100, -1, 0, "item-3655.gif"));
        world.itemDescriptions.put("scroll_chtc", "In a laboratory, select an unequipped staff and choose Enchant CHTC. Consumes this scroll and one rune of each element at the same level. Replaces a weaker enchantment; does not stack repeatedly.");
        return Map.copyOf(runes);
    }
    /**
     * Only "runework~cast" gets the staff text; every other id, including "", gets the generic
     * rune text.
     */
    static String text(String id) { return id.equals("runework~cast") ? "Place one unequipped staff on the table. Carry a CHTC scroll and one Cold, Flame and Lightning rune of the same level. PREPARE selects the strongest usable set. BREW consumes the scroll and runes and permanently improves CHTC." : "Place one unequipped equipment item on the table. PREPARE adds the selected elemental rune. BREW consumes it and permanently improves its matching resistance. The item must meet the rune's level. A weaker/equal enchantment cannot replace a stronger one."; }
    /**
     * Outside LAB rooms nothing is sent; inside, there is one recipe per carried rune, plus the
     * staff recipe while a scroll is carried.
     */
    static void state(Game game, Game.Player player, List<Wire.Frame> frames) { if (!game.world.rooms.get(player.account.room).kind().equals("LAB")) return;
        for (Rune rune : game.world.runes.values()) if (player.account.count(rune.id()) > 0) frames.add(Wire.of("RECIPE", "runework~" + rune.id(), "Apply " + rune.name(), rune.id(), "", 1, text("")));
        if (player.account.count("scroll_chtc") > 0) frames.add(Wire.of("RECIPE", "runework~cast", "Enchant staff CHTC", "scroll_chtc", "", 1, text("runework~cast")));
    }
    /**
     * Returns false for frames it does not handle, so other handlers can take them; from here on,
     * failures are reported through Game.require messages.
     */
    static boolean action(Game game, Game.Player player, Wire.Frame frame) { if (!Set.of("LAB_READ", "LAB_PREPARE", "LAB_COOK").contains(frame.op()) || frame.fields().isEmpty() || !frame.at(0).startsWith("runework~")) return false;
        Game.require(game.world.rooms.get(player.account.room).kind().equals("LAB") && player.target.isEmpty(), "Use a laboratory outside combat.");
        String runeId = frame.at(0).substring("runework~".length()); boolean staff = runeId.equals("cast"); Game.require(staff || game.world.runes.containsKey(runeId), "Unknown rune.");
        if (frame.op().equals("LAB_READ")) { player.peer.send(List.of(Wire.of("SCROLL_TEXT", "Rune enchantment", text(frame.at(0))))); return true; }
        // PREPARE and COOK must name exactly one item: a second field equal to "1".
        Game.require(frame.fields().size() == 2 && frame.at(1).equals("1"), "Enchant one item at a time.");
        // Exactly one table entry may be an equipment definition; that entry is the item to
        // enchant.
        List<String> equipment = player.lab.keySet().stream().filter(game.world.equipment.definitions::containsKey).toList(); Game.require(equipment.size() == 1, "Select one equipment item on the table first.");
        // The count must exceed the equipped count, so at least one copy is unequipped.
        String itemId = equipment.get(0); Account account = player.account; Game.require(account.count(itemId) > account.equippedCount(itemId), "Unequip the selected item first.");
        var definition = game.world.equipment.definitions.get(itemId); var needed = new LinkedHashMap<String, Integer>(); int level;
        // The staff test looks up the fully stripped base id, first in weaponKinds and then in
        // Artifacts.kind.
        if (staff) { Game.require(game.skillEffects.weaponKinds.getOrDefault(base(itemId), Artifacts.kind(base(itemId)) == null ? "" : Artifacts.kind(base(itemId))).equals("Staff"), "CHTC enchantment requires a staff."); needed.put("scroll_chtc", 1);
            // These are the rune levels the item qualifies for, highest first.
            List<Integer> tiers = game.world.runes.values().stream().map(Rune::level).distinct().filter(value -> value <= definition.value("minLevel")).sorted(Comparator.reverseOrder()).toList(); Integer selectedTier = null;
            // Takes the highest tier at which the carried runes cover three distinct stats; for
            // minLevel 30, with all three runes carried at 20 but only fire at 30, the tier is 20.
            for (int tier : tiers) if (game.world.runes.values().stream().filter(candidate -> candidate.level() == tier && account.count(candidate.id()) > 0).map(Rune::stat).distinct().toList().size() == 3) { selectedTier = tier; break; } Game.require(selectedTier != null, "Carry all three elemental runes at the same usable level."); level = selectedTier;
            // Uses the first carried rune for each element at the chosen tier.
            for (String stat : List.of("fireResist", "coldResist", "lightningResist")) { Rune rune = game.world.runes.values().stream().filter(candidate -> candidate.level() == level && candidate.stat().equals(stat) && account.count(candidate.id()) > 0).findFirst().orElseThrow(); needed.put(rune.id(), 1); }
        } else { Rune rune = game.world.runes.get(runeId); level = rune.level(); Game.require(level <= definition.value("minLevel"), "Equipment level is below this rune's requirement."); needed.put(runeId, 1); }
        // Re-checks that every ingredient is carried before any change is made.
        for (var requirement : needed.entrySet()) Game.require(account.count(requirement.getKey()) >= requirement.getValue(), "Missing " + game.world.items.get(requirement.getKey()).name() + ".");
        // itemId may carry instance data; base strips it, and an item with no enchantment starts
        // from zeros.
        ItemInstances.Instance instance = ItemInstances.parse(itemId); String assetId = ItemInstances.base(itemId); Enchantment old = parse(assetId); if (old == null) old = new Enchantment(assetId, 0, 0, 0, 0);
        // The strength defaults to level/10+1 with a minimum of 1 (level 25 gives 3) and can be
        // overridden per level by the testing config.
        int amount = game.testing.integer("rune.enchant.level." + level, Math.max(1, level / 10 + 1)); Game.require(amount > 0 && amount <= 10000, "Invalid rune strength configuration.");
        String stat = staff ? "castBonus" : game.world.runes.get(runeId).stat(); int current = switch(stat) { case "fireResist" -> old.fire(); case "coldResist" -> old.cold(); case "lightningResist" -> old.lightning(); default -> old.cast(); };
        // A new amount must be strictly greater than the current one, so equal rebrews are
        // refused. PREPARE replaces the table contents with the item plus the needed ingredients.
        Game.require(amount > current, "This item already has an equal or stronger enchantment."); if (frame.op().equals("LAB_PREPARE")) { player.lab.clear(); player.lab.put(itemId, 1); player.lab.putAll(needed); game.event(player, "Rune ingredients prepared. Press BREW."); return true; }
        // COOK only checks the needed ingredients against what PREPARE placed on the table.
        for (var requirement : needed.entrySet()) Game.require(player.lab.getOrDefault(requirement.getKey(), 0) == requirement.getValue(), "Press PREPARE first.");
        // Only the targeted stat changes; the other amounts carry over from the old enchantment.
        Enchantment updated = new Enchantment(old.base(), stat.equals("fireResist") ? amount : old.fire(), stat.equals("coldResist") ? amount : old.cold(), stat.equals("lightningResist") ? amount : old.lightning(), staff ? amount : old.cast());
        // Reattaches serial, durability and other instance data to the new enchanted id.
        String updatedId = updated.id(); if (instance != null) updatedId = new ItemInstances.Instance(updatedId, instance.serial(), instance.kind(), instance.tier(), instance.durability(), instance.maximum(), instance.quint(), instance.boosted()).id();
        for (var requirement : needed.entrySet()) account.add(requirement.getKey(), -requirement.getValue());
        // The table is cleared after a successful brew, so another COOK needs a new PREPARE.
        ItemInstances.replace(account, itemId, updatedId); player.lab.clear(); Professions.award(game, player, "Alchemy", 1L); game.event(player, "Enchantment complete: +" + amount + " " + stat + "."); return true; }
    /**
     * Strips the instance data first, then any enchantment, giving the plain base id.
     */
    static String base(String id) { String equipped = ItemInstances.base(id); Enchantment enchantment = parse(equipped); return enchantment == null ? equipped : enchantment.base(); }
}
