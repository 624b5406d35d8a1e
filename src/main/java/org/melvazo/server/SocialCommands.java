/*
 * Tracks, in memory, the social links between online accounts: groups with a leader, their
 * joining, loot and religion rules, pending group invitations and pending wedding ceremonies.
 * Finished marriages are read from and saved to the game's store. Chat commands arrive through
 * execute, which answers false for any word it does not handle. The other methods are hooks the
 * game calls on death, disconnect, kills and state updates. All maps are keyed by account name,
 * and every group setting is keyed by the current leader, so a change of leader must move limits,
 * loot mode and religions along with the member order.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.melvazo.net.Wire;

final class SocialCommands {
    /**
     * Joining bounds for an open group: a joiner's level must lie in min..max inclusive, and mix
     * lets any religion in when the group has no religion filter.
     */
    record Limits(int min, int max, boolean mix) {}
    /**
     * Keyed by leader. A leader with an entry here runs a group open to \group_join; groups formed
     * only through invitations have no entry.
     */
    final Map<String, Limits> limits = new HashMap<>();
    /**
     * Leader to loot mode, one of Killer, Leader or Random; an absent entry means Killer.
     */
    final Map<String, String> lootModes = new HashMap<>();
    /**
     * Leader to the religions a joiner may hold, with "None" standing for an empty religion. When
     * an entry is present it replaces the mix rule.
     */
    final Map<String, Set<String>> religions = new HashMap<>();
    /**
     * A pending group invitation, with until as an epoch-millisecond expiry.
     */
    record Invite(String inviter, long until) {}
    /**
     * Keyed by the invited account, so each account holds at most one pending invitation and a
     * newer one replaces it.
     */
    final Map<String, Invite> invitations = new HashMap<>();
    /**
     * Every member, leader included, maps to the same mutable LinkedHashSet instance, whose first
     * element is the leader. Editing that set changes the group for all members at once.
     */
    final Map<String, Set<String>> groups = new HashMap<>();
    /**
     * A pending ceremony: accepted collects the partners who have consented, and until is an
     * epoch-millisecond deadline.
     */
    record Wedding(String pastor, String first, String second, long until, Set<String> accepted, boolean elite, boolean quiet) {}
    /**
     * Each pending ceremony is stored under both partners' names as one shared instance, which
     * lets accept detect a re-invited partner by checking identity on both keys.
     */
    final Map<String, Wedding> weddings = new HashMap<>();

    /**
     * Returns "" for an ungrouped account, so comparing leader(x) with x is the test for whether x
     * leads a group.
     */
    String leader(String name) {
        Set<String> set = groups.get(name);
        return set == null ? "" : set.iterator().next();
    }

    /**
     * Drops both the invitation addressed to name and every invitation name has sent, so a
     * departing or promoted account leaves no invitation that could later pull someone into a
     * stale group.
     */
    void cancelInvitations(String name) {
        invitations.remove(name);
        invitations.entrySet().removeIf(e -> e.getValue().inviter.equals(name));
    }

    /**
     * The two-key remove only deletes entries that still point at this same wedding, so a newer
     * invitation that reused one partner's key survives. The last step also voids every ceremony
     * this account was officiating.
     */
    void disconnected(String name) {
        cancelInvitations(name);
        Wedding wedding = weddings.get(name);
        if (wedding != null) {
            weddings.remove(wedding.first, wedding); weddings.remove(wedding.second, wedding);
        }
        weddings.entrySet().removeIf(e -> e.getValue().pastor.equals(name));
    }

    /**
     * When the leader goes, the group dissolves: every member is released and the group's settings
     * are dropped. Otherwise only this account leaves. Invitations of every released account are
     * cancelled.
     */
    void removeMember(Game game, String account) {
        cancelInvitations(account);
        Set<String> group = groups.get(account);
        if (group == null) return;
        if (leader(account).equals(account)) {
            limits.remove(account); lootModes.remove(account); religions.remove(account);
            // Only the mappings are removed; the shared set itself is not cleared, so the loop
            // below can still find every former member to notify and reset their protecting
            // target.
            for (String member : new ArrayList<>(group)) { groups.remove(member); cancelInvitations(member); }
            for (Game.Player player : game.players.values())
                if (group.contains(player.account.name)) {
                    player.protecting = "";
                    game.event(player, "Group dissolved: leader left.");
                }
            return;
        }
        // The mapping and the set entry are removed separately because the set is still shared
        // with the remaining members.
        groups.remove(account); group.remove(account);
        // A lone leader of a group that is not open (no limits entry, as with groups built through
        // \group_accept) is released too, so such a group ends when it shrinks to one. Example: in
        // an invite-built group {A,B}, if B leaves, A becomes ungrouped; an open group made by
        // \group_create stays with A alone.
        if (group.size() == 1 && !limits.containsKey(group.iterator().next())) {
            String alone = group.iterator().next(); groups.remove(alone); cancelInvitations(alone);
        }
        // The leaver is already out of the set and gets no notice here, while in the lone-leader
        // case that leader still receives it.
        for (Game.Player player : game.players.values())
            if (group.contains(player.account.name)) game.event(player, account + " left the group.");
    }

    /**
     * A dead member simply leaves. A dead leader hands the group to the first other member, in set
     * order, who is found, connected and above 0 hp; if no one qualifies, the group dissolves.
     */
    void died(Game game, String account) {
        Set<String> group = groups.get(account);
        if (group == null) return;
        if (!leader(account).equals(account)) { removeMember(game, account); return; }
        String successor = group.stream().filter(member -> !member.equals(account)).filter(member -> {
            Game.Player player = game.groupCombat.player(member);
            return player != null && player.connected && player.account.hp > 0;
        }).findFirst().orElse("");
        if (successor.isEmpty()) { removeMember(game, account); return; }
        // Joining limits pass to the successor unchanged, unlike \group_leader, which recomputes
        // them from the new leader's level.
        Limits joining = limits.remove(account);
        group.remove(account); groups.remove(account);
        ArrayList<String> ordered = new ArrayList<>(group);
        // Rebuilds the shared set in place so every member's mapping sees the change. Adding the
        // successor first makes it leader, and the set ignores its later copy in ordered. Example:
        // {L,A,B,C} with B chosen gives ordered [A,B,C] and the result {B,A,C}.
        group.clear(); group.add(successor); group.addAll(ordered);
        if (joining != null) limits.put(successor, joining);
        transferSettings(account, successor);
        cancelInvitations(account);
        for (Game.Player player : game.players.values())
            if (group.contains(player.account.name)) {
                // Members who were guarding the dead leader lose that target.
                if (player.protecting.equals(account)) player.protecting = "";
                game.event(player, successor + " is now group leader after " + account + " died.");
            }
    }

    /**
     * The containsKey checks keep a missing setting missing, rather than turning it into a null
     * mapping that containsKey would report as present.
     */
    void transferSettings(String oldLeader, String newLeader) {
        if (lootModes.containsKey(oldLeader))
            lootModes.put(newLeader, lootModes.remove(oldLeader));
        if (religions.containsKey(oldLeader))
            religions.put(newLeader, religions.remove(oldLeader));
    }

    /**
     * The loot mode comes from the killer's leader. Random chooses uniformly among
     * game.groupCombat.recipients. Leader gives the loot to the leader only when the leader is
     * among those recipients. Every other case, including an ungrouped killer (leader "") or
     * Random with no recipients, gives it to the killer.
     */
    Game.Player lootRecipient(Game game, Game.Player killer, Game.Mob mob) {
        String leader = leader(killer.account.name);
        String mode = lootModes.getOrDefault(leader, "Killer");
        List<Game.Player> recipients = game.groupCombat.recipients(killer, mob);
        if (mode.equals("Random") && !recipients.isEmpty()) return recipients.get(game.random.nextInt(recipients.size()));
        if (mode.equals("Leader"))
            return recipients.stream().filter(player -> player.account.name.equals(leader)).findFirst().orElse(killer);
        return killer;
    }

    /**
     * Sends nothing for ungrouped players. For a group that is not open, the GROUP frame reports
     * 0..Integer.MAX_VALUE with mix true. Member frames follow in set order, leader first, with ""
     * fields for accounts not found in game.players.
     */
    void state(Game game, Game.Player player, List<Wire.Frame> out) {
        Set<String> group = groups.get(player.account.name);
        if (group == null) return;
        String leader = leader(player.account.name);
        Limits settings = limits.getOrDefault(leader, new Limits(0, Integer.MAX_VALUE, true));
        out.add(Wire.of("GROUP", leader, settings.min, settings.max, settings.mix,
                lootModes.getOrDefault(leader, "Killer"), String.join(",", religions.getOrDefault(leader, Set.of()))));
        for (String account : group) {
            // A linear scan of all players for each member; the first match wins.
            Game.Player member = game.players.values().stream().filter(candidate ->
                candidate.account.name.equals(account)).findFirst().orElse(null);
            out.add(Wire.of("GROUP_MEMBER", account, member != null && member.connected,
                member == null ? "" : member.account.level, member == null ? "" : member.account.hp,
                member == null ? "" : game.maxHp(member.account)));
        }
    }

    /**
     * Returns false for commands it does not handle so the caller can try other handlers, and true
     * once a handled command completes. Each command's requirement checks come before its state
     * changes.
     */
    boolean execute(Game game, Game.Player player, String line) throws IOException {
        List<String> tokens = ChatArguments.parse(line);
        // Only the command word is lowercased. Arguments keep their case, which matters for the
        // exact-case loot, religion and wedding options.
        String command = tokens.get(0).toLowerCase(Locale.ROOT);
        List<String> values = tokens.subList(1, tokens.size());
        String name = player.account.name;
        switch (command) {
            case "\\group_create" -> {
                StaffCommands.arity(values, 0); Game.require(!groups.containsKey(name),
                    "Leave your current group first.");
                // The creator is the sole member and leader. The group starts open, with level
                // bounds from half to double the creator's level, and mixed religions are refused.
                // Example: level 10 gives 5..20; level 0 gives 0..1 through the max with 1.
                groups.put(name, new LinkedHashSet<>(List.of(name)));
                limits.put(name, new Limits(player.account.level / 2,
                    Math.max(1, player.account.level * 2), false));
                game.event(player, "Group created and open for joining.");
            }
            case "\\group_settings" -> {
                StaffCommands.arity(values, 3); Game.require(leader(name).equals(name), "Group leader access required.");
                // The bounds come from the leader's own level, and the new minimum is passed as
                // the lower bound for the maximum.
                int minimum = StaffCommands.number(values.get(0), player.account.level / 2, Math.max(1, player.account.level * 2));
                int maximum = StaffCommands.number(values.get(1), minimum, Math.max(1, player.account.level * 2));
                // Only the exact lowercase words are accepted, since parseBoolean alone would read
                // any other word as false.
                Game.require(values.get(2).equals("true") || values.get(2).equals("false"), "MIX must be true or false.");
                limits.put(name, new Limits(minimum, maximum, Boolean.parseBoolean(values.get(2))));
                game.event(player, "Group joining requirements updated.");
            }
            case "\\group_options" -> {
                StaffCommands.arity(values, 2); Game.require(leader(name).equals(name), "Group leader access required.");
                Game.require(Set.of("Killer", "Leader", "Random").contains(values.get(0)), "Choose Killer, Leader or Random loot.");
                // Duplicates collapse, and an empty argument splits into one empty string, which
                // fails the allowed-names check. Example: "Sun,Moon,Sun" stores {Sun, Moon}.
                Set<String> allowed = new HashSet<>(Arrays.asList(values.get(1).split(",")));
                Game.require(!allowed.isEmpty() && Set.of("Sun", "Moon", "Order", "Chaos", "None")
                    .containsAll(allowed), "Choose allowed religions.");
                lootModes.put(name, values.get(0)); religions.put(name, Set.copyOf(allowed));
                game.event(player, "Group loot and religion filters updated.");
            }
            case "\\group_join" -> {
                StaffCommands.arity(values, 1); Game.require(!groups.containsKey(name),
                    "Leave your current group first.");
                Game.Player target = StaffCommands.player(game, values.get(0));
                String leader = target.account.name;
                // The leader test rejects a target who is ungrouped or only a member, because
                // leader() then differs from the target's own name.
                Game.require(target.connected && !target.invisible && target.account.room ==
                    player.account.room && leader(leader).equals(leader), "Select an open group leader here.");
                Limits settings = limits.get(leader); Game.require(settings != null,
                    "That group is not open for joining.");
                // Parsed as spouse OR (level within min..max), so a player whose recorded spouse
                // is this leader joins at any level. Example: with limits 5..20, a level 3 joiner
                // passes only as the leader's spouse.
                Game.require(leader.equals(game.store.weddings().getProperty(name)) ||
                    player.account.level >= settings.min &&
                    player.account.level <= settings.max, "Your level does not meet the group's limits.");
                // With a religion filter, the joiner's religion, read as "None" when empty, must
                // be in the filter. Without one, mix must be true or the joiner must share the
                // leader's religion exactly.
                Game.require(religions.containsKey(leader) ? religions.get(leader).contains(
                    player.account.religion.isEmpty() ? "None" : player.account.religion) :
                    settings.mix || player.account.religion.equals(target.account.religion),
                    "This group does not allow mixed religions.");
                // The joiner is added to the shared set and mapped to that same instance.
                Set<String> group = groups.get(leader); group.add(name);
                groups.put(name, group);
                game.event(player, "Joined " + target.account.label() + "'s group.");
            }
            case "\\wedding" -> {
                Game.require(values.size() >= 2 && values.size() <= 4,
                    "Use \\wedding [first] [second] [standard|elite] [quiet].");
                // Options are positional: anything but "elite" in third place means standard, and
                // the checks below reject other words.
                boolean elite = values.size() > 2 && values.get(2).equals("elite");
                boolean quiet = values.size() > 3 && values.get(3).equals("quiet");
                Game.require(values.size() < 3 || Set.of("standard", "elite").contains(values.get(2)), "Select standard or elite.");
                Game.require(values.size() < 4 || quiet, "The fourth option is quiet.");
                // This checks the requester's current roles; \wedding_accept checks the officiant
                // again through game.staffRoles.
                Game.require(player.roles.contains(StaffRole.PASTOR) || player.roles.contains(StaffRole.ADMIN), "Pastor access required.");
                Game.Player one = StaffCommands.player(game, values.get(0));
                Game.Player two = StaffCommands.player(game, values.get(1));
                Game.require(one != two, "Choose two different characters.");
                Game.require(one.account.room == player.account.room && two.account.room == player.account.room, "Both characters must be here.");
                Game.require(!game.store.weddings().containsKey(one.account.name)
                    && !game.store.weddings().containsKey(two.account.name), "A character is already married.");
                // The invitation expires after 300_000 ms, five minutes.
                Wedding invitation = new Wedding(name, one.account.name, two.account.name,
                        System.currentTimeMillis() + 300_000, new HashSet<>(), elite, quiet);
                // This overwrites any earlier pending ceremony either partner had. The other
                // partner of that earlier ceremony keeps a stale entry, which \wedding_accept then
                // rejects as replaced.
                weddings.put(invitation.first, invitation); weddings.put(invitation.second, invitation);
                for (Game.Player invited : List.of(one, two)) game.event(invited,
                    "Wedding invitation: " + invitation.first + " and " + invitation.second +
                    ". " + (invitation.elite ? "Elite (200 Titanium)" : "Standard (100 Titanium)") +
                    " ceremony; paid by " + one.account.label() + " after both accept. Type \\wedding_accept or \\wedding_decline within five minutes.");
                game.event(player, "Waiting for both characters to consent.");
            }
            case "\\wedding_accept" -> {
                StaffCommands.arity(values, 0);
                Wedding invitation = weddings.get(name);
                Game.require(invitation != null && invitation.until > System.currentTimeMillis(), "No current wedding invitation.");
                // An identity check on both keys: if either partner has since been named in a
                // newer \wedding, this invitation is no longer the one stored.
                Game.require(weddings.get(invitation.first) == invitation && weddings.get(invitation.second) == invitation, "Wedding invitation was replaced.");
                // All three must currently resolve as players, and the officiant's roles are
                // reread in case they changed since the request.
                Game.Player pastor = StaffCommands.player(game, invitation.pastor);
                Game.Player one = StaffCommands.player(game, invitation.first);
                Game.Player two = StaffCommands.player(game, invitation.second);
                Set<StaffRole> roles = game.staffRoles(pastor.account.name);
                Game.require(roles.contains(StaffRole.PASTOR) || roles.contains(StaffRole.ADMIN), "Officiant is no longer a pastor.");
                Game.require(one.account.room == pastor.account.room && two.account.room == pastor.account.room, "Both characters and pastor must be together.");
                // Consent is recorded before the completion checks. If the fee check below fails,
                // both consents stay, and a later accept by either partner retries the payment
                // until expiry.
                invitation.accepted.add(name);
                game.event(player, "Your consent is recorded.");
                if (invitation.accepted.containsAll(List.of(invitation.first, invitation.second))) {
                    Properties state = game.store.weddings();
                    // Rechecked because another ceremony may have completed for either partner
                    // since the request.
                    Game.require(!state.containsKey(invitation.first) && !state.containsKey(invitation.second), "A character is already married.");
                    // The first partner named in \wedding pays: 100 for standard, 200 for elite.
                    int fee = invitation.elite ? 200 : 100;
                    Game.require(Amounts.has(one.account.platinum, fee), "The first partner must carry " + fee + " Titanium.");
                    one.account.platinum = one.account.platinum.subtract(Amounts.n(fee));
                    // The marriage is stored in both directions so \spouse and \group_join can
                    // look up either partner by name.
                    state.setProperty(invitation.first, invitation.second); state.setProperty(invitation.second, invitation.first);
                    for (Game.Player spouse : List.of(one, two)) {
                        spouse.account.premium.put("wedding.type", invitation.elite ? "elite" : "standard");
                        spouse.account.premium.put("wedding.certificate", one.account.label() + " and " + two.account.label());
                        spouse.account.premium.put("wedding.date", Long.toString(System.currentTimeMillis()));
                        spouse.account.premium.remove("engagedTo"); spouse.account.premium.remove("engagedLabel");
                    }
                    // Only the paying first partner receives the elite invitations entry.
                    if (invitation.elite) one.account.premium.put("wedding.invitations", "32");
                    game.store.saveWeddings(state, one.account, two.account);
                    // Pending entries are removed only after the store is saved.
                    weddings.remove(invitation.first); weddings.remove(invitation.second);
                    if (!invitation.quiet) game.broadcast(one.account.label() + " and " + two.account.label() + " are now married.");
                    else { game.event(one, "Your wedding is complete."); game.event(two, "Your wedding is complete."); }
                }
            }
            // Only a partner can decline. The conditional removals clear the other partner's key
            // only while it still points to this ceremony, and the message is sent even when
            // nothing was pending.
            case "\\wedding_decline" -> { StaffCommands.arity(values, 0); Wedding invitation = weddings.remove(name); if (invitation != null) { weddings.remove(invitation.first, invitation); weddings.remove(invitation.second, invitation); } game.event(player, "Wedding declined."); }
            case "\\spouse" -> { StaffCommands.arity(values, 0); game.event(player, "Spouse: " + game.store.weddings().getProperty(name, "none")); }
            case "\\group_invite" -> {
                StaffCommands.arity(values, 1); Game.require(player.account.mutedUntil <= System.currentTimeMillis(), player.account.silenceMessage());
                Game.Player target = StaffCommands.player(game, values.get(0));
                // An ungrouped inviter may invite; the group itself is formed only on acceptance.
                Game.require(target != player, "Choose another player."); Game.require(!groups.containsKey(target.account.name),
                    "Player already belongs to a group."); Game.require(!groups.containsKey(name) ||
                    leader(name).equals(name), "Only the group leader can invite members.");
                // The invitation expires after 120_000 ms, two minutes, and replaces any pending
                // invitation to the same target.
                invitations.put(target.account.name, new Invite(name, System.currentTimeMillis()+120_000));
                game.event(target, name + " invited you to a group. Type \\group_accept within two minutes, or \\group_decline.");
                game.event(player, "Group invitation sent.");
            }
            case "\\group_accept" -> {
                StaffCommands.arity(values, 0); Invite invitation = invitations.get(name);
                Game.require(invitation != null && invitation.until > System.currentTimeMillis(), "No current invitation.");
                // The inviter must still resolve as a player when the invitation is accepted.
                Game.Player inviter = StaffCommands.player(game, invitation.inviter);
                Game.require(!groups.containsKey(name), "Leave your group first.");
                Game.require(!groups.containsKey(inviter.account.name) || leader(inviter.account.name).equals(inviter.account.name),
                    "The inviter is no longer group leader.");
                // An ungrouped inviter becomes leader of a new group with no limits entry, so that
                // group is closed to \group_join and ends when it falls back to one member.
                Set<String> group = groups.computeIfAbsent(inviter.account.name,
                    value -> new LinkedHashSet<>(List.of(value)));
                // Checked before adding, so a group reaches at most 8 members through this path.
                Game.require(group.size() < 8, "Group is full.");
                group.add(name); groups.put(name, group); invitations.remove(name);
                game.event(player, "Joined group with " + inviter.account.name);
                game.event(inviter, name + " joined your group.");
            }
            case "\\group_decline" -> { StaffCommands.arity(values, 0); invitations.remove(name); game.event(player, "Invitation declined."); }
            case "\\group_leave" -> { StaffCommands.arity(values, 0); removeMember(game, name); game.event(player, "You left the group."); }
            case "\\group_kick" -> {
                StaffCommands.arity(values, 1); Game.require(leader(name).equals(name), "Group leader access required.");
                // The target is resolved as an account, so an offline member can be kicked; the
                // notice below reaches only sessions in game.players.
                String target = StaffCommands.account(game, values.get(0)).name;
                Game.require(!target.equals(name), "Use group_leave to leave your group.");
                Game.require(groups.get(name).contains(target), "That player is not in your group.");
                removeMember(game, target);
                for (Game.Player gamePlayer : game.players.values()) if (gamePlayer.account.name.equals(target))
                    game.event(gamePlayer, "You were removed from the group.");
            }
            case "\\group_leader" -> {
                StaffCommands.arity(values, 1); Game.require(leader(name).equals(name), "Group leader access required.");
                String target = StaffCommands.account(game, values.get(0)).name;
                Set<String> group = groups.get(name);
                Game.require(group.contains(target) && !target.equals(name), "Choose another group member.");
                StaffCommands.player(game, target);
                // Invitations sent to or by any member are cancelled, so none made under the old
                // leader can complete afterward.
                for (String next : group) cancelInvitations(next);
                transferSettings(name, target);
                ArrayList<String> ordered = new ArrayList<>(group);
                // Moves the target to the front of the shared set, making it leader; the others
                // keep their order. Example: {A,B,C,D} with C chosen becomes {C,A,B,D}.
                ordered.remove(target); ordered.add(0, target); group.clear(); group.addAll(ordered);
                // An open group stays open, with bounds recomputed from the new leader's level and
                // the old mix flag kept. A closed group stays closed. Example: a new leader at
                // level 7 gives 3..14.
                Limits oldSettings = limits.remove(name);
                if (oldSettings != null) {
                    Game.Player nextLeader = StaffCommands.player(game, target);
                    limits.put(target, new Limits(nextLeader.account.level / 2,
                        Math.max(1, nextLeader.account.level * 2), oldSettings.mix));
                }
                for (Game.Player gamePlayer : game.players.values()) if (group.contains(gamePlayer.account.name))
                    game.event(gamePlayer, target + " is now group leader.");
            }
            case "\\assist" -> { StaffCommands.arity(values, 1); game.groupCombat.assist(player, values.get(0)); }
            // With no name, "" is passed to protect, which the usage text describes as stopping.
            case "\\protect" -> { Game.require(values.size() <= 1, "Use protect with a name, or no name to stop."); game.groupCombat.protect(player, values.isEmpty() ? "" : values.get(0)); }
            // Toggles a flag stored on the account rather than on the session.
            case "\\auto_attack" -> { StaffCommands.arity(values, 0); player.account.autoAssist = !player.account.autoAssist;
                game.event(player, "Group auto attack " + (player.account.autoAssist ? "enabled." : "disabled.")); }
            case "\\group" -> {
                StaffCommands.arity(values, 0);
                // An ungrouped player sees only their own name.
                game.event(player, "Group: " + groups.getOrDefault(name, Set.of(name)));
            }
            case "\\group_say" -> {
                StaffCommands.arity(values, 1); Game.require(player.account.mutedUntil <= System.currentTimeMillis(),
                    player.account.silenceMessage());
                // The message goes to every member session in game.players, the speaker included.
                Set<String> group = groups.get(name); Game.require(group != null, "Join a group first.");
                for (Game.Player gamePlayer : game.players.values()) if (group.contains(gamePlayer.account.name))
                    game.event(gamePlayer, "[Group] " + name + ": " + values.get(0));
            }
            default -> { return false; }
        }
        return true;
    }
}
