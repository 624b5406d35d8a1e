/*
 * Runs the marriage chat commands: a divorce started by a pastor and then confirmed or declined by
 * the requesting spouse within five minutes, wedding invitations delivered as mail, an upgrade to
 * the elite wedding type, and the pastor-set certificate title and artwork. Marriages come from
 * the weddings properties in game.store, keyed by account name with the spouse's name as the
 * value. Per-account state such as divorce.spouse, divorce.until, wedding.type,
 * wedding.invitations, wedding.certificate and wedding.image lives in each account's premium map.
 * execute returns false for unknown commands so callers can try other handlers.
 */
package org.melvazo.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Marriage-bound premium wedding and divorce services. */
final class MarriageServices {
    /**
     * Command names are matched case-sensitively, and the weddings file is loaded only after the
     * command is recognised.
     */
    static boolean execute(Game game, Game.Player player, String commandLine) throws IOException {
        List<String> parts = ChatArguments.parse(commandLine);
        String command = parts.get(0);
        List<String> args = parts.subList(1, parts.size());
        Account account = player.account;
        if (!Set.of("\\divorce", "\\divorce_accept", "\\divorce_decline",
                "\\wedding_invite", "\\wedding_upgrade", "\\wedding_certificate")
                .contains(command)) return false;
        Properties weddings = game.store.weddings();
        // The caller's spouse name, or empty when the caller is unmarried.
        String mine = weddings.getProperty(account.name, "");
        switch (command) {
            case "\\divorce" -> {
                // The caller is the pastor. The argument names the spouse who asked for the
                // divorce, and that spouse must be in the same room.
                StaffCommands.arity(args, 1);
                Game.require(player.roles.contains(StaffRole.PASTOR)
                                || player.roles.contains(StaffRole.ADMIN),
                        "A pastor must start the divorce service.");
                Game.Player initiator = StaffCommands.player(game, args.get(0));
                Game.require(initiator.account.room == account.room,
                        "The requesting spouse must be here.");
                String initiatorSpouse = weddings.getProperty(
                        initiator.account.name, "");
                Game.require(!initiatorSpouse.isEmpty(),
                        "This character is not married.");
                // The request is stored on the requesting spouse, together with the spouse name it
                // applies to.
                initiator.account.premium.put("divorce.spouse", initiatorSpouse);
                // The deadline is now plus 5 × 60000 = 300000 ms, so the request expires five
                // minutes later.
                initiator.account.premium.put("divorce.until", Long.toString(
                        System.currentTimeMillis() + 5 * 60_000));
                game.store.save(initiator.account);
                game.event(initiator, "Divorce costs 25 Titanium and removes both "
                        + "wedding certificates. Use \\divorce_accept or "
                        + "\\divorce_decline within five minutes.");
                game.event(player, "Divorce request sent for confirmation.");
            }
            // Clears both request keys whether or not a request exists, then saves.
            case "\\divorce_decline" -> {
                StaffCommands.arity(args, 0);
                account.premium.remove("divorce.spouse");
                account.premium.remove("divorce.until");
                game.store.save(account);
                game.event(player, "Divorce declined.");
            }
            case "\\divorce_accept" -> {
                StaffCommands.arity(args, 0);
                // The stored request must name the caller's current spouse and must not have
                // expired, so a request made under an earlier marriage does not apply.
                Game.require(!mine.isEmpty() && mine.equals(account.premium
                                .get("divorce.spouse"))
                                && PremiumDevices.number(account, "divorce.until")
                                > System.currentTimeMillis(),
                        "No current divorce request for this marriage.");
                Account spouse = StaffCommands.account(game, mine);
                // The spouse's own record must point back to the caller before anything is
                // removed.
                Game.require(account.name.equals(weddings.getProperty(mine)),
                        "Marriage records do not match.");
                Game.require(Amounts.has(account.platinum, 25L),
                        "Divorce costs 25 Titanium.");
                // Only the accepting spouse pays the 25.
                account.platinum = account.platinum.subtract(Amounts.n(25L));
                // Both directions of the marriage are removed. The loop then clears every wedding.
                // and divorce. key and the engagement keys on both accounts, and everything is
                // saved together.
                weddings.remove(account.name);
                weddings.remove(mine);
                for (Account member : List.of(account, spouse)) {
                    member.premium.keySet().removeIf(k -> k.startsWith("wedding.")
                            || k.startsWith("divorce."));
                    member.premium.remove("engagedTo");
                    member.premium.remove("engagedLabel");
                }
                game.store.saveWeddings(weddings, account, spouse);
                game.event(player, "Your marriage has ended.");
                // The former spouse is notified only when groupCombat finds an online session for
                // them.
                Game.Player left = game.groupCombat.player(mine);
                if (left != null) game.event(left, "Your marriage to "
                        + account.label() + " has ended.");
            }
            case "\\wedding_invite" -> {
                StaffCommands.arity(args, 1);
                Game.require(!mine.isEmpty(), "You must be married.");
                // The remaining invitation count is stored as a decimal string; wedding_upgrade
                // sets it to 32.
                long invitations = PremiumDevices.number(account, "wedding.invitations");
                Game.require(invitations > 0, "No wedding invitations remain.");
                Account guest = StaffCommands.account(game, args.get(0));
                Game.require(guest != account, "Choose a guest.");
                // Invitations are accepted until the guest holds 1000 messages.
                Game.require(guest.mail.size() < 1000,
                        "The guest's mailbox is full.");
                String text = "Wedding invitation from " + account.label() + " and "
                        + mine + ". Please contact the couple or their pastor for "
                        + "the celebration location.";
                // Truncates to 237 chars plus "...", giving exactly 240, which matches the compose
                // length limit; for example, a 260-char text becomes 240.
                if (text.length() > 240) {
                    text = text.substring(0, 237) + "...";
                }
                guest.mail.add(new Account.Mail(UUID.randomUUID().toString(),
                        account.name, text, System.currentTimeMillis(), false));
                // The count is decremented only after delivery and is saved together with the
                // guest.
                account.premium.put("wedding.invitations",
                        Long.toString(invitations - 1));
                game.store.saveAccounts(account, guest);
                game.event(player, "Wedding invitation delivered. Remaining: "
                        + (invitations - 1) + ".");
            }
            case "\\wedding_upgrade" -> {
                StaffCommands.arity(args, 0);
                // Rejected when unmarried or already elite; an account without wedding.type counts
                // as standard.
                Game.require(!mine.isEmpty() && !account.premium.getOrDefault(
                        "wedding.type", "standard").equals("elite"),
                        "A standard marriage is required.");
                Game.require(Amounts.has(account.platinum, 100L),
                        "Upgrading the certificate costs 100 Titanium.");
                Account spouse = StaffCommands.account(game, mine);
                // Only the caller is charged, and only the caller's invitation count is reset to
                // 32, while both spouses become elite.
                account.platinum = account.platinum.subtract(Amounts.n(100L));
                account.premium.put("wedding.type", "elite");
                spouse.premium.put("wedding.type", "elite");
                account.premium.put("wedding.invitations", "32");
                game.store.saveWeddings(weddings, account, spouse);
                game.event(player, "Elite wedding service activated with 32 invitations. "
                        + "Your pastor can personalize the certificate.");
            }
            case "\\wedding_certificate" -> {
                // Arguments are target account, certificate title and artwork filename; the
                // target's record must show an elite marriage.
                StaffCommands.arity(args, 3);
                Game.require(player.roles.contains(StaffRole.PASTOR)
                        || player.roles.contains(StaffRole.ADMIN), "Pastor access required.");
                Account target = StaffCommands.account(game, args.get(0));
                String spouseName = weddings.getProperty(target.name, "");
                Game.require(!spouseName.isEmpty() && target.premium
                        .getOrDefault("wedding.type", "").equals("elite"),
                        "An elite marriage is required.");
                String title = args.get(1);
                String imageId = args.get(2);
                Game.require(!title.isBlank() && title.length() <= 120,
                        "Certificate title must contain 1–120 characters.");
                // Allows a single name of letters, digits, underscores and hyphens with one of
                // four extensions, so no path separator or extra dot can appear.
                Game.require(imageId.matches("[A-Za-z0-9_-]+\\.(png|gif|jpg|bmp)"),
                        "Choose an approved artwork filename.");
                Path image = UploadedArtwork.resolve(game, imageId);
                Game.require(Files.isRegularFile(image),
                        "Upload the certificate artwork first.");
                // ImageIO.read returns null when no installed reader can decode the file, so the
                // null check also rejects unreadable files.
                BufferedImage pixels =
                        ImageIO.read(image.toFile());
                Game.require(pixels != null && pixels.getWidth() == 75
                        && pixels.getHeight() == 75,
                        "Wedding certificate artwork must be 75 by 75 pixels.");
                Account spouse = StaffCommands.account(game, spouseName);
                // Title and image are set identically on both spouses and saved with the weddings
                // record.
                for (Account owner : List.of(target, spouse)) {
                    owner.premium.put("wedding.certificate", title);
                    owner.premium.put("wedding.image", imageId);
                }
                game.store.saveWeddings(weddings, target, spouse);
                game.event(player, "Both wedding certificates updated.");
            }
            // Never reached, because unknown commands returned false earlier.
            default -> {}
        }
        return true;
    }

}
