/*
 * Lets dealers and administrators review pending artwork requests. list gathers each account with
 * a request, taken from the stored applicants plus online players, and sends one ART_REVIEW row
 * per pending item between begin and end markers. Each row carries the asset id that decide must
 * echo back. decide checks that this id still matches the stored request, then approves or denies.
 * An approval is either applied here through PersonalServices.paid and related services or passed
 * to the avatar and personal-artifact command handlers; a denial drops the request. Both entry
 * points run authorized first, and decide ends by resending the list and state.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.melvazo.net.Wire;

final class ArtworkReview {
    /**
     * Throws unless the account holds ADMIN or DEALER; on success the fetched roles are also kept
     * on the player.
     */
    static void authorized(Game game, Game.Player player) throws IOException {
        Set<StaffRole> roles = game.staffRoles(player.account.name);
        Game.require(roles.contains(StaffRole.ADMIN) || roles.contains(StaffRole.DEALER), "Dealer or administrator access required.");
        player.roles = roles;
    }

    static void list(Game game, Game.Player player) throws IOException {
        authorized(game, player);
        Map<String, Account> all = new TreeMap<>();
        for (String name : game.store.artworkApplicants()) all.put(name, StaffCommands.account(game, name));
        // Online accounts are put in after stored ones, so the live copy replaces a stored copy
        // with the same name; the TreeMap sends rows ordered by name.
        for (Game.Player online : game.players.values()) all.put(online.account.name, online.account);
        List<Wire.Frame> frames = new ArrayList<>();
        frames.add(Wire.of("ART_REVIEW_BEGIN"));
        for (Account account : all.values()) {
            // Clan logo and clan portrait requests use the keys clan.art.request and
            // clanavatar.art.request, with the clan name stored beside each.
            for (String category : List.of("clan", "clanavatar")) {
                String request = account.premium.getOrDefault(category + ".art.request", "");
                if (!request.isEmpty()) frames.add(Wire.of("ART_REVIEW", account.name, account.label(), category, request, request,
                        "Clan " + account.premium.getOrDefault(category + ".art.clan", "") + ": "
                                + (category.equals("clan") ? "logo" : "portrait")));
            }
            String personalImage = account.premium.getOrDefault("personal.image", "");
            // Only a personal image value with exactly one newline is listed, showing the second
            // line while the whole value becomes the asset id; the -1 limit keeps an empty second
            // line, so a value ending in a newline still counts.
            String[] parts = personalImage.split("\n", -1); if (parts.length == 2)
                frames.add(Wire.of("ART_REVIEW", account.name, account.label(), "image", parts[1], personalImage,
                        "Replace personal-artifact artwork — 60 Titanium"));
            String request = account.premium.getOrDefault("avatar.request", "");
            if (!request.isEmpty()) frames.add(Wire.of("ART_REVIEW", account.name, account.label(), "avatar", request, request, "Portrait — 250 Titanium"));
            String petRequest = account.premium.getOrDefault("pet.art.request", "");
            if (!petRequest.isEmpty()) frames.add(Wire.of("ART_REVIEW", account.name, account.label(), "pet", petRequest, petRequest,
                    "Familiar portrait — 650 Titanium: " + account.premium.getOrDefault("pet.art.target", "")));
            String order = account.premium.getOrDefault("personal.order", "");
            var spec = PersonalArtifacts.parse(order);
            if (spec != null) frames.add(Wire.of("ART_REVIEW", account.name, account.label(), "art", spec.artwork(), order,
                    spec.title() + " — " + account.premium.getOrDefault("personal.price", "?") + " Titanium"));
            // A set order gives one row per piece, each showing that piece's artwork but all
            // sharing the whole batch text as asset id, so any row submits the complete batch for
            // a decision.
            String batch = account.premium.getOrDefault("personal.batch", "");
            var specs = PersonalArtifactSet.parse(batch);
            for (int i = 0; i < specs.size(); i++) frames.add(Wire.of("ART_REVIEW", account.name, account.label(), "set",
                    specs.get(i).artwork(), batch, "Set piece " + (i + 1) + " / " + specs.size()
                            + ": " + specs.get(i).title() + "; complete order "
                            + account.premium.getOrDefault("personal.batch.price", "?") + " Titanium"));
        }
        frames.add(Wire.of("ART_REVIEW_END"));
        player.peer.send(frames);
    }

    static void decide(Game game, Game.Player player, Wire.Frame frame) throws IOException {
        // Fields are read as category, account name, asset id and decision.
        authorized(game, player); Game.count(frame, 4); String category = frame.at(0);
        String accountName = frame.at(1); String assetId = frame.at(2); String decision = frame.at(3);
        Game.require(Set.of("avatar", "art", "pet", "set", "clan", "clanavatar", "image").contains(category)
                        && Set.of("approve", "deny").contains(decision),
                "Invalid artwork decision.");
        Account account = StaffCommands.account(game, accountName);
        // Maps each category to the premium key holding its pending value: image to
        // personal.image, clan and clanavatar to their .art.request keys, avatar to
        // avatar.request, pet to pet.art.request, set to personal.batch and art to personal.order.
        String key = category.equals("image") ? "personal.image"
                : category.startsWith("clan") ? category + ".art.request"
                : category.equals("avatar") ? "avatar.request"
                : category.equals("pet") ? "pet.art.request"
                : category.equals("set") ? "personal.batch" : "personal.order";
        // The submitted asset id must equal the current stored value, so a decision made on a list
        // from before a resubmission is rejected instead of being applied to the new image.
        Game.require(!assetId.isEmpty() && assetId.equals(account.premium.get(key)),
                "This request has changed. Refresh and review the new image.");
        if (decision.equals("approve")) {
            if (category.equals("image")) {
                PersonalArtifactServices.approveImage(game, account, assetId);
                game.event(player, "Artifact image approved.");
                list(game, player); game.state(player); return;
            }
            if (category.startsWith("clan")) {
                Properties clans = game.store.clans();
                String clanName = account.premium.getOrDefault(category + ".art.clan", "");
                // The clan recorded at request time must still be the requester's clan, and the
                // requester must still rank as Leader, before PersonalServices.paid is reached.
                Game.require(!clanName.isEmpty() && clanName.equals(ClanCommands.clan(clans, account.name))
                                && ClanCommands.rank(clans, account.name).equals("Leader"),
                        "The requester is no longer the leader of this clan.");
                Game.require(Files.isRegularFile(UploadedArtwork.path(game, assetId)), "Uploaded artwork is missing.");
                // Passes 200 for a logo and 650 for a portrait to PersonalServices.paid, together
                // with a callback that stores the asset on the clan and clears both request keys.
                PersonalServices.paid(game, account, category.equals("clan") ? 200 : 650, () -> {
                    clans.setProperty(ClanCommands.prefix(clanName)
                            + (category.equals("clan") ? "image" : "portrait"), assetId);
                    if (category.equals("clanavatar")) {
                        // A clan portrait approval also sets the avatarPaid and avatar flags on
                        // the requester's member entry.
                        String memberPrefix = "member." + ClanCommands.key(account.name) + ".";
                        clans.setProperty(memberPrefix + "avatarPaid", "true");
                        clans.setProperty(memberPrefix + "avatar", "true");
                    }
                    account.premium.remove(key); account.premium.remove(category + ".art.clan");
                }, clans);
                game.event(player, "Clan artwork approved."); list(game, player); game.state(player); return;
            }
            if (category.equals("set")) { PersonalArtifactSet.approve(game, player, account, assetId);
                list(game, player); game.state(player); return; }
            if (category.equals("pet")) {
                String familiar = account.premium.getOrDefault("pet.art.target", "");
                // The familiar named at request time must still be owned before validation and the
                // call with 650.
                Game.require(account.familiars.containsKey(familiar), "This character no longer owns that familiar.");
                AvatarServices.validate(game, assetId);
                PersonalServices.paid(game, account, 650, () -> {
                    account.premium.put("pet.art." + familiar, assetId);
                    account.premium.remove(key); account.premium.remove("pet.art.target");
                }, null);
                game.event(player, "Familiar portrait approved for " + account.label() + "."); list(game, player); game.state(player); return;
            }
            // Avatar and personal-order approvals run as backslash commands for the requester.
            // Backslashes are doubled before quotes are escaped, otherwise the backslash added
            // before each quote would itself be doubled; a name a"b becomes "a\"b".
            String command = "\\" + (category.equals("avatar") ? "avatar_approve" : "personal_approve")
                    + " \"" + account.name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (category.equals("avatar")) AvatarServices.execute(game, player, command);
            else PersonalArtifacts.command(game, player, command);
        } else {
            // Denying only drops the pending value and any stored price, then saves the account.
            account.premium.remove(key);
            if (category.equals("art")) account.premium.remove("personal.price");
            if (category.equals("set")) account.premium.remove("personal.batch.price");
            game.store.save(account);
            game.event(player, "Artwork request denied for " + account.label() + ". No Titanium charged.");
            // The requester is told only if this lookup returns a player.
            Game.Player target = game.groupCombat.player(account.name);
            if (target != null) game.event(target, "Your " + (category.equals("avatar") ? "portrait" : "personal artifact")
                    + " request was denied. No Titanium charged; you may submit another image.");
        }
        // Avatar and personal-order approvals, and every denial, reach this refresh; the other
        // branches refresh before returning early.
        list(game, player); game.state(player);
    }
}
