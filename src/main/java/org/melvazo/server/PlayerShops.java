/*
 * Manages leased player shops and currency exchanges kept as string properties in the same
 * Properties object that holds shop stock. install overlays each named tile with a SHOP room and
 * restores the room once the shop is gone. settle charges a renewing lease lazily: purchase and
 * every tenant or customer command call it before checking whether the shop is open. Staff
 * placement, customer purchases and exchange trades, and tenant management all mutate state, then
 * save it, and most then show the shop's status. Titanium is stored under the PLATINUM keys.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Player-run shops and currency exchanges. Staff place one on a tile (the room becomes a SHOP with the shop's name) and
 * assign it to a tenant, who pays a daily Titanium rent from the shop's own Titanium, stocks and prices items or sets
 * exchange rates; other players buy. The state shares the shop stock properties, under "owned.&lt;room&gt;.": name, type
 * (shop|exchange), owner, rent, until (lease end, ms), renew, GOLD and PLATINUM (funds), ask and bid (gold per Titanium),
 * and "stock.&lt;url-safe Base64 item id&gt;" = "count,price,GOLD|PLATINUM".
 */
final class PlayerShops {
    /**
     * One lease period in milliseconds; each paid renewal sets "until" to now plus this.
     */
    static final long DAY = 86_400_000L;
    /**
     * Commands handled by command; shop_create, shop_place and shop_assign are handled by
     * placement instead.
     */
    static final Set<String> COMMANDS = Set.of("shop_status", "shop_stock", "shop_remove", "shop_price", "shop_fund", "shop_collect", "shop_renew", "shop_cancel", "exchange_rate", "exchange_buy", "exchange_sell");
    /**
     * Per-item stock: units left, unit price, and GOLD or PLATINUM, the latter shown as Titanium.
     */
    record Stock(int count, int price, String currency) { }
    /**
     * originals keeps the real room of each tile shown as a shop, so install can put it back;
     * installed is the World those rooms came from.
     */
    final Game g; final Properties state; private final Map<Integer, World.Room> originals = new HashMap<>(); private World installed;
    /**
     * Installing in the constructor makes shop tiles appear as SHOP rooms as soon as the shops
     * exist.
     */
    PlayerShops(Game g) { this.g = g; state = g.shopInventory.stock; install(g.world); }

    /**
     * Key prefix of one shop; tile 12 gives "owned.12.".
     */
    String base(int room) { return "owned." + room + "."; }
    /**
     * A shop stands on a tile exactly when its name key exists, with or without a tenant.
     */
    boolean assigned(int room) { return state.containsKey(base(room) + "name"); }
    String owner(int room) { return state.getProperty(base(room) + "owner", ""); }
    /**
     * Open means a tenant is set and the lease end lies in the future.
     */
    boolean active(int room) { return !owner(room).isEmpty() && number(room, "until") > System.currentTimeMillis(); }
    /**
     * A missing or unparsable value reads as 0, which counts as an expired lease or unset rates.
     */
    private long number(int room, String key) { try { return Long.parseLong(state.getProperty(base(room) + key, "0")); } catch (NumberFormatException e) { return 0; } }
    /**
     * A missing or malformed fund reads as zero.
     */
    BigInteger money(int room, String currency) { try { return new BigInteger(state.getProperty(base(room) + currency, "0")); } catch (NumberFormatException e) { return BigInteger.ZERO; } }
    /**
     * Item ids are encoded so any id fits in a property key; stocked decodes them back.
     */
    private String key(int room, String item) { return base(room) + "stock." + PersonalArtifacts.enc(item); }
    /**
     * An unstocked item reads as count 0 at price 0 in GOLD.
     */
    Stock stock(int room, String item) { String[] v = state.getProperty(key(room, item), "0,0,GOLD").split(","); return new Stock(Integer.parseInt(v[0]), Integer.parseInt(v[1]), v[2]); }
    /**
     * A count of 0 deletes the entry, so sold-out items vanish from listings.
     */
    private void put(int room, String item, Stock s) { if (s.count() == 0) state.remove(key(room, item)); else state.setProperty(key(room, item), s.count() + "," + s.price() + "," + s.currency()); }
    private Map<String, Stock> stocked(int room) { Map<String, Stock> result = new TreeMap<>(); String prefix = base(room) + "stock."; for (String k : state.stringPropertyNames()) if (k.startsWith(prefix)) { String item = PersonalArtifacts.dec(k.substring(prefix.length())); result.put(item, stock(room, item)); } return result; }
    List<ShopStock.Offer> offers(int room) { List<ShopStock.Offer> result = new ArrayList<>(); stocked(room).forEach((item, s) -> { if (s.count() > 0 && g.world.items.containsKey(item)) result.add(new ShopStock.Offer(item, s.price(), -1, s.currency())); }); return result; }
    /**
     * Adds a signed amount; callers pass a negative amount to withdraw, after checking the fund
     * themselves.
     */
    private void add(int room, String currency, BigInteger amount) { state.setProperty(base(room) + currency, money(room, currency).add(amount).toString()); }
    /**
     * The tenant is told only while online.
     */
    private void tell(int room, String text) { Game.Player owner = g.groupCombat.player(owner(room)); if (owner != null) g.event(owner, text); }

