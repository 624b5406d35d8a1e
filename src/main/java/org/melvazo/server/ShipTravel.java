/*
 * Loads ship routes from a tab-separated data file, adds a ship room for each route whose two
 * docks exist, and runs a timetable in which each ship alternates between its docks. Wait and
 * departure times come from the wall clock alone, so the schedule needs no stored state. Boarding
 * checks eligibility, charges the fare, moves the player into the ship room and stamps the account
 * with an arrival time and destination. Tick later puts the player ashore, and state reports
 * offers and any voyage in progress to the client.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

final class ShipTravel {
/**
 * Room is the ship's own room id and first and second are the dock rooms. Minutes is the crossing
 * time and boarding the boarding window, both in minutes. Ticket is an item id consumed per
 * passage.
 */
record Route(String name, int room, int first, int second, int minutes, int boarding, int fare, String ticket) {
	/**
	 * Routes built without a ticket get an empty ticket, which board and state treat as no item
	 * requirement.
	 */
	Route(String name, int room, int first, int second, int minutes, int boarding, int fare) { this(name,room,first,second,minutes,boarding,fare,""); }
}

/**
 * A missing file yields an empty list, and blank lines and lines starting with # are skipped.
 * Non-numeric fields throw NumberFormatException from parseInt rather than IOException.
 */
static List<Route> routes(Path data) throws IOException {
	var source = data.resolve("ships.tsv"); var result = new ArrayList<Route>();
	if (Files.exists(source)) for (var line : Files.readAllLines(source)) if (!line.isBlank() && !line.startsWith("#")) {
		var parts = line.split("\t");
		if (parts.length != 7 && parts.length != 8) throw new IOException("Invalid ship route");
		var route = new Route(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), parts.length == 8 ? parts[7] : "");
		// Minutes and boarding of at least one keep the cycle length positive, which the modulo
		// arithmetic in waitSeconds and board depends on.
		if (route.minutes() < 1 || route.boarding() < 1 || route.fare() < 0) throw new IOException("Invalid ship schedule");
		result.add(route);
	}
	return result;
}

static void install(World world, Path data) throws IOException {
	// Routes whose docks are not both in the world are dropped here, so shipRoutes lists only
	// routes with both docks present.
	world.shipRoutes = routes(data).stream().filter(route -> world.rooms.containsKey(route.first()) && world.rooms.containsKey(route.second())).toList();
	for (var route : world.shipRoutes) {
		if (!world.rooms.containsKey(route.first()) || !world.rooms.containsKey(route.second())) continue;
		// A ship room id already taken by another room, including one added for an earlier route,
		// aborts loading.
		if (world.rooms.containsKey(route.room())) throw new IOException("Ship room collision");
		world.rooms.put(route.room(), new World.Room(route.room(), route.name(), "SHIP", (route.room() - 900100)*2, 0, Map.of(), route.name(), -100, -1, 19, true, false));
	}
}

// A round trip lasts two cycles: boarding at the first dock starts at phase 0, at the second dock at one cycle.
static long waitSeconds(Route route, int origin, long now) {
	// Times are seconds within a period of two cycles, and BigInteger.mod keeps the phase
	// non-negative. With minutes 10 and boarding 2, cycle is 720 and the period 1440. At the first
	// dock with phase 130, the boarding window 0 to 120 has passed, so the wait is (0 - 130) mod
	// 1440 = 1310. Any origin other than the first dock is treated as the second.
	var cycle = 60L * (route.minutes() + route.boarding());
	var phase = java.math.BigInteger.valueOf(now / 1000).mod(java.math.BigInteger.valueOf(2L * cycle)).longValue();
	var bounds = origin == route.first() ? new long[] {0, cycle} : new long[] {cycle, 2*cycle};
	if (phase >= bounds[0] && phase < bounds[0] + 60L*route.boarding()) return 0;
	return java.math.BigInteger.valueOf(bounds[0] - phase).mod(java.math.BigInteger.valueOf(2L * cycle)).longValue();
}

/**
 * Returns seconds until the ship leaves origin: the rest of the current boarding window, or the
 * wait plus a whole window. With the figures above, phase 30 at the first dock gives 120 - 30 =
 * 90, and phase 130 gives 1310 + 120 = 1430.
 */
static long departureSeconds(Route route, int origin, long now) {
	var cycle = 60L * (route.minutes() + route.boarding());
	var phase = java.math.BigInteger.valueOf(now / 1000).mod(java.math.BigInteger.valueOf(2L * cycle)).longValue();
	var next = origin == route.first() ? 0 : cycle;
	return waitSeconds(route, origin, now) == 0 ? next + 60L*route.boarding() - phase : waitSeconds(route, origin, now) + 60L*route.boarding();
}

