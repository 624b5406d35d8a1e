/*
 * Lets a player rename, re-image, dissolve, upgrade or downgrade a personal artifact they hold,
 * charging or refunding Titanium. Each service checks ownership through owned and builds the new
 * item id with replace, so wrapped enchantment and instance data survive. It then commits through
 * change, which saves the account and restores its inventory, flags and balance if anything fails.
 * Image changes take two steps: command stores a pending request, and approveImage later applies
 * it and charges.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.melvazo.shared.ArtifactFormula;

final class PersonalArtifactServices {
    /**
     * Accepts only a parsed personal artifact that this account owns, holds exactly once, has not
     * equipped and has not dissolved; the returned spec describes the item before any change.
     */
    static org.melvazo.server.PersonalArtifacts.Spec owned(Account account,
                                                              String item) {
        var artifact = org.melvazo.server.PersonalArtifacts.of(item);
        Game.require(artifact != null && artifact.owner().equals(account.name)
                        && account.count(item) == 1
                        && account.equippedCount(item) == 0,
                "Select one of your unequipped personal artifacts.");
        Game.require(!account.premium.containsKey("personal.destroyed." + artifact.serial()),
                "This artifact was dissolved.");
        return artifact;
    }
    static int value(org.melvazo.server.PersonalArtifacts.Spec artifact) {
        // Current configuration price plus the creation fee for its type; addExact throws rather
        // than wrapping on overflow.
        return Math.addExact(ArtifactFormula.calculate(artifact.artifact()).price(),
                org.melvazo.server.PersonalArtifacts.fee(artifact.artifact().type()));
    }
    static String replace(String oldId, org.melvazo.server.PersonalArtifacts.Spec value) {
        String replacement = value.id();
        // The enchantment wrapper is rebuilt first and the instance wrapper around it, keeping
        // runes, serial, tier and durability on the new id.
        var enchantment = RuneCrafting.parse(ItemInstances.base(oldId));
        if (enchantment != null) replacement = new RuneCrafting.Enchantment(replacement,
                enchantment.fire(), enchantment.cold(), enchantment.lightning(),
                enchantment.cast()).id();
        var instance = ItemInstances.parse(oldId);
        if (instance != null) replacement = new ItemInstances.Instance(replacement,
                instance.serial(), instance.kind(), instance.tier(),
                instance.durability(), instance.maximum(), instance.quint(),
                instance.boosted()).id();
        return replacement;
    }
    static void change(Game game, Account account, String source, String replacement,
                       java.math.BigInteger nextBalance, boolean dissolve)
            throws IOException {
        // Copies used by the catch block to undo every mutation below.
        var items = new java.util.LinkedHashMap<>(account.inventory);
        var flags = new HashMap<>(account.premium);
        var previous = account.platinum;
        var artifact = owned(account, source);
        // nextBalance is a signed delta, negative to charge and positive to refund; e.g. balance 5
        // with delta -10 fails here before anything changes.
        Game.require(account.platinum.add(nextBalance).signum() >= 0,
                "Not enough Titanium.");
        try {
            account.add(source, -1);
            if (!replacement.isEmpty()) account.add(replacement, 1);
            account.platinum = account.platinum.add(nextBalance);
            // A pending image request stores the old item id, which would no longer match the
            // changed item, so it is dropped.
            account.premium.remove("personal.image");
            if (dissolve) {
                account.premium.remove("personal.owned." + artifact.serial());
                // The destroyed marker makes owned reject this serial from now on.
                account.premium.put("personal.destroyed." + artifact.serial(), "true");
            }
            game.store.save(account);
        } catch (IOException | RuntimeException exception) {
            account.inventory.clear();
            account.inventory.putAll(items);
            account.premium.clear();
            account.premium.putAll(flags);
            account.platinum = previous;
            throw exception;
        }
    }
    static boolean command(Game game, Game.Player player, String line)
            throws IOException {
        // Returns false for any other command so the caller can try further handlers; dissolve
        // takes only the item, and every other service also takes a name, image or configuration.
        var words = ChatArguments.parse(line);
        String command = words.get(0);
        if (!Set.of("\\personal_dissolve", "\\personal_upgrade",
                "\\personal_downgrade", "\\personal_image",
                "\\personal_rename").contains(command)) return false;
        var arguments = words.subList(1, words.size());
        StaffCommands.arity(arguments,
                command.equals("\\personal_dissolve") ? 1 : 2);
        Game.require(player.target.isEmpty(),
                "Finish combat before changing personal equipment.");
        var account = player.account;
        String source = arguments.get(0);
        var artifact = owned(account, source);
        if (command.equals("\\personal_rename")) {
            String name = PersonalServices.title(arguments.get(1), 60);
            Game.require(!name.equals(artifact.title()), "That artifact already uses this name.");
            // Open trades are cancelled before the item id changes.
            game.trading.cancel(game, player, "Trade cancelled: artifact rename.");
            change(game, account, source, replace(source,
                    new org.melvazo.server.PersonalArtifacts.Spec(artifact.artifact(), artifact.serial(),
                            artifact.owner(), name, artifact.artwork())), java.math.BigInteger.valueOf(-10), false);
            player.lab.clear();
            game.event(player, "Artifact renamed for 10 Titanium.");
            return true;
        }
        if (command.equals("\\personal_image")) {
            org.melvazo.server.PersonalArtifacts.art(game, arguments.get(1));
            // Only validates the artwork and records the request; nothing is charged until
            // approveImage runs.
            account.premium.put("personal.image", source + "\n" + arguments.get(1));
            game.store.save(account);
            game.event(player, "New artifact image submitted: 60 Titanium charged on approval. Your current artwork stays active.");
            return true;
        }
        game.trading.cancel(game, player, "Trade cancelled: personal equipment service.");
        if (command.equals("\\personal_dissolve")) {
            // Integer division rounds down; e.g. a value of 301 refunds 150.
            int refund = value(artifact) / 2;
            change(game, account, source, "", java.math.BigInteger.valueOf(refund), true);
            game.event(player, "Dissolved " + artifact.title() + ". Refunded "
                    + refund + " Titanium (50% of its current configuration and creation fee). This item cannot be restored.");
            return true;
        }
        var next = ArtifactFormula.parse(arguments.get(1));
        Game.require(next != null && !next.equals(artifact.artifact()),
                "Choose a different equipment type, level or configuration.");
        // The difference excludes the creation fee. An upgrade from 200 to 350 gives 150 and a
        // charge of -150, taking 150 Titanium; a downgrade from 350 to 200 gives -150 and refunds
        // 75.
        int valueDifference = ArtifactFormula.calculate(next).price()
                - ArtifactFormula.calculate(artifact.artifact()).price();
        boolean downgrade = command.equals("\\personal_downgrade");
        // Upgrades may not lower level or value, and downgrades may not raise either; equal level
        // and value with another configuration passes both ways.
        Game.require(downgrade ? valueDifference <= 0 && next.level() <= artifact.artifact().level()
                        : valueDifference >= 0 && next.level() >= artifact.artifact().level(),
                downgrade ? "Choose an equal or lower level and value." : "Choose an equal or higher level and value.");
        int charge = downgrade ? -valueDifference / 2 : -valueDifference;
        change(game, account, source, replace(source, new org.melvazo.server.PersonalArtifacts.Spec(next,
                artifact.serial(), artifact.owner(), artifact.title(), artifact.artwork())), java.math.BigInteger.valueOf(charge), false);
        player.lab.clear();
        game.event(player, "Personal artifact " + (downgrade ? "downgraded" : "upgraded")
                + ". " + (charge >= 0 ? "Refunded " + charge : "Charged " + -charge)
                + " Titanium; essence, runes and durability retained.");
        return true;
    }
    static void approveImage(Game game, Account account, String encoded)
            throws IOException {
        // The limit -1 keeps an empty trailing part, so an empty artwork still counts as the
        // second field and is checked by art.
        String[] data = encoded.split("\n", -1);
        Game.require(data.length == 2, "Invalid image request.");
        var artifact = owned(account, data[0]);
        org.melvazo.server.PersonalArtifacts.art(game, data[1]);
        // An online owner has trades cancelled before the item changes id.
        var online = game.groupCombat.player(account.name);
        if (online != null) game.trading.cancel(game, online,
                "Trade cancelled: artwork approved.");
        String replacement = replace(data[0], new org.melvazo.server.PersonalArtifacts.Spec(
                artifact.artifact(), artifact.serial(), artifact.owner(), artifact.title(), data[1]));
        change(game, account, data[0], replacement, java.math.BigInteger.valueOf(-60), false);
        // The player is looked up again after the save; an offline owner gets no message.
        if ((online = game.groupCombat.player(account.name)) != null) {
            online.lab.clear();
            game.event(online, "Your new personal-artifact image has been approved.");
        }
    }

}