    /** Makes every placed shop's tile a SHOP room named after the shop; tiles a shop has left get their own room back. */
    void install(World w) {
        // A new World invalidates the stored rooms. Restoring every stored room first makes tiles
        // whose shop moved or was removed revert before shops are re-applied.
        if (w != installed) { originals.clear(); installed = w; } w.rooms.putAll(originals);
        // The first time a tile is seen, its current room is stored. Later calls reuse the stored
        // original instead of wrapping an existing SHOP room again.
        for (String k : state.stringPropertyNames()) if (k.matches("owned\\.[0-9]+\\.name")) { int id = Integer.parseInt(k.split("\\.")[1]); World.Room r = originals.computeIfAbsent(id, w.rooms::get);
            // Keeps the original's position, exits, region and map data, replacing only the name
            // and kind.
            if (r != null) w.rooms.put(id, new World.Room(id, state.getProperty(k), "SHOP", r.x(), r.y(), r.exits(), r.region(), r.z(), r.wall(), r.mapType(), r.absolute(), r.catalogArea())); }
        // Forgets tiles without a shop; they were already restored above.
        originals.keySet().removeIf(id -> !assigned(id));
    }

    /** Pays an expired lease that renews from the shop's Titanium for another day, or ends the renewal when it cannot. */
    void settle(int room) throws IOException {
        // Nothing happens unless there is a tenant, renewal is on and the lease has ended.
        String b = base(room); long now = System.currentTimeMillis(); if (owner(room).isEmpty() || !Boolean.parseBoolean(state.getProperty(b + "renew")) || number(room, "until") > now) return;
        // Rent is paid from the shop's own Titanium: with rent 5 and 7 held, 2 remain.
        BigInteger rent = Amounts.n(number(room, "rent")); boolean paid = Amounts.has(money(room, "PLATINUM"), rent);
        // The new lease runs a day from now, not from the old end. If the shop cannot pay, renewal
        // is switched off and the shop stays closed until the tenant renews.
        if (paid) { add(room, "PLATINUM", rent.negate()); state.setProperty(b + "until", Long.toString(now + DAY)); } else state.setProperty(b + "renew", "false");
        g.store.saveShops(state); tell(room, paid ? "Rent of " + rent + " Titanium paid for " + state.getProperty(b + "name") + "." : "The lease of " + state.getProperty(b + "name") + " expired: its Titanium does not cover the rent of " + rent + ".");
    }

