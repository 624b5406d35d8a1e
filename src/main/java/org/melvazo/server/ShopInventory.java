/*
 * Tracks per-room shop stock in a Properties table loaded and saved through the account store,
 * layered over the world's standard shop offers. Each entry's value begins with a count before the
 * first comma. Buying decrements the count and selling drops the entry, and both write the whole
 * table back with the player's account.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class ShopInventory {
final Properties stock;
ShopInventory(AccountStore store) throws IOException { stock = store.shops(); }
// Stock keys are "<room>.<url-safe Base64 of the item id>".
private String key(int room, String id) { return room + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8)); }
/**
 * Absent entries count as zero; only the text before the first comma is parsed.
 */
int count(int room, String id) { var value = stock.getProperty(key(room, id)); return value == null ? 0 : Integer.parseInt(value.split(",")[0]); }
ShopStock.Offer used(World world, World.Room room, String id) { return null; }
/**
 * Standard offers come first in their own order, and stocked ids for the room are added after them
 * only when no standard offer has that id. The trailing dot in the prefix keeps room 1 from
 * matching keys of room 12.
 */
List<ShopStock.Offer> offers(World world, World.Room room) {
	Map<String, ShopStock.Offer> result = new LinkedHashMap<>(); for (var offer : world.shops.offers(room)) result.put(offer.id(), offer);
	var prefix = room.id() + ".";
	for (var key : stock.stringPropertyNames()) if (key.startsWith(prefix)) {
		var id = new String(Base64.getUrlDecoder().decode(key.substring(prefix.length())), StandardCharsets.UTF_8);
		var offer = used(world, room, id); if (offer != null) result.putIfAbsent(id, offer);
	}
	return List.copyOf(result.values());
}
/**
 * A standard offer for the id takes precedence over any stocked one.
 */
ShopStock.Offer offer(World world, World.Room room, String id) { var base = world.shops.offer(room, id); return base == null ? used(world, room, id) : base; }
void sold(Game game, Game.Player player, String id, int available, String displayName) throws IOException { sold(game, player, id, available, displayName, 1); }
void sold(Game game, Game.Player player, String id, int available, String displayName, int copies) throws IOException {
	// Drops the room's whole entry for the item, then persists the table.
	var key = key(player.account.room, id); stock.remove(key); game.store.saveShops(stock, player.account);
}
void bought(Game game, Game.Player player, String id) throws IOException {
	// Nothing is stored when the room holds no stock of the item.
	var room = player.account.room; var left = count(room, id); if (left == 0) return;
	var key = key(room, id);
	// The count is replaced and everything from the first comma on is kept, so 3,x becomes 2,x.
	// The last copy removes the key.
	if (left == 1) stock.remove(key); else stock.setProperty(key, (left - 1) + stock.getProperty(key).substring(stock.getProperty(key).indexOf(',')));
	game.store.saveShops(stock, player.account);
}
}
