/*
 * Builds and runs paid clan estates: each estate's rooms are laid out as numbered floors of grid
 * tiles inside the shared world, with owners and scenes recorded per room ID. All estate state
 * lives in the clan properties under "estate.<clan>.", so every change loads them, edits them,
 * saves them and then calls install (and usually populate) to rebuild rooms and hunting mobs from
 * the stored state. Purchases go through buy, which only issues a checkout link, and then fulfil,
 * which grants the plan. Entry, travel, visiting and enforce all check active and owns before
 * moving a player, and leave sends them back to the saved "estate.return" room.
 */
package org.melvazo.server;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.melvazo.net.Wire;
import org.melvazo.shared.ClanLandPackages;

/** Paid clan estates built as extra floors of rooms in the main server world. */
final class ClanEstates {
  final Game g;
  final EstateBoss boss;

  /**
   * Rooms must exist before populate runs, because populate reads the room kinds and names that
   * install writes.
   */
  ClanEstates(Game game) throws IOException { g = game; boss = new EstateBoss(game); install(g.world); populate(); }
  static String key(String clan) { return "estate." + clan + "."; }

  /**
   * A stored until of "0" means permanent ownership; any other value is an epoch-millisecond
   * expiry that must still lie in the future.
   */
  static boolean active(Properties p, String clan, long now) {
    String k = key(clan);
    return p.containsKey(k + "plan") && (p.getProperty(k + "until", "0").equals("0") || Long.parseLong(p.getProperty(k + "until")) > now);
  }

  /**
   * Filled by install with the client scene name for each estate room ID.
   */
  final Map<Integer, String> scenes = new HashMap<>();
  /**
   * Maps each estate room ID to its owning clan; install clears and refills it, so owns is only
   * current after install.
   */
  final Map<Integer, String> owners = new HashMap<>();

  /**
   * Index 0–99 maps into the clan's 100-ID base block and higher indexes map into its extension
   * block; for example, with base 50,000,000 and extension 100,000,000, index 13 gives 50,000,013
   * and index 150 gives 100,000,050.
   */
  int cell(Properties p, String clan, int index) {
    return index < 100 ? Integer.parseInt(p.getProperty(key(clan) + "base")) + index
        : Integer.parseInt(p.getProperty(key(clan) + "extension")) + index - 100;
  }

  /**
   * The answer comes only from the owners map, not from the properties passed in.
   */
  boolean owns(Properties p, String clan, int id) {
    return clan.equals(owners.get(id));
  }