    boolean purchase(Game.Player p, String item, boolean buy, int qty) throws IOException {
        // Returns false on tiles without a player shop, leaving the purchase to other shop code.
        // Settling first lets a lease that is due to renew reopen before the open check.
        Account a = p.account; int room = a.room; if (!assigned(room)) return false; Game.require(buy, "Player-owned shops do not buy inventory."); settle(room);
        Game.require(active(room) && state.getProperty(base(room) + "type", "shop").equals("shop"), "This shop is closed.");
        Stock s = stock(room, item); Game.require(s.count() > 0 && g.world.items.containsKey(item), "This item is not stocked by this shop."); Game.require(qty <= s.count(), "The shop holds only " + s.count() + " of that item.");
        // The long cast keeps the stack-limit sum from overflowing int.
        Game.require((long) a.count(item) + qty <= Account.stackLimit(item), "Stack limit reached."); g.carrying.requireSpace(a, item, qty);
        // Cost is price × quantity in BigInteger: price 250 for 4 units costs 1000 in the stock's
        // currency.
        BigInteger cost = Amounts.n(s.price()).multiply(Amounts.n(qty)); boolean titan = s.currency().equals("PLATINUM"); Game.require(Amounts.has(titan ? a.platinum : a.gold, cost), "Not enough currency for that quantity.");
        // The buyer pays, the item is added, stock drops by the quantity, and the payment goes
        // into the shop's fund of the same currency.
        if (titan) a.platinum = a.platinum.subtract(cost); else a.gold = a.gold.subtract(cost); a.add(item, qty); put(room, item, new Stock(s.count() - qty, s.price(), s.currency())); add(room, s.currency(), cost);
        // Shop state and the buyer's account are saved together.
        g.store.saveShops(state, a); String text = qty + " x " + g.world.items.get(item).name() + " for " + cost + (titan ? " Titanium." : " gold.");
        g.event(p, "Bought " + text); tell(room, a.label() + " bought " + text); return true;
    }

    boolean placement(Game.Player p, String cmd, List<String> args) throws IOException {
        if (!Set.of("shop_create", "shop_place", "shop_assign").contains(cmd)) return false;
        // The first argument must be an existing tile id; no arguments gives "Enter a tile ID.".
        int tile = tile(args.isEmpty() ? "" : args.get(0)); String b = base(tile);
        switch (cmd) {
            // shop_create makes an untenanted shop whose name is stored stripped.
            case "shop_create" -> { StaffCommands.arity(args, 2); Game.require(!assigned(tile), "A player shop already stands on that tile."); Game.require(!args.get(1).isBlank() && args.get(1).length() <= 80, "Enter a shop name of 1-80 characters."); state.setProperty(b + "name", args.get(1).strip()); state.setProperty(b + "type", "shop"); }
            // shop_place moves every key from the old prefix to the new one, so the lease, funds
            // and stock travel with the shop; status then reports the new tile.
            case "shop_place" -> { StaffCommands.arity(args, 2); int to = tile(args.get(1)); Game.require(assigned(tile) && !assigned(to), "Move a player shop to a tile without one."); for (String k : state.stringPropertyNames()) if (k.startsWith(b)) state.setProperty(base(to) + k.substring(b.length()), (String) state.remove(k)); tile = to; }
            // shop_assign takes tile, tenant account, type and daily rent.
            default -> { StaffCommands.arity(args, 4); Game.require(assigned(tile), "No player shop stands on that tile."); Account tenant = StaffCommands.account(g, args.get(1)); String type = args.get(2).toLowerCase(Locale.ROOT);
                Game.require(Set.of("shop", "exchange").contains(type), "Choose shop or exchange."); int rent = StaffCommands.number(args.get(3), 0, 1_000_000);
                // A different tenant requires no stock and no funds left, and starts with an
                // expired, non-renewing lease. Reassigning the same tenant keeps the current
                // lease.
                if (!tenant.name.equals(owner(tile))) { Game.require(stocked(tile).isEmpty() && money(tile, "GOLD").signum() == 0 && money(tile, "PLATINUM").signum() == 0, "The shop still holds the previous tenant's stock or funds."); state.setProperty(b + "until", "0"); state.setProperty(b + "renew", "false"); }
                // The rent must lie between 0 and 1,000,000.
                state.setProperty(b + "owner", tenant.name); state.setProperty(b + "type", type); state.setProperty(b + "rent", Integer.toString(rent)); }
        }
        // install runs after saving so that new, renamed or moved shop tiles show at once.
        g.store.saveShops(state); install(g.world); g.event(p, status(tile)); return true;
    }

