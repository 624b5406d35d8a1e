package org.melvazo.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

final class AvatarServices {
    /**
     * An active `avatar.custom` value wins; otherwise the name is built from race, gender and
     * `avatar.variant`, which defaults to "1". For example, race R and gender G with no variant
     * give `portrait-R-G-1.png`.
     */
    static String image(Account account) {
        return account.premium.getOrDefault("avatar.custom",
                "portrait-" + account.race + "-" + account.gender + "-"
                        + account.premium.getOrDefault("avatar.variant", "1") + ".png");
    }

    /**
     * Checks the name (an `UploadedArtwork` name or a `custom-avatar-…` png/jpg/gif name), that
     * the file exists as a regular file, and that it decodes to exactly 75 by 100 pixels.
     * `ImageIO.read` returns null for formats it cannot decode, hence the null check.
     */
    static void validate(Game game, String image) throws IOException {
        Game.require(UploadedArtwork.name(image)
                || image.matches("custom-avatar-[a-zA-Z0-9_-]+\\.(png|jpg|gif)"),
                "Choose an uploaded portrait.");
        Path path = UploadedArtwork.resolve(game, image);
        Game.require(Files.isRegularFile(path), "Upload the portrait in Personal Services first.");
        BufferedImage picture = ImageIO.read(path.toFile());
        Game.require(picture != null && picture.getWidth() == 75 && picture.getHeight() == 100,
                "Custom portraits must be 75 by 100 pixels.");
    }

    static boolean execute(Game game, Game.Player player, String message) throws IOException {
        // When `PersonalServices` claims the message, no avatar handling runs.
        if (PersonalServices.command(game, player, message)) {
            return true;
        }
        List<String> tokens = ChatArguments.parse(message);
        String command = tokens.get(0);
        List<String> arguments = tokens.subList(1, tokens.size());
        Account account = player.account;
        // Any other command returns false, so the caller can route it elsewhere.
        if (!Set.of("\\avatar_request", "\\avatar_approve", "\\avatar_cancel", "\\avatar_standard", "\\avatar_use")
                .contains(command)) {
            return false;
        }
        switch (command) {
            // A new request overwrites any earlier pending one, so each account has at most one.
            // No money moves here; payment is taken at approval.
            case "\\avatar_request" -> {
                StaffCommands.arity(arguments, 1);
                validate(game, arguments.get(0));
                Game.require(!account.premium.containsKey("avatar.owned." + arguments.get(0)),
                        "You already own this portrait. Use \\avatar_use with its filename.");
                account.premium.put("avatar.request", arguments.get(0));
                game.store.save(account);
                game.event(player, "Custom portrait requested. A dealer or administrator can approve it for 250 Titanium; payment is taken only on approval. Use \\avatar_cancel to cancel.");
            }
            // Removing an absent request is harmless, so cancel always succeeds.
            case "\\avatar_cancel" -> {
                StaffCommands.arity(arguments, 0);
                account.premium.remove("avatar.request");
                game.store.save(account);
                game.event(player, "Custom portrait request cancelled.");
            }
            // Switching between portraits is free, but only for files this account has an
            // ownership marker for.
            case "\\avatar_use" -> {
                StaffCommands.arity(arguments, 1);
                validate(game, arguments.get(0));
                Game.require(account.premium.containsKey("avatar.owned." + arguments.get(0)),
                        "This portrait has not been purchased by this character.");
                account.premium.put("avatar.custom", arguments.get(0));
                game.store.save(account);
                game.event(player, "Your purchased portrait is active.");
            }
            // The `avatar.owned.*` markers stay in place, so an earlier purchase can be reselected
            // with `\avatar_use` without paying again.
            case "\\avatar_standard" -> {
                StaffCommands.arity(arguments, 0);
                account.premium.remove("avatar.custom");
                game.store.save(account);
                game.event(player, "Standard racial portrait selected.");
            }
            // The role check applies to the caller, while every other read and write applies to
            // the named target account. The request is validated again here because the file is
            // checked at approval time, not only when it was requested.
            case "\\avatar_approve" -> {
                StaffCommands.arity(arguments, 1);
                Game.require(player.roles.contains(StaffRole.ADMIN) || player.roles.contains(StaffRole.DEALER),
                        "Dealer or administrator access required.");
                Account target = StaffCommands.account(game, arguments.get(0));
                String request = target.premium.getOrDefault("avatar.request", "");
                Game.require(!request.isEmpty(), "That character has no pending portrait request.");
                validate(game, request);
                // Checking the balance first gives a clear message before `PersonalServices.paid`
                // runs the callback. That callback activates the portrait, records ownership and
                // clears the request.
                Game.require(Amounts.has(target.platinum, 250L),
                        "The character needs 250 Titanium.");
                PersonalServices.paid(game, target, 250, () -> {
                    target.premium.put("avatar.custom", request);
                    target.premium.put("avatar.owned." + request, "true");
                    target.premium.remove("avatar.request");
                }, null);
                game.event(player, "Custom portrait approved for " + target.label() + ".");
                // Only a target who is currently online gets the notice; the lookup returns null
                // otherwise.
                Game.Player live = game.groupCombat.player(target.name);
                if (live != null) {
                    game.event(live, "Your custom portrait is active. 250 Titanium paid.");
                }
            }
            // The set check above means only the five listed commands reach this switch.
            default -> {
            }
        }
        // True tells the caller the message was handled.
        return true;
    }
}
