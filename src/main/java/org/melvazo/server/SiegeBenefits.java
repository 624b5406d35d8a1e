/*
 * Gives clans that hold a region a share of trade and loot there, reading and writing the clan
 * Properties from the store. owner maps a room to the clan named under its region key. income adds
 * a percentage of a payment to the clan purse and to the region's income counter. loot sometimes
 * moves a dropped item into clan storage, or turns it into gold. Both writers save the clans and
 * refresh diplomacy after changing them.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Properties;

/** Clan income and loot tithes from territories owned through sieges. */
final class SiegeBenefits {
    static String owner(Game game, Properties clans, int room) {
        var place = game.world.rooms.get(room);
        // Unknown rooms, estate rooms and regions with no owner property all give an empty string.
        return place == null || ClanEstates.estateRoom(room) ? "" : clans.getProperty(ClanSieges.key(place.region()) + "owner", "");
    }

    /** Credits the owning clan with a configurable share (default 5%) of a payment made in the room. */
    static void income(Game game, int room, BigInteger paid, boolean titanium,
                       Account actor) throws IOException {
        // Zero or negative payments pay no dividend.
        if (paid.signum() <= 0) return;
        var clans = game.store.clans();
        var owner = owner(game, clans, room);
        if (owner.isEmpty()) return;
        // The rule is clamped to 0–100 percent before use.
        var percent = Math.max(0, Math.min(100, game.testing.integer("siege.dividend.percent", 5)));
        // Integer division rounds down: 39 paid at 5% gives 1, and 19 gives 0, which returns
        // before any save.
        var cut = paid.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(100));
        if (cut.signum() == 0) return;
        var safe = ClanCommands.prefix(owner);
        var purse = safe + (titanium ? "platinum" : "gold");
        clans.setProperty(purse, ClanCommands.value(clans, purse).add(cut).toString());
        var recipe = ClanSieges.key(game.world.rooms.get(room).region());
        // Per-region running totals, kept apart for each currency.
        var counter = recipe + (titanium ? "titaniumIncome" : "goldIncome");
        clans.setProperty(counter, ClanCommands.value(clans, counter).add(cut).toString());
        game.store.saveClans(clans, actor);
        game.diplomacy.refresh();
    }

    /** With a 1-in-20 chance, diverts a looted item to the territory owner's store or, failing that, its gold purse. */
    static boolean loot(Game game, Game.Player owner, Game.Mob mob, String item,
            int amount) throws IOException {
        var clans = game.store.clans();
        var resident = owner(game, clans, mob.room);
        // The owner is checked first, so the random draw only happens in owned regions.
        if (resident.isEmpty() || game.random.nextInt(20) != 0) return false;
        var guild = ClanCommands.prefix(resident);
        var prefix = guild + "store.";
        var now = System.currentTimeMillis();
        var slots = clans.stringPropertyNames().stream().filter(name -> name.startsWith(prefix)).toList();
        // used counts the items in all store entries, while slots.size() counts distinct stored
        // items.
        var used = slots.stream().mapToLong(name -> Long.parseLong(clans.getProperty(name))).sum();
        var key = prefix + item;
        var held = Integer.parseInt(clans.getProperty(key, "0"));
        // The item must stay within its stack limit and the subscribed item count, and a new item
        // also needs a free slot.
        var fits = held + amount <= Account.stackLimit(item)
            && used + amount <= StorageSubscriptions.count(clans, resident, now)
            && (held > 0 || slots.size() < StorageSubscriptions.slots(clans, resident, now));
        if (clans.getProperty(guild + "landTax", "gold").equals("items") && fits) {
            clans.setProperty(key, "" + (held + amount));
        } else {
            // Otherwise the clan gets 80% of the sell value, rounded down, with negative prices
            // treated as 0: sell 7 times 3 items is 21, giving 16.
            var value = Math.max(0, game.world.items.get(item).sell());
            var tithe = BigInteger.valueOf(value).multiply(BigInteger.valueOf(amount))
                .multiply(BigInteger.valueOf(80)).divide(BigInteger.valueOf(100));
            var purse = guild + "gold";
            clans.setProperty(purse, ClanCommands.value(clans, purse).add(tithe).toString());
        }
        mob.inventory.remove(item);
        game.store.saveClans(clans, owner.account);
        game.diplomacy.refresh();
        game.combatEvent(owner, "Territory tithe: " + game.world.items.get(item).name()
            + " goes to " + clans.getProperty(guild + "name") + ".");
        return true;
    }

    private SiegeBenefits() { }
}