    boolean command(Game.Player p, String chatLine) throws IOException {
        // The leading command character is dropped and the rest lowercased: "/Shop_Status" becomes
        // "shop_status".
        List<String> parts = ChatArguments.parse(chatLine); String c = parts.get(0).substring(1).toLowerCase(Locale.ROOT); List<String> args = parts.subList(1, parts.size());
        if (!COMMANDS.contains(c)) return false;
        // Every command needs a shop on the player's tile and settles the lease first.
        Account me = p.account; int room = me.room; Game.require(assigned(room), "Visit a player shop first."); settle(room); String b = base(room); boolean exchange = state.getProperty(b + "type", "shop").equals("exchange");
        // Anyone may view the status.
        if (c.equals("shop_status")) { StaffCommands.arity(args, 0); g.event(p, status(room)); return true; }
        // exchange_buy and exchange_sell are for customers; exchange_rate falls through to the
        // tenant-only part.
        if (c.startsWith("exchange_") && !c.equals("exchange_rate")) {
            StaffCommands.arity(args, 1); Game.require(exchange && active(room), "This exchange is closed."); BigInteger amount = Amounts.positive(args.get(0)); boolean buy = c.equals("exchange_buy");
            // Buying uses the ask rate and selling the bid rate; 10 Titanium at an ask of 120
            // costs 1200 gold.
            long rate = number(room, buy ? "ask" : "bid"); Game.require(rate > 0, "The exchange has not set its rates."); BigInteger gold = amount.multiply(Amounts.n(rate));
            // When a customer buys, the exchange must hold the Titanium; when a customer sells, it
            // must hold the gold.
            Game.require(Amounts.has(buy ? money(room, "PLATINUM") : money(room, "GOLD"), buy ? amount : gold), "The exchange cannot cover that amount.");
            Game.require(Amounts.has(buy ? me.gold : me.platinum, buy ? gold : amount), buy ? "Not enough gold." : "Not enough Titanium.");
            // The sign is +1 for buy and -1 for sell. Buying 10 at 120 moves 1200 gold from the
            // player to the shop and 10 Titanium from the shop to the player.
            BigInteger sign = buy ? BigInteger.ONE : BigInteger.ONE.negate(); me.gold = me.gold.subtract(gold.multiply(sign)); me.platinum = me.platinum.add(amount.multiply(sign)); add(room, "GOLD", gold.multiply(sign)); add(room, "PLATINUM", amount.multiply(sign).negate());
            // The last traded rate is stored as a market-wide key, outside any shop's prefix.
            state.setProperty("market.lastGoldPerPlatinum", Long.toString(rate)); g.store.saveShops(state, me);
            String text = (buy ? " bought " : " sold ") + amount + " Titanium for " + gold + " gold."; g.event(p, "You" + text); tell(room, me.label() + text); return true;
        }
        // Everything below is tenant-only.
        Game.require(owner(room).equals(me.name), "Only the tenant can manage this shop.");
        switch (c) {
            // shop_stock takes item, quantity, price and currency; shop_remove and shop_price take
            // the item and one number.
            case "shop_stock", "shop_remove", "shop_price" -> { StaffCommands.arity(args, c.equals("shop_stock") ? 4 : 2); Game.require(!exchange, "An exchange does not stock items."); String item = args.get(0); Stock s = stock(room, item);
                // shop_stock may introduce a new item; remove and price need units already
                // stocked.
                Game.require(g.world.items.containsKey(item) && (c.equals("shop_stock") || s.count() > 0), "This item is not stocked by this shop.");
                // A new price keeps the count and currency.
                if (c.equals("shop_price")) put(room, item, new Stock(s.count(), StaffCommands.number(args.get(1), 1, Integer.MAX_VALUE), s.currency()));
                else if (c.equals("shop_remove")) { int qty = StaffCommands.number(args.get(1), 1, s.count()); Game.require((long) me.count(item) + qty <= Account.stackLimit(item), "Stack limit reached."); g.carrying.requireSpace(me, item, qty); me.add(item, qty); put(room, item, new Stock(s.count() - qty, s.price(), s.currency())); }
                else { int qty = StaffCommands.number(args.get(1), 1, Integer.MAX_VALUE); Game.require(qty <= me.count(item) - me.equippedCount(item), "Not enough unequipped copies are available."); Game.require(!TournamentRewards.bound(item), "Personal tournament rewards cannot be sold.");
                    // Restocking adds to the count but sets the price and currency for the whole
                    // stack, including units stocked before.
                    me.add(item, -qty); put(room, item, new Stock(StaffCommands.add(s.count(), qty), StaffCommands.number(args.get(2), 1, Integer.MAX_VALUE), currency(args.get(3)))); } }
            // Funding moves money from the player to the shop and collecting moves it back;
            // TITANIUM and PLATINUM both name the Titanium fund.
            case "shop_fund", "shop_collect" -> { StaffCommands.arity(args, 2); String currency = currency(args.get(0)); BigInteger amount = Amounts.positive(args.get(1)), own = currency.equals("GOLD") ? me.gold : me.platinum; boolean fund = c.equals("shop_fund");
                // Funding is checked against the player's purse, collecting against the shop's
                // fund.
                Game.require(Amounts.has(fund ? own : money(room, currency), amount), fund ? "You do not carry that much." : "The shop does not hold that much."); own = fund ? own.subtract(amount) : own.add(amount);
                if (currency.equals("GOLD")) me.gold = own; else me.platinum = own; add(room, currency, fund ? amount : amount.negate()); }
            // Renewal is allowed while the lease runs or when the shop holds at least one rent.
            // settle then pays at once if the lease has already ended.
            case "shop_renew" -> { StaffCommands.arity(args, 0); Game.require(active(room) || Amounts.has(money(room, "PLATINUM"), number(room, "rent")), "Deposit " + number(room, "rent") + " Titanium in the shop first; rent is paid from its Titanium."); state.setProperty(b + "renew", "true"); settle(room); }
            // Cancelling only stops renewal; the shop stays open until the lease end.
            case "shop_cancel" -> { StaffCommands.arity(args, 0); state.setProperty(b + "renew", "false"); }
            // exchange_rate sets ask then bid, each at least 1 gold per Titanium.
            default -> { StaffCommands.arity(args, 2); Game.require(exchange, "Only an exchange has rates."); state.setProperty(b + "ask", Integer.toString(StaffCommands.number(args.get(0), 1, Integer.MAX_VALUE))); state.setProperty(b + "bid", Integer.toString(StaffCommands.number(args.get(1), 1, Integer.MAX_VALUE))); }
        }
        g.store.saveShops(state, me); g.event(p, status(room)); return true;
    }

