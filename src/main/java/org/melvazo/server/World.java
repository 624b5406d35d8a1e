/*
 * Builds the game world from tab-separated files in a data directory: rooms and exits, herb
 * regions, mob territories, barrier safe cells, the starting room and the item catalogue, then
 * passes itself to other loaders that read or extend it. Every check runs in the constructor, so
 * an inconsistent file fails startup with an IOException. Item lookups go through a map whose
 * reads fall back to generated item families and then apply artwork theming, so an id can resolve
 * without a stored row.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.shared.ArtifactArtwork;

final class World {
    record Room(int id, String name, String kind, int x, int y, Map<String, Integer> exits, String region,
                int z, int wall, int mapType, boolean absolute, boolean catalogArea) {
        /**
         * Rooms built this way get z 0, wall -1 and map type 0, are not absolute, and count as
         * catalogue areas unless their kind is TRANSIT.
         */
        Room(int id, String name, String kind, int x, int y, Map<String, Integer> exits, String region) {
            this(id, name, kind, x, y, exits, region, 0, -1, 0, false, !kind.equals("TRANSIT"));
        }
    }
    record Item(String id, String name, String type, int buy, int sell, int power, String avatar) {
        /**
         * An empty avatar never matches the numbered-gif pattern in themed(), so such items get
         * artwork only from an explicit mapping.
         */
        Item(String id, String name, String type, int buy, int sell, int power) {
            this(id, name, type, buy, sell, power, "");
        }
    }

    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<String, String> itemDescriptions = new HashMap<>();
    /**
     * Uses the base id from ToolInstances, so instances share their base's text. Without a table
     * entry it tries the crafting text for the full id, then the alchemy description of the base
     * id.
     */
    String itemDescription(String itemId) {
        String baseId = ToolInstances.base(itemId);
        if (itemDescriptions.containsKey(baseId)) return itemDescriptions.get(baseId);
        String creation = ArtifactCrafting.text(itemId);
        return creation.isEmpty() ? PlatinumAlchemy.description(baseId) : creation;
    }
    /** Regions listed in herb-regions.tsv that exist in the loaded rooms. */
    final Set<String> herbRegions = new HashSet<>();
    /**
     * Filled from item-artwork.tsv only at the end of the constructor, so lookups made earlier in
     * loading see no mappings.
     */
    private final Map<String, String> itemArtwork = new HashMap<>();

    /**
     * Returns the same record when nothing changes. An explicit mapping wins; a personal artifact
     * gets its artifact image only while its avatar is a numbered gif.
     */
    private Item themed(Item item) {
        if (item == null) return null;
        String themedAvatar = itemArtwork.get(item.id());
        PersonalArtifacts.Spec personalArtifact = PersonalArtifacts.parse(item.id());
        if (themedAvatar == null && personalArtifact != null
                && item.avatar().matches("item-[0-9]+\\.gif")) {
            themedAvatar = ArtifactArtwork.image(personalArtifact.artifact());
        }
        return themedAvatar == null || themedAvatar.equals(item.avatar()) ? item
                : new Item(item.id(), item.name(), item.type(), item.buy(), item.sell(),
                item.power(), themedAvatar);
    }
    /** Ids missing from the table fall back to the generated item families. */
    final Map<String, Item> items = new LinkedHashMap<>() {
        // Stored entries win; otherwise each generator is asked in turn and the first non-null
        // result is used, so this order decides which family owns an id. Every result is themed on
        // each read.
        @Override public Item get(Object key) {
            Item item = super.get(key);
            if (item == null) item = ChargedScroll.item(World.this, key);
            if (item == null) item = QuestPointRewards.item(World.this, key);
            if (item == null) item = TournamentRewards.item(World.this, key);
            if (item == null) item = PremiumDevices.combined(key);
            if (item == null) item = PremiumCrafting.item(key);
            if (item == null) item = RuneCrafting.item(World.this, key);
            if (item == null) item = Artifacts.item(key);
            if (item == null) item = ItemInstances.item(World.this, key);
            if (item == null) item = ToolInstances.item(World.this, key);
            return themed(item);
        }
        // Built on get(), so generated ids also count as present.
        @Override public boolean containsKey(Object key) { return get(key) != null; }
    };

    String itemIdentity(String itemId) {
        return materials.containsKey(itemId) ? materials.get(itemId).id() : itemId;
    }
    final Map<String, MaterialCatalog.Entry> materials;
    final Map<String, RuneCrafting.Rune> runes;
    final RegionLaws laws;
    final Equipment equipment;
    final ShopStock shops;
    final KeyGates gates;
    final Progression progression;
    final TestingRules itemRules;
    final Bestiary bestiary;
    List<ShipTravel.Route> shipRoutes = List.of();
    /**
     * Keyed "region/territory id"; each value holds HUNT or TOWN cells of that region. Filled only
     * for the historical map.
     */
    final Map<String, Set<Integer>> mobTerritories = new HashMap<>();
    /** Fractured Seal cells listed in magic-barrier-safe.tsv. */
    final Set<Integer> barrierSafe = new HashSet<>();
    List<Integer> barrierCells = List.of();
    /**
     * Map type 33 makes any room safe, whatever its kind.
     */
    static boolean combatSafe(Room room) {
        return room.mapType() == 33 || Set.of("CLAN_LAND", "STAR", "SHOP", "SCRIBE", "GUILD",
                "ACADEMY", "LAB", "BANK", "INN", "BAR", "TEMPLE", "SHIP", "FISHING")
                .contains(room.kind());
    }
    final int birth;

    World(Path data) throws IOException { this(data, "test-rooms.tsv"); }

    /**
     * Order matters: rooms must exist before regions, territories and barrier cells are checked,
     * and items before materials, recipe scrolls and the later loaders.
     */
    World(Path data, String map) throws IOException {
        itemRules = new TestingRules(data); bestiary = new Bestiary(data);
        Path descriptions=data.resolve("premium-descriptions.tsv");
        if(Files.exists(descriptions)) for(String line:Files.readAllLines(descriptions))
            if(!line.isBlank()&&!line.startsWith("#")){String[]fields=line.split("\t",2);itemDescriptions.put(fields[0],fields[1]);}
        for (String line : Files.readAllLines(data.resolve(map))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Columns are id, name, kind, x, y and comma-separated "direction:roomId" exits, then
            // optional region, z, wall, map type and catalogue flag. The -1 limit keeps trailing
            // empty columns, so the length checks count them.
            String[] field = line.split("\t", -1);
            Map<String, Integer> exits = new LinkedHashMap<>();
            for (String exit : field[5].split(",")) if (!exit.isBlank()) {
            String[] divided = exit.split(":"); exits.put(divided[0], Integer.parseInt(divided[1]));}
            int rid=Integer.parseInt(field[0]);
            // A row with a z column is absolute. For example, "12 Gate TOWN 3 4 north:13 Docks 2"
            // gives z 2, wall -1, map type 0 and a catalogue area. A non-null put result means the
            // id repeated.
            if(rooms.put(rid, new Room(rid, field[1], field[2],
                    Integer.parseInt(field[3]), Integer.parseInt(field[4]), Map.copyOf(exits),
                    field.length>6?field[6]:"Reconstruction test grounds",
                    field.length>7?Integer.parseInt(field[7]):0,
                    field.length>8?Integer.parseInt(field[8]):-1,
                    field.length>9?Integer.parseInt(field[9]):0,field.length>7,
                    field.length>10?Boolean.parseBoolean(field[10]):!field[2].equals("TRANSIT")))!=null)
                throw new IOException("Duplicate room");
        }
        // Checked after every row is read, so an exit may point to a room defined later in the
        // file.
        for (Room room : rooms.values()) for (int exit : room.exits.values())
            if (!rooms.containsKey(exit)) throw new IOException("Missing exit " + exit);
        Path herbMap=data.resolve("herb-regions.tsv");
        if(Files.exists(herbMap)) for(String line:Files.readAllLines(herbMap))
            if(!line.isBlank()&&!line.startsWith("#")) {
                // Regions absent from the loaded map are dropped, so a smaller map simply gets
                // fewer herb regions.
                String region=line.split("\t")[0];
                if(rooms.values().stream().anyMatch(room->room.region().equals(region))) herbRegions.add(region);
            }
        Path spawns=data.resolve("mob-territories.tsv");
        // Rows need four columns with a non-blank id and last column. Rows for regions not on this
        // map are skipped, but every cell of a present region must be a HUNT or TOWN room of that
        // region.
        if(map.equals("historical-world.tsv")&&Files.exists(spawns)) for(String line:Files.readAllLines(spawns))
            if(!line.isBlank()&&!line.startsWith("#")) {
                String[]field=line.split("\t",-1);
                if(field.length!=4||field[0].isBlank()||field[3].isBlank()) throw new IOException("Invalid mob territory row");
                if(rooms.values().stream().noneMatch(room->room.region().equals(field[1]))) continue;
                Set<Integer>safe=new HashSet<>();
                for(String rawCell:field[2].split(",")){
                    int cell=Integer.parseInt(rawCell);Room room=rooms.get(cell);
                    if(room==null||!room.region().equals(field[1])||!Set.of("HUNT","TOWN").contains(room.kind()))
                        throw new IOException("Invalid mob territory cell "+cell);
                    safe.add(cell);
                }
                if(safe.isEmpty()||mobTerritories.putIfAbsent(field[1]+"/"+field[0],Set.copyOf(safe))!=null)
                    throw new IOException("Empty or duplicate mob territory");
            }
        ShipTravel.install(this, data);
        barrierCells=rooms.values().stream().filter(room->room.region()
            .equals("The Fractured Seal")).map(Room::id).sorted().toList();
        Path barrier=data.resolve("magic-barrier-safe.tsv");
        if(Files.exists(barrier)) for(String line:Files.readAllLines(barrier))
            if(!line.isBlank()&&!line.startsWith("#")){
                int cell=Integer.parseInt(line.split("\t")[0]);
                // Safe cells not on this map are ignored; cells on the map but outside the Seal
                // throw. A map containing the Seal must name at least one safe cell.
                if(rooms.containsKey(cell)){
                    if(!barrierCells.contains(cell)) throw new IOException("Barrier safe cell is outside region");
                    barrierSafe.add(cell);
                }
            }
        if(!barrierCells.isEmpty()&&barrierSafe.isEmpty())
            throw new IOException("Missing The Fractured Seal safe route");
        birth = rooms.values().stream().filter(r -> r.kind.equals("STAR"))
                .findFirst().orElseThrow(() -> new IOException("Missing birth location")).id;
        // This file is required, because readAllLines throws when it is missing. A repeated id
        // replaces the earlier row.
        for (String line : Files.readAllLines(data.resolve("test-items.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] field = line.split("\t");
            items.put(field[0], new Item(field[0], field[1], field[2], Integer.parseInt(field[3]), Integer.parseInt(field[4]), Integer.parseInt(field[5])));
        }
        Path crafting=data.resolve("crafting-items.tsv");
        if(Files.exists(crafting)) for(String line:Files.readAllLines(crafting)) {
            if(line.isBlank()||line.startsWith("#")) continue;
            String[]field=line.split("\t",-1);
            // Crafting rows need a gif, png or jpg name in the seventh column and may not reuse an
            // id that is already stored.
            if(field.length<7||!field[6].matches("item-[a-z0-9_-]+\\.(gif|png|jpg)"))
                throw new IOException("Invalid crafting item artwork");
            if(items.putIfAbsent(field[0],new Item(field[0],field[1],field[2],Integer.parseInt(field[3]),
                    Integer.parseInt(field[4]),Integer.parseInt(field[5]),field[6]))!=null)
                throw new IOException("Duplicate crafting item");
        }
        materials = MaterialCatalog.load(data.resolve("historical-materials.tsv"), items);
        Path recipeScrolls = data.resolve("material-recipe-scrolls.tsv");
        // Each id must resolve, possibly through a generator, to a MATERIAL. It is then stored as
        // a RECIPE with the same name and avatar, buy 0, sell -1 and power 0.
        if (Files.exists(recipeScrolls)) for (String id:Files.readAllLines(recipeScrolls)) {
            id=id.strip();
            if(id.isEmpty()||id.startsWith("#"))continue;
            Item material=items.get(id);
            if(material==null||!material.type().equals("MATERIAL"))
                throw new IOException("Unknown historical recipe material: "+id);
            items.put(id,new Item(id,material.name(),"RECIPE",0,-1,0,material.avatar()));
        }
        if(items.containsKey("11624")) items.put("11624",new Item("11624","Genie Lord Lamp","TOOL",0,-1,100,"item-11624.gif"));
        PowerUps.install(this);
        runes = RuneCrafting.load(this, data); laws = new RegionLaws(data);
        progression = new Progression(data); equipment = new Equipment(data, this);
        shops = new ShopStock(this, data);
        TitanLottery.install(this); gates = new KeyGates(this, data);
        // Runs after every item source above, so generated tickets are accepted; an empty ticket
        // needs no item.
        for(ShipTravel.Route route:shipRoutes)
            if(!route.ticket().isEmpty()&&!items.containsKey(route.ticket()))
                throw new IOException("Unknown ship passage ticket: "+route.ticket());
        Path artwork=data.resolve("item-artwork.tsv");
        if(Files.exists(artwork)) for(String line:Files.readAllLines(artwork))
            if(!line.isBlank()&&!line.startsWith("#")){
                String[]fields=line.split("\t",-1);
                // Each row is exactly an item id that resolves and a png name. A second mapping
                // for the same id is rejected.
                if(fields.length!=2||!fields[1].matches("item-[a-z0-9_-]+\\.png")||items.get(fields[0])==null||
                        itemArtwork.putIfAbsent(fields[0],fields[1])!=null)throw new IOException(
                        "Invalid item artwork mapping: "+line);
            }
        items.replaceAll((id,item)->themed(item));
    }

}
