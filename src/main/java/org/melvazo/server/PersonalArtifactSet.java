/*
 * Handles multi-piece personal-artifact orders. submit validates 1 to 12 triples of configuration,
 * name and artwork, gives each piece a fresh random serial, and stores the encoded ids and total
 * price on the account without charging. Staff approval through approve re-parses that stored text
 * and checks that it and the price still match. It then confirms Titanium and carrying capacity,
 * and charges and delivers every piece in one save.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.UUID;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;

final class PersonalArtifactSet {
    static java.util.List<org.melvazo.server.PersonalArtifacts.Spec> parse(String value) {
        if (value == null || value.isEmpty()) return java.util.List.of();
        var result = new java.util.ArrayList<org.melvazo.server.PersonalArtifacts.Spec>();
        for (String item : value.split("\n")) {
            var spec = org.melvazo.server.PersonalArtifacts.parse(item);
            // One unreadable id or a thirteenth piece empties the whole result, so approve rejects
            // the entire order rather than delivering part of it.
            if (spec == null || result.size() >= 12) return java.util.List.of();
            result.add(spec);
        }
        return java.util.List.copyOf(result);
    }
    static int price(java.util.List<org.melvazo.server.PersonalArtifacts.Spec> items) {
        int total = 0;
        // Per piece, configuration price plus type fee; addExact throws on int overflow instead of
        // wrapping.
        for (var item : items) total = Math.addExact(total,
                Math.addExact(ArtifactFormula.calculate(item.artifact()).price(),
                        org.melvazo.server.PersonalArtifacts.fee(item.artifact().type())));
        return total;
    }
    static void submit(Game game, Game.Player player, Wire.Frame request)
            throws IOException {
        // Fields come in triples, so 3 to 36 fields means 1 to 12 pieces.
        Game.require(request.fields().size() >= 3
                        && request.fields().size() <= 36
                        && request.fields().size() % 3 == 0,
                "An order must contain 1–12 pieces.");
        var items = new java.util.ArrayList<org.melvazo.server.PersonalArtifacts.Spec>();
        for (int offset = 0; offset < request.fields().size(); offset += 3) {
            var artifact = ArtifactFormula.parse(request.at(offset));
            String title = request.at(offset + 1);
            String artwork = request.at(offset + 2);
            Game.require(artifact != null, "Invalid equipment configuration.");
            Game.require(!title.isBlank() && title.length() <= 60
                            && title.codePoints().noneMatch(Character::isISOControl),
                    "Enter an item name of 1–60 characters.");
            org.melvazo.server.PersonalArtifacts.art(game, artwork);
            // The serial is a random UUID without dashes, so pieces with identical configuration
            // and name still get distinct ids.
            items.add(new org.melvazo.server.PersonalArtifacts.Spec(artifact, UUID.randomUUID().toString().replace("-", ""),
                    player.account.name, title, artwork));
        }
        player.account.premium.put("personal.batch", String.join("\n",
                items.stream().map(org.melvazo.server.PersonalArtifacts.Spec::id).toList()));
        // The stored price is compared at approval, so a pricing change between submit and
        // approval forces a new submission.
        player.account.premium.put("personal.batch.price", Integer.toString(price(items)));
        game.store.save(player.account);
        game.event(player, "Submitted one order containing " + items.size()
                + " pieces for " + price(items) + " Titanium. Payment is taken only when staff approves the complete order.");
    }
    static void approve(Game game, Game.Player staff, Account account, String encoded)
            throws IOException {
        var items = parse(encoded);
        // The encoded text must equal the stored batch exactly, so a newer submission invalidates
        // previews of an older one.
        Game.require(!items.isEmpty() && encoded.equals(account.premium.get("personal.batch")),
                "Order changed; refresh the previews.");
        int price = price(items);
        Game.require(Integer.toString(price).equals(account.premium.get("personal.batch.price")),
                "Order pricing changed; submit again.");
        Game.require(account.platinum.compareTo(java.math.BigInteger.valueOf(price)) >= 0,
                "Not enough Titanium for the complete order.");
        // A copy of the inventory plus every new piece is checked against carrying limits before
        // the balance or real inventory is touched.
        var inventory = new java.util.LinkedHashMap<>(account.inventory);
        for (var item : items) {
            Game.require(item.owner().equals(account.name)
                    && !org.melvazo.server.PersonalArtifacts.held(account, item.serial()),
                    "Invalid or already delivered order.");
            org.melvazo.server.PersonalArtifacts.art(game, item.artwork());
            inventory.merge(item.id(), 1, Integer::sum);
        }
        game.carrying.requireInventory(account, inventory);
        account.platinum = account.platinum.subtract(java.math.BigInteger.valueOf(price));
        for (var item : items) account.add(item.id(), 1);
        account.premium.remove("personal.batch");
        account.premium.remove("personal.batch.price");
        game.store.save(account);
        game.event(staff, "Delivered all " + items.size() + " pieces to "
                + account.label() + " for " + price + " Titanium.");
        var online = game.groupCombat.player(account.name);
        if (online != null) game.event(online, "Your complete personal-artifact order has been delivered.");
    }

}