/**
 * Minutes are not wrapped into hours, so 1430 seconds gives 23:50.
 */
static String clock(long seconds) { return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60); }

/**
 * Two named ships are offered only when the rule set's cutoff is not before a fixed date; every
 * other route is always available.
 */
static boolean available(Game game, Route route) { return !Set.of("The Crownless Queen", "The Three Fates").contains(route.name()) || !game.rules.cutoff().isBefore(LocalDate.of(2012, 8, 14)); }

static void board(Game game, Game.Player player, String name, long now) throws IOException {
	var route = game.world.shipRoutes.stream().filter(candidate -> candidate.name().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown ship."));
	var account = player.account;
	// All checks run before any change to the account, so a failed requirement leaves gold, items
	// and room untouched.
	Game.require(available(game, route), "This ship is not available in this historical era.");
	Game.require(account.room == route.first() || account.room == route.second(), "Visit this ship's dock.");
	Game.require(player.target.isEmpty(), "Finish combat before boarding.");
	Game.require(waitSeconds(route, account.room, now) == 0, "Ship is away. Check the departure board.");
	Game.require(Amounts.has(account.gold, route.fare()), "Not enough gold for the ticket.");
	if (!route.ticket().isEmpty()) Game.require(account.count(route.ticket()) > 0, "You need " + game.world.items.get(route.ticket()).name() + " for this passage.");
	var cycle = 60L * (route.minutes() + route.boarding());
	var phase = java.math.BigInteger.valueOf(now / 1000).mod(java.math.BigInteger.valueOf(2L * cycle)).longValue();
	// Arrival is the start of boarding at the far dock: the origin's window start plus one cycle,
	// less the current phase, added to now truncated to whole seconds. At the first dock with
	// cycle 720 and phase 30, that is 690 seconds: 90 of remaining boarding plus 600 of crossing.
	account.shipArrival = now / 1000 * 1000 + (((account.room == route.first() ? 0 : cycle) + cycle - phase) * 1000);
	account.shipDestination = account.room == route.first() ? route.second() : route.first();
	account.gold = account.gold.subtract(Amounts.n(route.fare()));
	if (!route.ticket().isEmpty()) account.add(route.ticket(), -1);
	// The player is removed from their social membership, player.route is cleared and resting
	// stops while in the ship room.
	game.social.removeMember(game, account.name); player.route.clear(); account.room = route.room(); player.resting = false;
	// Adding 999 before dividing rounds the remaining milliseconds up to whole seconds.
	game.event(player, "Boarded " + route.name() + ". Arrival in " + clock((account.shipArrival - now + 999) / 1000) + " (including remaining boarding time).");
}

static void tick(Game game, Game.Player player, long now) {
	var account = player.account;
	// A pending voyage is cancelled if the player is no longer in a ship room.
	if (account.shipArrival > 0 && !game.world.rooms.get(account.room).kind().equals("SHIP")) { account.shipArrival = 0; account.shipDestination = 0; }
	if (account.shipArrival <= 0 || now < account.shipArrival) return;
	// If the destination room no longer exists, the voyage still ends but the player stays in the
	// ship room.
	if (game.world.rooms.containsKey(account.shipDestination)) account.room = account.shipDestination;
	account.shipArrival = 0; account.shipDestination = 0;
	game.event(player, "Your ship has arrived. You disembark at the dock.");
}

/**
 * Sends one SHIP_OFFER per available route docked at the player's room. Each carries the
 * destination's region, the wait, departure and arrival in seconds from now, and the ticket item's
 * display name or an empty string.
 */
static void state(Game game, Game.Player player, List<Wire.Frame> frames) {
	long now = System.currentTimeMillis();
	for (var route : game.world.shipRoutes) if (available(game, route) && (player.account.room == route.first() || player.account.room == route.second()))
		frames.add(Wire.of("SHIP_OFFER", route.name(), route.fare(), route.minutes(), route.boarding(), waitSeconds(route, player.account.room, now), game.world.rooms.get(player.account.room == route.first() ? route.second() : route.first()).region(), departureSeconds(route, player.account.room, now), departureSeconds(route, player.account.room, now) + route.minutes() * 60L, route.ticket().isEmpty() ? "" : game.world.items.get(route.ticket()).name()));
	// Remaining seconds are rounded up and floored at zero for an arrival time that has passed
	// before tick has run.
	if (player.account.shipArrival > 0) frames.add(Wire.of("SHIP_VOYAGE", Math.max(0, (player.account.shipArrival - now + 999) / 1000)));
}
}