    /**
     * A non-numeric id fails with "Enter a tile ID.", and an id with no room fails as unknown.
     */
    private int tile(String text) { int id; try { id = Integer.parseInt(text); } catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a tile ID."); } Game.require(g.world.rooms.containsKey(id), "Unknown tile."); return id; }
    /**
     * Both TITANIUM and PLATINUM map to the stored key PLATINUM.
     */
    private static String currency(String text) { String c = text.toUpperCase(Locale.ROOT); Game.require(Set.of("GOLD", "TITANIUM", "PLATINUM").contains(c), "Choose GOLD or TITANIUM."); return c.equals("GOLD") ? "GOLD" : "PLATINUM"; }
    private String status(int room) {
        String b = base(room); long until = number(room, "until"); StringBuilder text = new StringBuilder(state.getProperty(b + "name") + " (" + state.getProperty(b + "type", "shop") + "): ");
        // The lease end is printed as an ISO-8601 instant.
        text.append(owner(room).isEmpty() ? "no tenant" : "tenant " + owner(room) + ", rent " + number(room, "rent") + " Titanium/day, " + (active(room) ? "open until " + Instant.ofEpochMilli(until) + (Boolean.parseBoolean(state.getProperty(b + "renew")) ? ", renews" : ", not renewed") : "lease expired"));
        text.append("; holds ").append(money(room, "GOLD")).append(" gold and ").append(money(room, "PLATINUM")).append(" Titanium");
        if (state.getProperty(b + "type", "shop").equals("exchange")) text.append("; ask ").append(number(room, "ask")).append(", bid ").append(number(room, "bid")).append(" gold per Titanium");
        // Stock lines appear in the sorted order of their item ids.
        stocked(room).forEach((item, s) -> text.append("; ").append(item).append(" x").append(s.count()).append(" at ").append(s.price()).append(s.currency().equals("GOLD") ? " gold" : " Titanium"));
        return text.append('.').toString();
    }
}