  /** Builds the rooms of every estate on deterministic IDs. */
  void install(World world) throws IOException {
    Properties p = g.store.clans(); boolean allocated = false;
    // Extension blocks are 1,000 IDs wide and start at 100,000,000; the counter is saved only when
    // a clan actually received a new block.
    int nextExtension = Integer.parseInt(p.getProperty("estate.extension.next", "100000000"));
    // The clan names are sorted so that extension allocation, and with it every room ID, comes out
    // the same on each rebuild.
    List<String> active = p.stringPropertyNames().stream()
        .filter(k -> k.startsWith("estate.") && k.endsWith(".plan"))
        .map(k -> k.substring("estate.".length(), k.length() - ".plan".length())).sorted().toList();
    for (String clan : active) if (!p.containsKey(key(clan) + "extension")) {
      p.setProperty(key(clan) + "extension", nextExtension + ""); nextExtension += 1000; allocated = true;
    }
    if (allocated) { p.setProperty("estate.extension.next", nextExtension + ""); g.store.saveClans(p); }
    owners.clear();
    scenes.clear();
    for (String clan : active) {
      ClanLandPackages.Plan plan = ClanLandPackages.get(p.getProperty(key(clan) + "plan"));
      int base = Integer.parseInt(p.getProperty(key(clan) + "base"));
      // Tiles form rows of 10; perFloor divided by 10 gives the number of rows on a floor.
      int width = 10, rows = plan.perFloor() / width;
      String region = p.getProperty(key(clan) + "name", p.getProperty(ClanCommands.prefix(clan) + "name", "Clan") + " — " + plan.title());
      Map<String, Integer> lookup = new HashMap<>();
      // This first pass maps each "floor:x:y" grid position to its room ID so that the second pass
      // can find neighbours.
      for (int i = 0; i < plan.cells(); i++) {
        int z = i / plan.perFloor(), pos = i % plan.perFloor();
        // Every third row (0, 3, 6, ...) is shifted one column right; for example, pos 0 sits at
        // (1,0) and pos 10 at (0,1), so pos 0's south neighbour is pos 11, and pos 9 at (10,0) has
        // no south exit.
        int x = pos % width + (pos / width % 3 == 0 ? 1 : 0), y = pos / width;
        lookup.put(z + ":" + x + ":" + y, cell(p, clan, i));
      }
      for (int i = 0; i < plan.cells(); i++) {
        int z = i / plan.perFloor(), pos = i % plan.perFloor(), x = pos % width + (pos / width % 3 == 0 ? 1 : 0), y = pos / width;
        int id = cell(p, clan, i); Map<String, Integer> exits = new LinkedHashMap<>();
        String[] dirs = {"N", "E", "S", "W"}; int[][] d = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int n = 0; n < 4; n++) { Integer other = lookup.get(z + ":" + (x + d[n][0]) + ":" + (y + d[n][1])); if (other != null) exits.put(dirs[n], other); }
        // Stairs exist only at position 15 of each floor; U and D link to the same position one
        // floor up or down, and floor numbers grow with depth.
        if (pos == 15) { if (z > 0) exits.put("U", cell(p, clan, i - plan.perFloor())); if (z < plan.floors() - 1) exits.put("D", cell(p, clan, i + plan.perFloor())); }
        // The gate's D exit leads out to the world's birth room.
        if (i == 0) exits.put("D", world.birth);
        if (plan.id().equals("citadel")) {
          // In a citadel, cell 14 becomes the visitor courtyard: its only exit leads out, and
          // every link into it is removed, so guests cannot walk further into the estate.
          if (i == 14) { exits.clear(); exits.put("D", world.birth); }
          else exits.values().removeIf(exit -> exit == cell(p, clan, 14));
        }
        // Later assignments override earlier ones, so cell 13, the floor-1 row ends and the
        // citadel's last cell win over the generic names.
        String kind = z == 0 ? "CLAN_LAND" : "HUNT";
        String name = z == 0 ? "Sanctuary Walk" : "Oathbound Hunting Grounds";
        if (i == 0) name = "Sanctuary Gate";
        if (i == 1) { kind = "STAR"; name = "The Clan Oathstar"; }
        if (i == 2) { kind = "BANK"; name = "Clan Bank"; }
        if (i == 3) { kind = "INN"; name = "The Clan Hearth"; }
        if (i == 4) { kind = "BAR"; name = "Clan Bar"; }
        if (i == 5 && !plan.id().equals("rent")) { kind = "BAR"; name = "Estate Vault"; }
        if (i == 6) { kind = "LAB"; name = "Oathfire Laboratory"; }
        if (i == 7 && !plan.id().equals("rent")) { kind = "GUILD"; name = "Universal Guild Hall"; }
        if (i == 8 && !plan.id().equals("rent")) { kind = "GUILD"; name = "Guild of Familiars"; }
        if (i == 9) { kind = "DUMP"; name = "Clan Salvage Exchange"; }
        if (i == 10) { kind = "FISHING"; name = plan.id().equals("citadel") ? "Moonveil Lake — Fishing Boat" : "Moonveil Fishing Pond"; }
        if (i == 11) { kind = "FARM"; name = "Moonroot Gardens"; world.herbRegions.add(region); }
        if (i == 12) { kind = "CLAN_LAND"; name = "Clan Noticeboard"; }
        if (i == 40 && !plan.id().equals("rent")) { kind = "CLAN_LAND"; name = "Clan Trophy Hall"; }
        if (plan.id().equals("citadel") && i == 398) { kind = "ARENA"; name = "Citadel Event Arena"; }
        if (i == 13) { kind = "ARENA"; name = "Clan Training Arena"; }
        if (i == 14 && plan.id().equals("citadel")) { kind = "CLAN_LAND"; name = "Visitor Courtyard"; }
        // The last six positions of floor 1 alternate between fishing (even pos) and farm (odd
        // pos).
        if (z == 1 && pos >= plan.perFloor() - 6) { kind = pos % 2 == 0 ? "FISHING" : "FARM"; name = kind.equals("FARM") ? "Moonroot Greenhouse" : "Moonveil Lake — Fishing Boat"; }
        if (plan.id().equals("citadel") && i == plan.cells() - 1) { kind = "HUNT"; name = "Chamber of the Eclipse Sovereign"; }
        int mapType = kind.equals("STAR") ? 4 : kind.equals("BANK") ? 16 : kind.equals("GUILD") ? 3 : 0;
        // Old shop and scribe catalogues on this ID are dropped, so a rebuild does not leave stale
        // services on a tile that is now ordinary land.
        world.shops.locations.remove(id); world.shops.regionalScribes.remove(id);
        // Each estate is offset 20 map columns by its base slot; for example, base 50,000,200 is
        // slot 2, so x runs from 540 upward, and z is stored negated.
        world.rooms.put(id, new World.Room(id, name, kind, 500 + ((base - 50_000_000) / 100) * 20 + x, y, exits, region, -z, -1, mapType, true, true));
        owners.put(id, clan);
        String theme = p.getProperty(key(clan) + "theme", "castle");
        // Floor-0 land uses the chosen theme; deeper floors use forest (or snow for frost_town) on
        // floor 1, cave on floor 2 and crypt below that.
        scenes.put(id, switch (kind) { case "STAR" -> "oathstone"; case "BANK" -> "bank"; case "GUILD" -> i == 8 ? "pet_school" : "guild"; case "FARM" -> "farm"; case "FISHING" -> "pond"; case "LAB" -> "laboratory"; case "INN" -> "inn"; case "BAR" -> "tavern"; case "DUMP" -> "dump"; case "ARENA" -> "arena"; default -> z == 1 ? (theme.equals("frost_town") ? "snow" : "forest") : z == 2 ? "cave" : z > 2 ? "crypt" : theme; });
      }
      String dummyKey = "estate-dummy-" + clan;
      // One training effigy per clan sits on cell 13 and is created only once; its key is kept out
      // of the cleanup in populate.
      if (g.mobs.get(dummyKey) == null) {
        Game.Mob dummy = new Game.Mob(dummyKey, "Oathbound Training Effigy", cell(p, clan, 13), 100_000_000, 0, 0);
        dummy.level = 0; dummy.gold = 0; dummy.trophy = false; dummy.wanderTicks = 0;
        dummy.avatar = "portrait-Orc-Male-3.png"; g.mobs.put(dummyKey, dummy);
      }
      // Shops and scribes outside estates are grouped by kind, map type and platinum flag; the
      // TreeMap keeps the group order stable, so each group gets the same service tile on every
      // rebuild.
      List<World.Room> stock = world.rooms.values().stream()
          .filter(r -> !estateRoom(r.id()) && Set.of("SHOP", "SCRIBE").contains(r.kind())).sorted(Comparator.comparingInt(World.Room::id)).toList();
      Map<String, List<World.Room>> services = new TreeMap<>();
      for (World.Room r : stock) services.computeIfAbsent(r.kind() + ":" + r.mapType() + ":" + world.shops.platinumShop(r), k -> new ArrayList<>()).add(r);
      // Service tiles start at floor-0 position 16 and fill upward, one tile per group.
      int service = 16;
      for (List<World.Room> same : services.values()) {
        Game.require(service < plan.perFloor(), "Estate market exceeds its service floor.");
        int id = cell(p, clan, service++);
        World.Room slot /* reserved service position */ = world.rooms.get(id), first = same.get(0);
        // The service tile keeps its own position and exits but takes the name, kind and map type
        // of the group's lowest-ID shop.
        world.rooms.put(id, new World.Room(id, first.name(), first.kind(), slot.x(), slot.y(), slot.exits(), slot.region(), slot.z(), -1, first.mapType(), true, true));
        // Offers are merged across the group with the first copy of each offer ID kept; for
        // example, stores with A,B and B,C yield A,B,C.
        Map<String, ShopStock.Offer> catalogue = new LinkedHashMap<>(); for (World.Room r : same) for (ShopStock.Offer offer : world.shops.offers(r)) catalogue.putIfAbsent(offer.id(), offer);
        scenes.put(id, first.kind().equals("SCRIBE") ? "scribe" : first.mapType() == 14 ? "alchemy" : "general_store");
        world.shops.locations.put(id, catalogue);
        if (first.kind().equals("SCRIBE")) world.shops.regionalScribes.put(id, catalogue);
      }
      String prefix = key(clan) + "layout.";
      // Stored moves are replayed as "estate.<clan>.layout.<from>" = to, in sorted key order.
      List<String> pending = new ArrayList<>(p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).sorted().toList());
      // Passes repeat while any move succeeds, because one move can free the tile another move
      // needs; moves whose target never becomes an empty walk stay pending and are skipped.
      for (boolean progress = true; progress; ) {
        progress = false;
      for (String storedKey : List.copyOf(pending)) {
        int from = Integer.parseInt(storedKey.substring(prefix.length())), to = Integer.parseInt(p.getProperty(storedKey));
        if (owns(p, clan, from) && owns(p, clan, to)) {
          World.Room source = world.rooms.get(from), target = world.rooms.get(to);
          if (!target.name().equals("Sanctuary Walk")) continue;
          // The target takes on the source's identity while keeping its own coordinates, exits and
          // wall, and the source turns back into plain walk land with the theme scene.
          world.rooms.put(to, new World.Room(to, source.name(), source.kind(), target.x(), target.y(), target.exits(), target.region(), target.z(), target.wall(), source.mapType(), true, true));
          world.rooms.put(from, new World.Room(from, "Sanctuary Walk", "CLAN_LAND", source.x(), source.y(), source.exits(), source.region(), source.z(), -1, 0, true, true));
          if (world.shops.locations.containsKey(from)) world.shops.locations.put(to, world.shops.locations.remove(from));
          if (world.shops.regionalScribes.containsKey(from)) world.shops.regionalScribes.put(to, world.shops.regionalScribes.remove(from));
          scenes.put(to, scenes.get(from)); scenes.put(from, p.getProperty(key(clan) + "theme", "castle"));
          pending.remove(storedKey); progress = true;
        }
      }
      }
    }
  }

  /** Head Admin tools: gift a package, reset the citadel boss cooldown or inspect a clan estate. */
  void headAdmin(Game.Player actor, String command, List<String> a) throws IOException {
    Game.require(actor.roles.contains(StaffRole.HEAD_ADMIN), "Head Admin access required.");
    // estate_gift takes a leader name and a plan; every other command takes only the leader name.
    Game.require(a.size() == (command.equals("estate_gift") ? 2 : 1), "Enter clan leader name and, for gifts, rent / keep / citadel.");
    Account leader = StaffCommands.account(g, a.get(0));
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, leader.name);
    Game.require(!clan.isEmpty() && ClanCommands.rank(p, leader.name).equals("Leader"), "Choose an existing clan leader.");
    String k = key(clan);
    if (command.equals("estate_gift")) {
      String target = a.get(1).toLowerCase(Locale.ROOT);
      Game.require(Set.of("rent", "keep", "citadel").contains(target), "Choose rent, keep or citadel.");
      String current = p.getProperty(k + "plan", "");
      // A gift of citadel to a keep owner is turned into the upgrade package, which is the only
      // change allowed over permanent land.
      if (current.equals("keep") && target.equals("citadel")) target = "citadel-upgrade";
      Game.require(current.isEmpty() || current.equals("rent") || (current.equals("keep") && target.equals("citadel-upgrade")), "Gift cannot replace or downgrade permanent ownership.");
      // The properties are reloaded because fulfil saved its own copy, and saving the old p at the
      // end would overwrite the new plan.
      fulfil(clan, "HEADADMIN-" + UUID.randomUUID(), target, System.currentTimeMillis()); p = g.store.clans();
      g.event(actor, "Gift delivered automatically to " + leader.label() + " and their clan. No payment or currency charged.");
    } else if (command.equals("estate_boss_reset")) {
      Game.require(p.getProperty(k + "plan", "").equals("citadel"), "Citadel required.");
      // The cooldown can only be reset when no summoned boss for this clan is alive.
      Game.require(!g.mobs.containsKey("estateboss-" + clan) || g.mobs.get("estateboss-" + clan).hp <= 0, "Finish the active boss attempt first.");
      p.setProperty(k + "boss.next", "0"); g.event(actor, "Citadel summon cooldown reset for testing.");
    } else {
      Game.require(p.containsKey(k + "plan"), "This clan has no estate.");
      g.event(actor, "Clan: " + p.getProperty(ClanCommands.prefix(clan) + "name") + "; package: " + p.getProperty(k + "plan") + "; active: " + active(p, clan, System.currentTimeMillis()) + "; gate: " + p.getProperty(k + "base") + "; rooms: " + ClanLandPackages.get(p.getProperty(k + "plan")).cells() + "; vault capacity: " + (p.getProperty(k + "plan").equals("rent") ? "none" : p.getProperty(k + "plan").equals("keep") ? "50%" : "100%") + "; boss ready: " + p.getProperty(k + "boss.next", "0"));
    }
    // The key combines a timestamp and a random UUID, so two actions in the same millisecond do
    // not overwrite each other's audit line.
    p.setProperty("estate.headadmin.audit." + System.currentTimeMillis() + "." + UUID.randomUUID(), actor.account.name + " " + command + " " + clan + " " + String.join(" ", a));
    g.store.saveClans(p);
  }

  /** Sends the emporium estate offers together with the clan's estate destinations and details. */
  void show(Game.Player player) throws IOException {
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name), k = key(clan);
    List<Wire.Frame> fields = new ArrayList<>(List.of(Wire.of("EMPORIUM", g.payments != null && g.payments.enabled(), player.account.platinum, clan.isEmpty() ? "No clan" : p.getProperty(ClanCommands.prefix(clan) + "name"), ClanCommands.rank(p, player.account.name), p.getProperty(k + "plan", ""), p.getProperty(k + "until", "0"), active(p, clan, System.currentTimeMillis()))));
    // When the clan already owns a keep, the citadel offer shows the upgrade price instead of the
    // plan's normal price.
    for (ClanLandPackages.Plan plan : ClanLandPackages.ALL) fields.add(Wire.of("ESTATE_OFFER", plan.id(), plan.title(), plan.cells(), plan.id().equals("citadel") && p.getProperty(k + "plan", "").equals("keep") ? "1500.00" : plan.usd(), plan.days()));
    fields.add(Wire.of("ESTATE_DESTINATIONS_RESET"));
    // Destinations list every owned room of an active estate except hunting grounds and plain walk
    // tiles, with the boss chamber added back despite its HUNT kind.
    if (active(p, clan, System.currentTimeMillis())) for (World.Room room : g.world.rooms.values()) if (owns(p, clan, room.id()) && (!room.kind().equals("HUNT") && !room.name().equals("Sanctuary Walk") || room.name().startsWith("Chamber"))) fields.add(Wire.of("ESTATE_DESTINATION", room.id(), room.name() + " · floor " + room.z()));
    fields.add(Wire.of("ESTATE_DETAILS", p.getProperty(k + "notice", "") + " · Sovereign victories: " + p.getProperty(k + "boss.wins", "0") + " · Weekly hunt: " + p.getProperty(k + "contract.count", "0") + "/100", p.getProperty(k + "boss.next", "0")));
    player.peer.send(fields);
  }

  /**
   * A testing override can replace the package's titanium price, and the result is never below 1.
   */
  int price(String id) { ClanLandPackages.Plan p = ClanLandPackages.get(id); return Math.max(1, g.testing.integer("emporium.estate." + id + ".titanium", p.titanium())); }

  /**
   * Only checks eligibility and sends a checkout link; the land itself is granted later by fulfil.
   */
  void buy(Game.Player player, String id, long now) throws IOException {
    Game.require(player.target.isEmpty(), "Finish combat first."); Properties p = g.store.clans();
    String clan = ClanCommands.clan(p, player.account.name);
    Game.require(!clan.isEmpty() && ClanCommands.rank(p, player.account.name).equals("Leader"), "Only the clan leader can rent or buy clan land.");
    ClanLandPackages.get(id); String current = p.getProperty(key(clan) + "plan", "");
    Game.require(!id.equals("citadel-upgrade") || current.equals("keep"), "Only Nightfall Keep owners may buy the upgrade.");
    // A clan may start an estate, renew or replace a rental, or upgrade keep to citadel; any other
    // change over permanent land is refused.
    Game.require(current.isEmpty() || current.equals("rent") || (current.equals("keep") && id.equals("citadel-upgrade")), "This clan already owns permanent land.");
    Game.require(g.payments != null && g.payments.enabled(), "PayPal checkout is unavailable.");
    player.peer.send(List.of(Wire.of("CHECKOUT_URL", g.payments.issueEstate(player.account.name, clan, id))));
  }

  /**
   * Each capture ID is stored as proof, so a repeated delivery of the same payment only rebuilds
   * the world and grants nothing twice.
   */
  void fulfil(String clan, String capture, String id, long now) throws IOException {
    Properties p = g.store.clans(); String proof = "estate.capture." + capture;
    if (p.containsKey(proof)) { install(g.world); populate(); return; }
    Game.require(p.containsKey(ClanCommands.prefix(clan) + "name"), "Paid clan no longer exists; contact staff for payment resolution.");
    ClanLandPackages.Plan plan = ClanLandPackages.get(id); String k = key(clan), current = p.getProperty(k + "plan", "");
    Game.require(!id.equals("citadel-upgrade") || current.equals("keep"), "Only Nightfall Keep owners may buy the upgrade.");
    Game.require(current.isEmpty() || current.equals("rent") || (current.equals("keep") && id.equals("citadel-upgrade")), "Clan already owns land; contact staff for payment resolution.");
    // A 100-ID base block is allocated only for a clan without an estate, so renewals and upgrades
    // keep their room IDs.
    if (current.isEmpty()) { int base = Integer.parseInt(p.getProperty("estate.next", "50000000")); Game.require(base < 999_999_900, "No estate slots remain."); p.setProperty(k + "base", String.valueOf(base)); p.setProperty("estate.next", String.valueOf(base + 100)); }
    p.setProperty(k + "plan", plan.id()); long until = Long.parseLong(p.getProperty(k + "until", "0"));
    // Time is added to the later of now and the current expiry; for example, renewing 30 days with
    // 5 left ends 35 days from now, and plans with zero days become permanent ("0").
    p.setProperty(k + "until", plan.days() == 0 ? "0" : String.valueOf(Math.max(now, until) + plan.days() * 86_400_000L));
    p.setProperty(proof, clan + ":" + id); g.store.saveClans(p);
    install(g.world); populate();
    // Every online member gets a notice, a refreshed map and the refreshed emporium view.
    for (Game.Player online : g.players.values()) if (ClanCommands.clan(p, online.account.name).equals(clan)) { g.event(online, "Your clan's " + plan.title() + " is ready. Every member can visit through Titan Emporium → Clan land."); Navigation.map(g, online); show(online); }
  }

  /**
   * Covers both the base blocks from 50,000,000 and the extension blocks from 100,000,000.
   */
  static boolean estateRoom(int id) { return id >= 50_000_000 && id < 1_000_000_000; }

  void populate() throws IOException {
    Properties p = g.store.clans(); Set<String> alive = new HashSet<>();
    for (String entry : p.stringPropertyNames()) if (entry.startsWith("estate.") && entry.endsWith(".plan")) {
      String clan = entry.substring("estate.".length(), entry.length() - ".plan".length());
      if (!active(p, clan, System.currentTimeMillis())) continue;
      int sum = 0, members = 0;
      // Online accounts are preferred over stored ones, so current levels count; members that
      // cannot be loaded are left out of the average.
      for (String name : ClanCommands.members(p, clan)) { Account self = g.players.values().stream().filter(visitor -> visitor.account.name.equals(name)).map(visitor -> visitor.account).findFirst().orElse(null); if (self == null) self = g.store.load(name); if (self != null) { sum += self.level; members++; } }
      // Mob level is the members' average level times the difficulty, clamped to 1–540; for
      // example, levels 40 and 60 at 1.2 give 60.
      int level = Math.max(1, Math.min(540, members == 0 ? 1 : Math.round(1f * sum / members * Float.parseFloat(p.getProperty(key(clan) + "difficulty", "1.0")))));
      int base = Integer.parseInt(p.getProperty(key(clan) + "base")); int purchased = ClanLandPackages.get(p.getProperty(entry)).cells();
      for (int i = 0; i < purchased; i++) {
        World.Room room = g.world.rooms.get(cell(p, clan, i));
        // Mobs spawn only on even-indexed hunting cells and never in the boss chamber.
        if (room.kind().equals("HUNT") && i % 2 == 0 && !room.name().startsWith("Chamber")) {
          String mid = "estate-" + clan + "-" + i; alive.add(mid); Game.Mob mob = g.mobs.get(mid);
          // An existing mob is re-levelled only when it is out of combat and its level differs.
          if (mob == null || mob.target.isEmpty() && mob.level != level) {
            // The look of a new mob is borrowed from the nearest-level regular world mob that is
            // not unique and has an avatar.
            if (mob == null) { mob = new Game.Mob(mid, "Oathbound Wraith", room.id(), 100, 5, 20); mob.trophy = false; mob.respawnTicks = 60; mob.wanderTicks = 0; Game.Mob art = g.mobs.values().stream().filter(source -> !source.id.startsWith("estate-") && !source.unique && !source.avatar.isEmpty()).min(Comparator.comparingInt(source -> Math.abs(source.level - level))).orElse(null); if (art != null) { mob.avatar = art.avatar; mob.name = "Oathbound " + art.label(); } else mob.avatar = "portrait-Human.png"; g.mobs.put(mid, mob); }
            // A living mob is healed to its new maximum; a dead one keeps its hp until it
            // respawns.
            boolean alreadyAlive = mob.hp > 0; mob.home = room.id(); mob.room = mob.home; mob.level = level; mob.region = room.region(); mob.maxHp = 100 + level * 35; mob.damage = Math.max(1, level * 2); mob.reward = level * 20; mob.gold = level * 8; if (alreadyAlive) mob.hp = mob.maxHp; g.advanced.initialize(mob); g.religion.roll(mob);
          }
        }
      }
    }
    // Estate mobs that are no longer placed are removed unless they are in combat; training
    // effigies are never removed here.
    g.mobs.entrySet().removeIf(e -> e.getKey().startsWith("estate-") && !e.getKey().startsWith("estate-dummy-") && !alive.contains(e.getKey()) && e.getValue().target.isEmpty());
  }

  /** Weekly hunting contract: the 100th estate kill of the week adds 100,000 gold to the clan treasury. */
  void hunted(Game.Player killer, Game.Mob victim) throws IOException {
    // Training effigies and the citadel boss do not count toward the contract.
    if (!victim.id.startsWith("estate-") || victim.id.startsWith("estate-dummy-") || EstateBoss.boss(victim)) return;
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, killer.account.name), k = key(clan);
    // Only keep and citadel estates have contracts, and only kills of mobs homed in the killer's
    // own estate count.
    if (!Set.of("keep", "citadel").contains(p.getProperty(k + "plan", "")) || !owns(p, clan, victim.home)) return;
    // Weeks are counted as whole seven-day spans since the epoch, not from a calendar weekday.
    String week = "" + System.currentTimeMillis() / (7L * 86_400_000L);
    if (!week.equals(p.getProperty(k + "contract.week"))) { p.setProperty(k + "contract.week", week); p.setProperty(k + "contract.count", "0"); }
    int count = Integer.parseInt(p.getProperty(k + "contract.count", "0"));
    // The count stops at 100 and the gold is paid exactly once, on the 100th kill; further kills
    // that week change nothing.
    if (count < 100) { count++; p.setProperty(k + "contract.count", String.valueOf(count)); if (count == 100) { String gold = ClanCommands.prefix(clan) + "gold"; p.setProperty(gold, ClanCommands.value(p, gold).add(Amounts.n(100_000L)).toString()); g.event(killer, "Clan hunting contract complete: 100,000 gold added to the clan treasury."); } g.store.saveClans(p); }
  }

  /**
   * A non-member may stay only in an active estate's Visitor Courtyard while holding an unexpired
   * invitation from the owning clan.
   */
  boolean guestAllowed(Properties p, Game.Player player) {
    String clan = owners.get(player.account.room);
    return clan != null && active(p, clan, System.currentTimeMillis()) && g.world.rooms.get(player.account.room).name().equals("Visitor Courtyard")
        && Long.parseLong(p.getProperty(key(clan) + "guest." + ClanCommands.key(player.account.name), "0")) > System.currentTimeMillis();
  }

  void visit(Game.Player player, String target) throws IOException {
    Game.require(player.target.isEmpty() && !g.tournaments.member(player.account) && !g.weekly.member(player.account) && player.account.shipArrival == 0, "Leave combat, events and ships first.");
    Properties p = g.store.clans();
    // The clan is found by a case-insensitive match on its display name; the substring drops the
    // "clan." prefix and ".name" suffix.
    String clan = p.stringPropertyNames().stream().filter(k -> k.startsWith("clan.") && k.endsWith(".name") && p.getProperty(k).equalsIgnoreCase(target)).map(k -> k.substring(5, k.length() - 5)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown clan name."));
    Game.require(active(p, clan, System.currentTimeMillis()) && p.getProperty(key(clan) + "plan", "").equals("citadel") && Long.parseLong(p.getProperty(key(clan) + "guest." + ClanCommands.key(player.account.name), "0")) > System.currentTimeMillis(), "A current invitation to this clan's Citadel is required.");
    // The return room is saved only when the player arrives from outside, so leave never returns
    // them into an estate.
    if (!estateRoom(player.account.room)) player.account.premium.put("estate.return", player.account.room + "");
    player.account.room = cell(p, clan, 14); player.route.clear(); Navigation.map(g, player);
  }

  void audit(Game.Player player) throws IOException {
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name);
    Game.require(Set.of("Leader", "Deputy", "Advisor").contains(ClanCommands.rank(p, player.account.name)), "Clan leader or authorized officer required.");
    List<Wire.Frame> rows = new ArrayList<>();
    // Newest lines come first because each key ends with a millisecond timestamp, and only the
    // last 100 are sent.
    for (String key : p.stringPropertyNames().stream().filter(k -> k.startsWith("estate.audit." + clan + ".")).sorted(Comparator.reverseOrder()).limit(100).toList()) rows.add(Wire.of("ESTATE_AUDIT_LINE", p.getProperty(key)));
    rows.add(Wire.of("ESTATE_AUDIT_END")); player.peer.send(rows);
  }

  void travel(Game.Player player, String destination) throws IOException {
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name); int id = Integer.parseInt(destination);
    Game.require(active(p, clan, System.currentTimeMillis()) && owns(p, clan, id), "Choose a location in your active clan estate.");
    // enter runs the combat and event checks and saves the return room before the player is moved
    // to the chosen room.
    enter(player); player.account.room = id; Navigation.map(g, player);
  }

  void configure(Game.Player player, String command, String value) throws IOException {
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name);
    Game.require(!clan.isEmpty() && ClanCommands.rank(p, player.account.name).equals("Leader"), "Clan leader required.");
    Game.require(p.containsKey(key(clan) + "plan"), "Your clan has no estate.");
    Game.require(Set.of("name", "notice", "theme", "guest", "difficulty", "place").contains(command), "Unknown estate setting.");
    // Names are limited to 80 characters and other settings to 500, and control characters are
    // rejected.
    Game.require(!value.isBlank() && value.length() <= (command.equals("name") ? 80 : 500) && value.chars().noneMatch(c -> c < 32), "Enter valid estate text.");
    if (command.equals("place")) {
      Game.require(!p.getProperty(key(clan) + "plan").equals("rent"), "Building placement is available on permanent estates.");
      String[] parts = value.strip().split(" +"); Game.require(parts.length == 2, "Enter the source and empty destination tile IDs.");
      int source = Integer.parseInt(parts[0]), target = Integer.parseInt(parts[1]);
      Game.require(owns(p, clan, source) && owns(p, clan, target), "Both locations must belong to your clan.");
      World.Room sourceRoom = g.world.rooms.get(source), targetRoom = g.world.rooms.get(target);
      Game.require(Set.of("SHOP", "SCRIBE", "GUILD", "BANK", "INN", "BAR", "LAB", "DUMP").contains(sourceRoom.kind()) && targetRoom.name().equals("Sanctuary Walk") && targetRoom.z() == 0, "Move a service to an empty courtyard tile.");
      // If an earlier move already put a service on this source tile, that layout entry is
      // rewritten, so each original service keeps a single key and install replays it in one step.
      String prefix = key(clan) + "layout."; String oldTarget = p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix) && p.getProperty(k).equals(source + "")).findFirst().orElse(prefix + source);
      p.setProperty(oldTarget, target + ""); g.store.saveClans(p); install(g.world);
      for (Game.Player member : g.players.values()) if (ClanCommands.clan(p, member.account.name).equals(clan)) Navigation.map(g, member);
      show(player); return;
    }
    if (command.equals("difficulty")) Game.require(Set.of("0.8", "1.0", "1.2").contains(value), "Choose 0.8, 1.0 or 1.2 hunting difficulty.");
    // An invitation lasts 24 hours from now and replaces any earlier one for the same player.
    if (command.equals("guest")) { Game.require(p.getProperty(key(clan) + "plan").equals("citadel"), "Visitor courtyard requires Sovereign Citadel."); Account recipient = StaffCommands.account(g, value); p.setProperty(key(clan) + "guest." + ClanCommands.key(recipient.name), (System.currentTimeMillis() + 86_400_000L) + ""); g.store.saveClans(p); g.event(player, "Visitor invited for 24 hours. They can enter the courtyard using your clan name in the Emporium."); return; }
    if (command.equals("theme")) { Game.require(Set.of("castle", "forest", "frost_town").contains(value), "Choose castle, forest or frost_town."); }
    // Any other setting is stored directly as "estate.<clan>.<command>".
    p.setProperty(key(clan) + command, value); g.store.saveClans(p); install(g.world); show(player);
  }

  void recover(Game.Player player, String item, String countText) throws IOException {
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name);
    Game.require(!clan.isEmpty() && p.containsKey(key(clan) + "plan"), "Your clan has no estate vault.");
    Game.require(player.target.isEmpty(), "Finish combat first.");
    String prefix = ClanCommands.prefix(clan) + "estateStore.";
    // An empty item name lists the vault contents instead of withdrawing.
    if (item.isEmpty()) {
      List<Wire.Frame> rows = new ArrayList<>();
      for (String key : p.stringPropertyNames()) if (key.startsWith(prefix)) { String id = key.substring(prefix.length()); if (g.world.items.containsKey(id)) rows.add(Wire.of("ESTATE_VAULT_ITEM", id, g.world.items.get(id).name(), p.getProperty(key))); }
      rows.add(Wire.of("ESTATE_VAULT_END")); player.peer.send(rows); return;
    }
    int count = Integer.parseInt(countText), stored = Integer.parseInt(p.getProperty(prefix + item, "0"));
    Game.require(count > 0 && count <= stored, "Choose an available quantity.");
    Map<String, Integer> bag = new TreeMap<>(player.account.inventory);
    // The sum is taken as a long, so a stack near the integer limit cannot wrap past the check.
    Game.require((long) bag.getOrDefault(item, 0) + count <= Account.stackLimit(item), "Stack limit exceeded.");
    // Carrying limits are checked on a copy before the vault is touched, so a refused withdrawal
    // changes nothing.
    bag.merge(item, count, Math::addExact); g.carrying.requireInventory(player.account, bag);
    // Withdrawing the whole stack removes the key; for example, 5 stored and 5 taken leaves no
    // entry.
    if (count == stored) p.remove(prefix + item); else p.setProperty(prefix + item, (stored - count) + "");
    p.setProperty("estate.audit." + clan + "." + System.currentTimeMillis() + "." + UUID.randomUUID(), player.account.name + " recover " + count + " " + item);
    // Clan properties and the account are saved in one call after the inventory is replaced.
    player.account.inventory.clear(); player.account.inventory.putAll(bag); g.store.saveClans(p, player.account);
    g.event(player, "Estate vault withdrawal completed.");
  }

  void remind(Game.Player player, long now) throws IOException {
    Properties p = g.store.clans(); String k = key(ClanCommands.clan(p, player.account.name));
    if (!p.getProperty(k + "plan", "").equals("rent")) return;
    // dayMark is the day number since the epoch, used to remind each player at most once a day.
    long until = Long.parseLong(p.getProperty(k + "until", "0")); String dayMark = now / 86_400_000L + "";
    // Reminders start three days before expiry and keep coming daily after the rental has lapsed.
    if (until - now <= 3L * 86_400_000L && !dayMark.equals(player.account.premium.get("estate.reminder"))) {
      player.account.premium.put("estate.reminder", dayMark);
      g.event(player, until > now ? "Your clan estate rental expires at " + Instant.ofEpochMilli(until) + ". The leader can renew in the Emporium." : "Your clan rental has expired. Stored estate-vault items remain available through Emporium → My estate → Vault recovery.");
      g.store.save(player.account);
    }
  }

  void enter(Game.Player player) throws IOException {
    Game.require(player.target.isEmpty() && !g.tournaments.member(player.account) && !g.weekly.member(player.account) && player.account.shipArrival == 0, "Leave combat, events and ships before entering clan land.");
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name);
    Game.require(active(p, clan, System.currentTimeMillis()), "Your clan has no active estate.");
    if (!estateRoom(player.account.room)) player.account.premium.put("estate.return", player.account.room + "");
    player.route.clear();
    // Entry always places the player on the gate, cell 0 of the base block.
    player.account.room = Integer.parseInt(p.getProperty(key(clan) + "base")); Navigation.map(g, player);
  }

  void leave(Game.Player player) {
    Game.require(estateRoom(player.account.room), "You are not on clan land.");
    int destination = Integer.parseInt(player.account.premium.getOrDefault("estate.return", g.world.birth + ""));
    // A missing or estate room falls back to the world's birth room.
    if (!g.world.rooms.containsKey(destination) || estateRoom(destination)) destination = g.world.birth;
    g.clearCombat(player); player.account.room = destination; player.route.clear();
  }

  void enforce(Game.Player player, long now) throws IOException {
    // Head Admins are never ejected or reset.
    if (player.roles.contains(StaffRole.HEAD_ADMIN)) return;
    if (!estateRoom(player.account.room) && !estateRoom(player.account.birth)) return;
    Properties p = g.store.clans(); String clan = ClanCommands.clan(p, player.account.name);
    int base = Integer.parseInt(p.getProperty(key(clan) + "base", "-100"));
    boolean active = active(p, clan, now);
    boolean changed = false;
    // An estate birth room is reset to the world's birth room once the estate lapses or the room
    // belongs to another clan.
    if (estateRoom(player.account.birth) && (!active || !owns(p, clan, player.account.birth))) { player.account.birth = g.world.birth; changed = true; }
    // Players on estate land without an active estate of their own are sent out unless they are an
    // invited guest in the courtyard.
    if (estateRoom(player.account.room) && !guestAllowed(p, player) && (!active || !owns(p, clan, player.account.room))) { leave(player); changed = true; g.event(player, "You have left the sanctuary: your clan access or rental has ended."); }
    if (changed) g.store.save(player.account);
  }
}
