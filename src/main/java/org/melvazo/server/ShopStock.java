/*
 * Loads shop price tables from tab-separated files in a data directory, then answers per-room
 * questions: what a room lists for sale, the single offer for an item id, whether the room will
 * buy an item, and for how much. The constructor reads categories, exclusions and market classes
 * before the stock files, because load consults the exclusions and market classes. The shared
 * locations map is then filled in layers: the two stock files, the scribe scroll and the platinum
 * alchemy rows. A later layer replaces an earlier price for the same room and item. offers builds
 * room listings from these maps, and offer and resale both read through it.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.melvazo.shared.ArtifactFormula;
import org.melvazo.shared.ShopKinds;

final class ShopStock {
    /**
     * Prices are whole units of the named currency; a sell of -1 is the lowest value validation
     * allows and is what this class uses for offers that have no sell price.
     */
    record Offer(String id, int buy, int sell, String currency) { }

    final World world;
    /**
     * Room id to that room's offers keyed by item id; LinkedHashMap keeps first-seen order, and
     * replacing an item's offer keeps its old position.
     */
    final Map<Integer, Map<String, Offer>> locations = new HashMap<>();
    /**
     * Used only while regionalScribeStock is set, and then only for absolute SCRIBE rooms, where
     * it replaces every other source of scribe stock.
     */
    final Map<Integer, Map<String, Offer>> regionalScribes = new HashMap<>();
    boolean regionalScribeStock;
    final Map<String, String> markets = new HashMap<>();
    final Set<String> alchemyItems = new HashSet<>();
    /**
     * Lowest GOLD buy price per item over the stock-file rows in absolute rooms, recorded even for
     * excluded items; resale falls back on it.
     */
    final Map<String, Integer> referenceGold = new HashMap<>();
    final Map<String, String> categories = new HashMap<>();
    final Set<String> excluded = new HashSet<>();

    ShopStock(World world, Path directory) throws IOException {
        this.world = world;
        var categoryPath = directory.resolve("item-categories.tsv");
        var excludedPath = directory.resolve("shop-excluded-items.tsv");
        if (Files.exists(categoryPath)) {
            // A kept line needs at least one tab; everything after the first tab, tabs included,
            // becomes the category.
            for (var line : Files.readAllLines(categoryPath)) if (!line.isBlank() && !line.startsWith("#")) {
                var parts = line.split("\t", 2);
                categories.put(parts[0], parts[1]);
            }
        }
        if (Files.exists(excludedPath)) for (var line : Files.readAllLines(excludedPath)) if (!line.isBlank() && !line.startsWith("#")) {
            excluded.add(line.split("\t", 2)[0]);
        }
        var marketPath = directory.resolve("item-market.tsv");
        if (Files.exists(marketPath)) for (var line : Files.readAllLines(marketPath)) if (!line.isBlank() && !line.startsWith("#")) {
            // A limit of -1 keeps trailing empty columns; any class other than exactly ORDINARY or
            // ARTIFACT rejects the whole directory.
            var values = line.split("\t", -1);
            if (values.length < 2 || !Set.of("ORDINARY", "ARTIFACT").contains(values[1])) {
                throw new IOException("Invalid item market");
            }
            markets.put(values[0], values[1]);
        }
        // The reconstructed table loads first so rows in shop-stock.tsv replace its prices for the
        // same room and item; both feed referenceGold.
        load(directory.resolve("shop-stock-reconstructed.tsv"));
        load(directory.resolve("shop-stock.tsv"));
        // Every SCRIBE room, absolute or not, gets this scroll at 100 gold; it is put after the
        // files, so it overrides a file price for the same id.
        for (var room : world.rooms.values()) if (room.kind().equals("SCRIBE")) {
            locations.computeIfAbsent(room.id(), k -> new LinkedHashMap<>())
                .put("scroll_chtc", new Offer("scroll_chtc", 100, -1, "GOLD"));
        }
        var scribePath = directory.resolve("scribe-stock58.tsv");
        // A directory with this name does not count; once the file exists, absolute scribe rooms
        // without rows in it list nothing.
        regionalScribeStock = Files.isRegularFile(scribePath);
        if (regionalScribeStock) for (var line : Files.readAllLines(scribePath)) if (!line.isBlank() && !line.startsWith("#")) {
            // Columns are room, item, buy, sell, currency; rows for unknown rooms are skipped, but
            // a known non-scribe room or an unknown item fails the load.
            var parts = line.split("\t");
            var room = Integer.parseInt(parts[0]);
            if (!world.rooms.containsKey(room)) continue;
            if (!world.rooms.get(room).kind().equals("SCRIBE") || !world.items.containsKey(parts[1])) {
                throw new IOException("Invalid regional scribe stock");
            }
            var offer = new Offer(parts[1], Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]), parts[4]);
            // Unlike load, a sell price above the buy price is allowed here.
            if (offer.buy() < 0 || offer.sell() < -1 || !offer.currency().equals("GOLD")) {
                throw new IOException("Invalid scribe price");
            }
            regionalScribes.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(parts[1], offer);
        }
        var alchemyPath = directory.resolve("platinum-alchemy.tsv");
        if (Files.exists(alchemyPath)) for (var line : Files.readAllLines(alchemyPath)) if (!line.isBlank() && !line.startsWith("#")) {
            var values = line.split("\t", -1);
            if (values.length < 2 || !world.items.containsKey(values[0])) throw new IOException("Invalid Titanium alchemy item");
            alchemyItems.add(values[0]);
            var price = Integer.parseInt(values[1]);
            if (price < 1) throw new IOException("Invalid Titanium alchemy price");
            // Each row prices its item in platinum in every alchemist room that is not a gold
            // alchemist. A later row for the same item replaces the price, as does this step for a
            // stock-file price with the same id.
            for (var room : world.rooms.values()) if (alchemist(room) && !ordinaryAlchemist(room)) {
                locations.computeIfAbsent(room.id(), k -> new LinkedHashMap<>())
                    .put(values[0], new Offer(values[0], price, -1, "PLATINUM"));
            }
        }
    }

    /**
     * Columns are room, item, buy, sell, currency; rows for unknown or non-absolute rooms are
     * dropped before any check.
     */
    private void load(Path path) throws IOException {
        if (!Files.exists(path)) return;
        for (var line : Files.readAllLines(path)) if (!line.isBlank() && !line.startsWith("#")) {
            var parts = line.split("\t", -1);
            var room = Integer.parseInt(parts[0]);
            if (!world.rooms.containsKey(room) || !world.rooms.get(room).absolute()) continue;
            // Taken before the exclusion and validity checks, so excluded items still get a
            // reference price.
            if (parts[4].equals("GOLD")) referenceGold.merge(parts[1], Integer.parseInt(parts[2]), Math::min);
            if (excluded.contains(parts[1])) continue;
            if (!world.items.containsKey(parts[1])) throw new IOException("Unknown shop item " + parts[1]);
            var offer = new Offer(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts[4]);
            // Requires buy >= 0 and -1 <= sell <= buy, so buy 40 with sell 50 fails the load.
            if (offer.buy() < 0 || offer.sell() < -1 || offer.sell() > offer.buy()
                || !Set.of("GOLD", "PLATINUM").contains(offer.currency())) {
                throw new IOException("Invalid shop pricing");
            }
            var market = markets.get(offer.id());
            // Items with no market class may use either currency.
            if ("ORDINARY".equals(market) && offer.currency().equals("PLATINUM")
                || "ARTIFACT".equals(market) && offer.currency().equals("GOLD")) {
                throw new IOException("Shop currency conflicts with supplied item classification: " + offer.id());
            }
            locations.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(offer.id(), offer);
        }
    }

    /**
     * Ascending and without duplicates: the fixed formula levels plus every equipment minLevel
     * from 0 to 600.
     */
    Set<Integer> blueprintLevels() {
        var levels = new TreeSet<Integer>(Arrays.asList(ArtifactFormula.LEVELS));
        for (var ring : world.equipment.definitions.values()) {
            var level = ring.value("minLevel");
            if (level >= 0 && level <= 600) levels.add(level);
        }
        return levels;
    }

    /**
     * Branches are tried in order: regional scribe lists sorted by item name; clan estate stock,
     * unfiltered and in map order; artifact shops; generated lists for non-absolute rooms; and
     * finally the filtered, deduplicated and sorted stock of absolute rooms.
     */
    List<Offer> offers(World.Room room) {
        if (regionalScribeStock && room.kind().equals("SCRIBE") && room.absolute()) {
            return regionalScribes.getOrDefault(room.id(), Map.of()).values().stream()
                .sorted(Comparator.comparing(offer -> world.items.get(offer.id()).name())).toList();
        }
        if (ClanEstates.estateRoom(room.id())) return new ArrayList<>(locations.getOrDefault(room.id(), Map.of()).values());
        if (Artifacts.shop(room)) return Artifacts.catalogue(room);
        // Non-absolute rooms sell from the item catalogue: any item with a positive buy price,
        // recipes only at scribes and only non-recipes elsewhere, all in gold.
        if (!room.absolute()) return world.items.values().stream()
            .filter(item -> item.buy() > 0 && room.kind().equals("SCRIBE") == item.type().equals("RECIPE"))
            .map(item -> new Offer(item.id(), item.buy(), item.sell(), "GOLD")).toList();
        var out = new ArrayList<>(locations.getOrDefault(room.id(), Map.of()).values());
        if (room.kind().equals("SCRIBE")) for (var level : blueprintLevels()) {
            // Price is max(1, level) times the rule, default 50, so level 0 costs 50 and level 12
            // costs 600.
            out.add(new Offer("blueprint~" + level, Math.max(1, level)
                * world.itemRules.integer("essence.blueprint.gold.per.level", 50), -1, "GOLD"));
        }
        // Recipes whose ids start with recipe_gene_ are listed only in that region or room 4976.
        for (var item : world.items.values()) if (item.buy() > 0 && room.kind().equals("SCRIBE")
            && item.type().equals("RECIPE") && (!item.id().startsWith("recipe_gene_")
                || room.region().equals("Ridgeborne Village") || room.id() == 4976)) {
            out.add(new Offer(item.id(), item.buy(), item.sell(), "GOLD"));
        }
        out.removeIf(offer -> offer.id().equals("legacy_scroll_454")
            || ordinaryAlchemist(room) && offer.currency().equals("PLATINUM") || excluded.contains(offer.id())
            || platinumShop(room) && !offer.currency().equals("PLATINUM"));
        // Keeps the first offer per id; stocked offers were added first, so a stocked price beats
        // a blueprint or catalogue price.
        var unique = new HashSet<String>();
        out.removeIf(offer -> !unique.add(offer.id()));
        // Platinum offers come first, then by equipment minLevel (0 for non-equipment), then by
        // item name.
        out.sort(Comparator
            .comparingInt((Offer offer) -> offer.currency().equals("PLATINUM") ? 0 : 1)
            .thenComparingInt(offer -> world.equipment.definitions.containsKey(offer.id)
                ? world.equipment.definitions.get(offer.id).value("minLevel") : 0)
            .thenComparing(offer -> world.items.get(offer.id).name()));
        return out;
    }
    static boolean ordinaryAlchemist(World.Room room) {
        return ShopKinds.goldAlchemist(room.id());
    }
    /**
     * An estate room with stock is platinum exactly when any of its offers is; otherwise the map
     * type or an artefact/artifact room name decides, and gold alchemists never are.
     */
    boolean platinumShop(World.Room room) {
        if (ClanEstates.estateRoom(room.id()) && locations.containsKey(room.id())) {
            return locations.get(room.id()).values().stream()
                .anyMatch(offer -> offer.currency().equals("PLATINUM"));
        }
        var name = room.name().toLowerCase(Locale.ROOT);
        return !ordinaryAlchemist(room) && (Set.of(14, 25, 26, 27, 28).contains(room.mapType())
            || name.contains("artefact") || name.contains("artifact"));
    }

    static boolean alchemist(World.Room room) {
        return room.absolute() && room.kind().equals("SHOP") && room.mapType() == 14;
    }

    /**
     * Instance suffixes are stripped before any checks. Keys, bound tournament rewards and
     * personal artifacts are refused everywhere, and the checks that follow run in order, the
     * first match deciding.
     */
    boolean accepts(World.Room room, World.Item item) {
        var sold = RuneCrafting.base(ToolInstances.base(item.id()));
        if (item.type().equals("KEY") || TournamentRewards.bound(item.id())
            || PersonalArtifacts.of(item.id()) != null) return false;
        // Dumps take anything that is not an artifact, an alchemy item or classed ARTIFACT.
        if (room.kind().equals("DUMP")) return Artifacts.spec(sold) == null && !alchemyItems.contains(sold)
            && !"ARTIFACT".equals(markets.get(sold));
        if (platinumShop(room)) {
            var artefact = Artifacts.spec(sold);
            // Platinum shops take artifacts their artifact rules allow and, in alchemist rooms,
            // alchemy items.
            return artefact != null ? Artifacts.accepts(room, artefact.type())
                : alchemyItems.contains(sold) && alchemist(room);
        }
        if (TournamentRewards.bound(sold)) return false;
        if (sold.equals("ancient_treasure")) return room.kind().equals("DUMP");
        // Non-absolute rooms other than estates buy whatever passed the checks above.
        if (!room.absolute() && !ClanEstates.estateRoom(room.id())) return true;
        if (room.kind().equals("SCRIBE")) return item.type().equals("RECIPE");
        // Fish sell at any room whose lowercased name contains "alchemist".
        if (Fishing.FISH.contains(sold) && room.name().toLowerCase(Locale.ROOT).contains("alchemist")) {
            return true;
        }
        if (platinumShop(room)) return false;
        if (Artifacts.spec(sold) != null || ArtifactCrafting.scrollSpec(sold) != null
            || alchemyItems.contains(sold)) return false;
        if ("ARTIFACT".equals(markets.get(sold))) return false;
        if (room.kind().equals("DUMP")) return true;
        var category = categories.get(sold);
        // A listed category must equal the one for the room's map type; other map types yield "",
        // so they refuse every listed item.
        var wanted = switch (room.mapType()) {
            case 7 -> "Weapon";
            case 8 -> "Armour";
            case 9 -> "Cloth";
            case 10 -> "Jewelry";
            case 12 -> "Mages Things";
            default -> "";
        };
        if (category != null) return category.equals(wanted);
        // For unlisted items, map type 14 takes the listed item types and fish; other rooms take
        // only items they stock.
        if (room.mapType() == 14) return Set.of("POTION", "HERB", "MATERIAL", "INGREDIENT", "FISH", "RUNE").contains(item.type())
            || Fishing.FISH.contains(sold);
        return locations.getOrDefault(room.id(), Map.of()).containsKey(sold);
    }

    /**
     * Returns -1 when the room refuses the item, and otherwise a price in the shop's currency.
     */
    int resale(World.Room room, World.Item item, TestingRules rules) {
        if (!accepts(room, item)) return -1;
        var raw = ToolInstances.base(ItemInstances.base(item.id()));
        var sold = RuneCrafting.base(raw);
        // An instance id is priced as its base item, which runs the acceptance check again on that
        // base.
        if (!sold.equals(item.id())) return resale(room, world.items.get(sold), rules);
        var stocked = offer(room, item.id());
        // Half the stocked buy price, rounded down: buy 75 gives 37.
        if (stocked != null && stocked.buy() > 0) return stocked.buy() / 2;
        if (platinumShop(room)) {
            var artefact = Artifacts.spec(item.id());
            return artefact != null ? ArtifactFormula.calculate(artefact).price() / 2 : -1;
        }
        if (Fishing.FISH.contains(item.id())) return Fishing.price(rules, item.id());
        if (item.id().equals("gold_bar")) return item.sell();
        // Dump price is the largest of 1, the sell price and half the buy price: sell 3, buy 10
        // gives 5.
        if (room.kind().equals("DUMP") && Set.of("INGREDIENT", "HERB", "JUNK").contains(item.type())) {
            return Math.max(1, Math.max(item.sell(), item.buy() / 2));
        }
        if (item.type().equals("MATERIAL")) {
            var material = world.materials.values().stream()
                .filter(entry -> entry.id().equals(item.id())).findFirst().orElse(null);
            // Example: a reference amount of 9 at the default fraction 0.50 gives floor(4.5) = 4.
            if (material != null) return (int) Math.max(1, Math.floor(material.referenceAmount()
                * rules.number("shop.material.resale.fraction", 0.50)));
        }
        // Cheapest gold buy price across all rooms' stock, else the reference price, else the
        // item's own buy price.
        var absoluteGold = locations.values().stream().flatMap(m -> m.values().stream())
            .filter(offer -> offer.id().equals(item.id()) && offer.currency().equals("GOLD"))
            .mapToInt(Offer::buy).min().orElse(referenceGold.getOrDefault(item.id(), item.buy()));
        // An excluded equipment item with no positive price is valued at level times the rule,
        // default 100: minLevel 30 gives 3000, so resale is 1500.
        if (absoluteGold <= 0 && excluded.contains(item.id())
            && world.equipment.definitions.containsKey(item.id())) {
            var level = Math.max(1, world.equipment.definitions.get(item.id()).value("minLevel"));
            absoluteGold = level * rules.integer("shop.hunted.gold.per.level", 100);
        }
        // Half the gold value, or the item's sell price when there is no positive value; only
        // dumps raise the result to at least 1, so a value of 1 gives 0 elsewhere.
        return room.kind().equals("DUMP") ? Math.max(1, absoluteGold <= 0 ? item.sell() : absoluteGold / 2)
            : (absoluteGold <= 0 ? item.sell() : absoluteGold / 2);
    }

    /**
     * Regional scribe rooms answer only from their table. A blueprint id known to PremiumCrafting
     * is priced at any scribe with the same formula as offers. Artifact offers come next, then a
     * search of the full room listing.
     */
    Offer offer(World.Room room, String id) {
        if (regionalScribeStock && room.kind().equals("SCRIBE") && room.absolute()) {
            return regionalScribes.getOrDefault(room.id(), Map.of()).get(id);
        }
        if (room.kind().equals("SCRIBE") && id.matches("blueprint~[0-9]+")
            && PremiumCrafting.item(id) != null) {
            return new Offer(id, Math.max(1, Integer.parseInt(id.split("~")[1]))
                * world.itemRules.integer("essence.blueprint.gold.per.level", 50), -1, "GOLD");
        }
        var artefact = Artifacts.offer(room, id);
        if (artefact != null) return artefact;
        return offers(room).stream().filter(offer -> offer.id.equals(id)).findFirst().orElse(null);
    }
}
