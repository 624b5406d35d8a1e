/*
 * Resolves artifact item ids of several forms into specs and derives what the server shows or
 * sells from them. spec is the central step: it unwraps personal artifacts, enchanted ids (through
 * their base) and ten-part crafted temp~ ids before parsing with ArtifactFormula, and definition,
 * item and kind all build on it. item also recognises scrolls through ArtifactCrafting. The shop
 * side maps shop rooms 25 to 28 to the artifact types they sell, prices single offers and builds
 * the full modifier-40 catalogue.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

final class Artifacts {
    /**
     * Fixed full durability shown for non-crafted artifacts: 6000 for weapon types (10 and up),
     * 3000 otherwise.
     */
    static int durability(ArtifactFormula.Spec spec) { return spec.type() >= 10 ? 6000 : 3000; }

    static ArtifactFormula.Spec spec(Object item) {
        var personal = PersonalArtifacts.parse(item);
        if (personal != null) return personal.artifact();
        // An enchanted id is replaced by its base, which then falls through the temp~ and plain
        // checks below, so an enchanted crafted item still resolves.
        if (item instanceof String id && id.startsWith("ench~")) {
            var rune = RuneCrafting.parse(id); if (rune == null) return null;
            item = rune.base();
        }
        if (item instanceof String id && id.startsWith("temp~")) {
            // A crafted id needs ten parts, a 32-character lowercase hex field at index 8 and a
            // durability of 1 to 500 at index 9; parts 1 to 7 are then reparsed as a plain art~
            // spec.
            String[] part = id.split("~"); if (part.length != 10 || !part[8].matches("[a-f0-9]{32}")) return null;
            try { int durability = Integer.parseInt(part[9]); if (durability < 1 || durability > 500) return null; }
            catch (NumberFormatException ignored) { return null; }
            return ArtifactFormula.parse("art~" + String.join("~", Arrays.copyOfRange(part, 1, 8)));
        }
        return ArtifactFormula.parse(item);
    }

    static Equipment.Definition definition(Object item) {
        var spec = spec(item); if (spec == null) return null;
        var result = ArtifactFormula.playable(spec);
        // Crafted ids show their remaining durability out of 500, taken from the text after the
        // last ~; other artifacts show durability(spec) as both current and maximum.
        return new Equipment.Definition((String)item, ArtifactFormula.SLOTS[spec.type()],
                result.stats(), ArtifactFormula.description(result) + (item.toString().startsWith("temp~")
                ? "; Durability: " + item.toString().substring(item.toString().lastIndexOf('~') + 1) + "/500"
                : "; Durability: " + durability(spec) + "/" + durability(spec)));
    }

    static World.Item item(Object item) {
        // Personal artifacts come first with their own title, level and artwork, then scrolls, and
        // only then plain and crafted specs, where crafted ones get a (crafted) suffix.
        var fixed = PersonalArtifacts.parse(item);
        if (fixed != null) return new World.Item((String)item,
                fixed.title() + " [" + fixed.artifact().level() + "]",
                fixed.artifact().type() >= 10 ? "WEAPON" : "EQUIPMENT", 0, -1, 0, fixed.artwork());
        var scroll = ArtifactCrafting.scroll(item);
        if (scroll != null) return scroll;
        var spec = spec(item); if (spec == null) return null;
        return new World.Item((String)item, spec.name()
                + (item.toString().startsWith("temp~") ? " (crafted)" : ""),
                spec.type() >= 10 ? "WEAPON" : "EQUIPMENT", 0, -1, 0,
                ArtifactArtwork.image(spec));
    }

    static boolean shop(World.Room room) {
        // Artifact shops are SHOP rooms whose mapType is 25, 26, 27 or 28.
        return room.kind().equals("SHOP") && Set.of(25,26,27,28).contains(room.mapType());
    }

    static boolean accepts(World.Room room, int type) {
        if (!shop(room)) return false;
        // Each artifact shop takes a fixed set of types: 25 all weapon types, 26 types 0, 2, 3 and
        // 5, 27 types 4, 6, 7 and 8, and 28 types 1 and 9.
        return switch (room.mapType()) { case 25 -> type >= 10;
            case 26 -> Set.of(0,2,3,5).contains(type);
            case 27 -> Set.of(4,6,7,8).contains(type);
            case 28 -> type == 1 || type == 9; default -> false; };
    }

    static ShopStock.Offer offer(World.Room room, String id) {
        // Scrolls cost 20 platinum for weapon types and 10 for the rest, and a type the room
        // doesn't accept gives null.
        var scroll = ArtifactCrafting.scroll(id);
        if (scroll != null) {
            var spec = ArtifactCrafting.scrollSpec(id);
            return accepts(room, spec.type()) ? new ShopStock.Offer(id, spec.type() >= 10 ? 20 : 10, -1, "PLATINUM") : null;
        }
        // Parses with ArtifactFormula directly rather than through spec, so personal, enchanted
        // and crafted forms are not unwrapped here.
        var spec = ArtifactFormula.parse(id);
        return spec != null && accepts(room, spec.type())
                ? new ShopStock.Offer(id, ArtifactFormula.calculate(spec).price(), -1, "PLATINUM") : null;
    }

    static String kind(Object item) {
        // Only weapon types 10 to 15 have a kind name; every other type returns null.
        var spec = spec(item); if (spec == null) return null;
        return switch (spec.type()) {
            case 10 -> "Blade"; case 11 -> "Axe"; case 12 -> "Maul"; case 13 -> "Polearm";
            case 14 -> "Staff"; case 15 -> "Dagger"; default -> null; };
    }

    static List<ShopStock.Offer> catalogue(World.Room room) {
        var offers = new ArrayList<ShopStock.Offer>();
        // Lists every accepted type at every LEVELS entry, with modifier 40 only. Types below 10
        // get fields 0, 16, 0, 1; Staff type 14 gets 3, 3, 0, 0; types 10, 12 and 15 get 7, 9, 0,
        // 0; types 11 and 13 get 9, 7, 0, 0.
        for (int type = 0; type < 16; type++) if (accepts(room, type))
            for (int level : ArtifactFormula.LEVELS) for (int modifier : new int[]{40})
                // Default stat choices per artifact type for the shop listing.
                offers.add(offer(room, new ArtifactFormula.Spec(type, level, modifier,
                        type < 10 ? 0 : type == 14 ? 3 : Set.of(10,12,15).contains(type) ? 7 : 9,
                        type < 10 ? 16 : type == 14 ? 3 : Set.of(10,12,15).contains(type) ? 9 : 7,
                        0, type < 10 ? 1 : 0).id()));
        return offers;
    }
}
