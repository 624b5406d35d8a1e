/*
 * Turns artifact scrolls into crafted artifacts that wear out, inside laboratory rooms. scrollSpec
 * is the shared parser that scroll, text, state and action all go through, and Artifacts uses
 * scroll to describe scroll items. state lists one recipe per scroll and grade for the client.
 * action then handles reading, placing ingredients on player.lab, and cooking, which needs those
 * ingredients already placed by a prepare. wear lowers the durability kept at the end of each
 * crafted id in the given equipment slots.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

final class ArtifactCrafting {
    /**
     * Accepts only String ids of exactly six ~-separated parts and rebuilds them with 100 and 40
     * inserted after the type, so "artscroll~3~1~2~3~4" is parsed as "art~3~100~40~1~2~3~4";
     * anything else yields null.
     */
    static ArtifactFormula.Spec scrollSpec(Object item) {
        if (!(item instanceof String id) || !id.startsWith("artscroll~")) return null;
        String[] p = id.split("~");
        if (p.length != 6) return null;
        return ArtifactFormula.parse("art~" + p[1] + "~100~40~" + String.join("~", Arrays.copyOfRange(p, 2, 6)));
    }

    static World.Item scroll(Object item) {
        var s = scrollSpec(item);
        // The label uses field a for weapon types (10 and up) and field c for the rest.
        return s == null ? null : new World.Item((String)item,
            "Scroll: " + ArtifactFormula.TYPES[s.type()] + " (" + ArtifactFormula.LABELS[s.type() >= 10 ? s.a() : s.c()] + ")",
            "RECIPE", 0, -1, 0, ArtifactArtwork.scroll(s));
    }

    static String text(String id) {
        var s = scrollSpec(id);
        return s == null ? "" : "Creates " + ArtifactFormula.TYPES[s.type()] +
                " with 500 durability at your nearest lower equipment level. Requires character level 100. Modifier 0.4: scroll only; 0.75: add Titanium Ethalon 0.75; 1.0: add Titanium Ethalon 1.0. Scroll and ethalon are consumed.";
    }

    static void state(Game game, Game.Player player, List<Wire.Frame> frames) {
        // Recipes are listed only while the player stands in a LAB room; elsewhere nothing is
        // added to frames.
        if (!game.world.rooms.get(player.account.room).kind().equals("LAB")) return;
        // Each scroll yields three frames keyed "id@40", "id@75" and "id@100" and shown as 0.4,
        // 0.75 and 1.0; action later splits that key on @.
        for (String id : player.account.inventory.keySet())
            if (scrollSpec(id) != null)
            for (int grade : new int[]{40, 75, 100})
                frames.add(Wire.of("RECIPE", id + "@" + grade,
                        scroll(id).name() + " / " + grade / 100.0, id, "", 1, text(id)));
    }

    static boolean action(Game game, Game.Player player, Wire.Frame frame) {
        // Returning false lets other lab handlers take ops or ids that are not artifact scrolls;
        // past this point every problem is raised through Game.require instead.
        if (!Set.of("LAB_PREPARE", "LAB_COOK", "LAB_READ").contains(frame.op())
                || frame.fields().isEmpty() || !frame.at(0).startsWith("artscroll~")) return false;
        Game.require(game.world.rooms.get(player.account.room).kind().equals("LAB") && player.target.isEmpty(), "Use a laboratory outside combat.");
        String[] part = frame.at(0).split("@");
        Game.require(part.length == 2, "Choose artifact grade.");
        var s = scrollSpec(part[0]); Game.require(s != null, "Invalid artifact scroll.");
        int grade = Integer.parseInt(part[1]);
        Game.require(Set.of(40,75,100).contains(grade), "Crafted artifacts support 0.4, 0.75 and 1.0.");
        // Reading needs only a valid scroll and grade, not the quantity, level or ingredient
        // checks below.
        if (frame.op().equals("LAB_READ")) {
            player.peer.send(List.of(Wire.of("SCROLL_TEXT", scroll(part[0]).name(), text(part[0])))); return true;
        }
        // Prepare and cook both carry a quantity field that must be exactly "1".
        Game.require(frame.fields().size() == 2 && frame.at(1).equals("1"), "Brew one artifact at a time.");
        Account account = player.account;
        Game.require(account.level >= 100, "Artifact creation requires level 100.");
        // Grade 40 needs only the scroll, while grades 75 and 100 each add one fixed extra item;
        // the TreeMap keeps checks and messages in a stable order.
        String ethalon = grade == 75 ? "47687" : grade == 100 ? "47688" : "";
        Map<String,Integer> required = new TreeMap<>(); required.put(part[0], 1);
        if (!ethalon.isEmpty()) required.put(ethalon, 1);
        // Presence is enough because every requirement is a single unit.
        for (String item : required.keySet()) Game.require(account.count(item) > 0, "Missing " + game.world.items.get(item).name() + ".");

        if (frame.op().equals("LAB_PREPARE")) {
            // Preparing replaces whatever was on the table and takes nothing from the inventory
            // yet.
            player.lab.clear(); player.lab.putAll(required);
            game.event(player, "Artifact ingredients placed on the table."); return true;
        }

        // Cooking is allowed only once each required item has been placed on the table.
        for (String item : required.keySet()) Game.require(player.lab.getOrDefault(item, 0) > 0,
                "Place the scroll and required ethalon on the table first.");
        // Picks the highest LEVELS entry not above the character level and falls back to 100 if
        // there is none; if levels 100 and 120 were listed, a level-119 character would get 100.
        int grantedLevel = Arrays.stream(ArtifactFormula.LEVELS).filter(level -> level <= account.level).max(Integer::compare).orElse(100);
        // Swaps the first four characters of the spec id for "temp~" and appends a 32-hex-digit
        // random suffix and durability 500. This gives the ten-part form that Artifacts.spec
        // checks, and the suffix makes each crafted copy a separate inventory key.
        String artifact = "temp~" + new ArtifactFormula.Spec(s.type(), grantedLevel, grade, s.a(), s.b(), s.c(), s.d()).id().substring(4)
                + "~" + java.util.UUID.randomUUID().toString().replace("-", "") + "~500";
        // Changes are staged on a copy: each ingredient drops by one, zero counts are removed, and
        // the live inventory and table are replaced only after requireInventory returns.
        Map<String,Integer> staged = new TreeMap<>(account.inventory);
        for (String item : required.keySet()) { int v = staged.get(item) - 1; if (v == 0) staged.remove(item); else staged.put(item, v); }
        staged.put(artifact, 1);
        game.carrying.requireInventory(account, staged);
        account.inventory.clear(); account.inventory.putAll(staged);
        player.lab.clear();
        game.event(player, "Created " + game.world.items.get(artifact).name() + " with 500 durability.");
        return true;
    }

    static void wear(Game game, Game.Player player, Set<String> slots) {
        // Iterates a copy because setEquipment rewrites slots during the loop.
        for (var entry : new ArrayList<>(player.account.worn().entrySet())) {
            String value = entry.getValue();
            // Only crafted items in the listed slots wear; other equipment is left as it is.
            if (!slots.contains(entry.getKey()) || !value.startsWith("temp~") || Artifacts.spec(value) == null) continue;
            int id = value.lastIndexOf('~');
            // Durability is the last ~ field, so "...~500" becomes "...~499". One old copy is
            // removed and one copy under the new id is added and equipped, while reaching zero
            // empties the slot instead.
            int remaining = Integer.parseInt(value.substring(id + 1)) - 1;
            player.account.add(value, -1);
            if (remaining == 0) { player.account.setEquipment(entry.getKey(), ""); game.event(player, "Your crafted artifact has worn out."); }
            else { String worn = value.substring(0, id + 1) + remaining; player.account.add(worn, 1); player.account.setEquipment(entry.getKey(), worn); }
        }
    }
}
