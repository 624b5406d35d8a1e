/*
 * Credits a captured payment to a player's Titanium balance, whether the player is online or only
 * stored, and records the capture id on the account so a repeated delivery of the same capture
 * does nothing. The balance and marker are saved together and undone if saving fails.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;

import org.melvazo.shared.TitaniumPackages;

/** Idempotently delivers PayPal grants, including to offline accounts. */
final class PaymentCredits {
    static void apply(Game game, String player, String paypalId, int packageId) throws IOException {
        // The package id must equal one package's Titanium amount, because that same number is
        // added to the balance.
        Game.require(paypalId.matches("[A-Z0-9]{8,40}")
                && TitaniumPackages.ALL.stream().anyMatch((value) -> value.titanium() == packageId), "Invalid payment grant.");
        Game.Player online = game.players.values().stream().filter((candidate) -> candidate.account.name.equals(player)).findFirst().orElse(null);
        Account account = online == null ? game.store.load(player) : online.account;
        Game.require(account != null, "Payment recipient does not exist.");
        String key = "paypal.capture." + paypalId;
        if (account.premium.containsKey(key)) return;
        BigInteger previous = account.platinum;
        account.platinum = account.platinum.add(Amounts.n(packageId));
        account.premium.put(key, packageId + "");
        // Rolling back leaves no marker behind, so the same capture can be applied again later.
        try { game.store.save(account); } catch (IOException exception) {
            account.platinum = previous;
            account.premium.remove(key);
            game.failCombatSave(exception);
            throw exception;
        }
        if (online != null && online.connected) { game.event(online, "PayPal payment received: +" + packageId + " Titanium. Thank you for supporting TitanSwords & Sorcery."); game.estates.show(online); }
    }

}
