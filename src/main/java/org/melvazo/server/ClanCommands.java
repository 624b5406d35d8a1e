/*
 * Runs the clan chat commands against the clans Properties document. execute lowercases the
 * command word and returns false for anything outside COMMANDS and RANK_COMMANDS. Estate commands
 * go straight to g.estates. Every other command loads the document once and derives the actor's
 * clan, rank and key prefixes. A single switch branch then checks its conditions through
 * Game.require, edits p, saves with g.store.saveClans and announces the result. The static helpers
 * read and write member, clan and invitation keys, and tell sends text to online players whose
 * clan is in the given set.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.melvazo.net.Wire;

/** Clan membership, ranks, chat, treasury and storage commands on the clans document: a member's clan and rank are
 *  member.&lt;key(name)&gt;.clan and .rank, a clan's values clan.&lt;id&gt;.*, an open invitation invitation.&lt;key(name)&gt;.*. */
final class ClanCommands {
    /**
     * Both durations are in milliseconds, because they are added to System.currentTimeMillis():
     * 300,000 ms is the five minutes named in the invitation and silence messages.
     */
    static final long INVITATION = 300_000L, SILENCE = 300_000L;
    /**
     * List order is rank strength, and target compares indexOf values; a missing or unknown rank
     * gives -1, below Recruit.
     */
    static final List<String> RANKS = List.of("Recruit", "Private", "Advisor", "Deputy", "Leader");
    /**
     * Maps each rank command to the rank it assigns; the default branch of execute handles all of
     * them.
     */
    static final Map<String, String> RANK_COMMANDS = Map.of("\\clan_set_chief", "Advisor", "\\clan_set_ordinary", "Private", "\\clan_dismiss", "Recruit",
            "\\clan_promote", "Deputy", "\\clan_demote", "Private", "\\clan_set_leader", "Leader");
    /**
     * These commands have their own branches in the switch; a word outside both sets makes execute
     * return false.
     */
    static final Set<String> COMMANDS = Set.of("\\clan_create", "\\make_me_leader", "\\clan_add", "\\clan_accept", "\\clan_decline", "\\clan_kick", "\\clan_ban",
            "\\clan_set_motd", "\\clan_say", "\\clan_list", "\\clan_ranking", "\\cb_balance", "\\cb_deposit", "\\cb_draw", "\\cb_platinum_deposit", "\\cb_platinum_draw",
            "\\clan_gold_limit", "\\clan_platinum_limit", "\\clan_storage_limit", "\\cb_inncheck", "\\cb_innup", "\\cb_inncancel", "\\estate_enter", "\\estate_leave");

    static String key(String name) { return PersonalArtifacts.enc(name); }
    static String prefix(String clan) { return "clan." + clan + "."; }
    /**
     * A missing key reads as "0", and any text that is not plain digits (a minus sign, for
     * example) reads as zero instead of failing to parse.
     */
    static BigInteger value(Properties p, String key) { String v = p.getProperty(key, "0"); return v.matches("[0-9]+") ? new BigInteger(v) : BigInteger.ZERO; }
    /**
     * A member whose stored clan id no longer has a clan.<id>.name entry counts as clanless, so
     * this returns "".
     */
    static String clan(Properties p, String name) { String id = p.getProperty("member." + key(name) + ".clan", ""); return !id.isEmpty() && p.containsKey(prefix(id) + "name") ? id : ""; }
    /**
     * The rank is "" whenever the clan is, whatever rank value is stored.
     */
    static String rank(Properties p, String name) { return clan(p, name).isEmpty() ? "" : p.getProperty("member." + key(name) + ".rank", ""); }
    static List<String> members(Properties p, String clan) {
        // substring(7, length - 5) strips "member." and ".clan", leaving the encoded key, which is
        // decoded back to a name; names come out sorted.
        return p.stringPropertyNames().stream().filter(k -> k.startsWith("member.") && k.endsWith(".clan") && p.getProperty(k).equals(clan))
                .map(k -> Mentorship.decoded(k.substring(7, k.length() - 5))).sorted().toList(); }
    /** Sets a member's clan and rank; an empty clan removes every member.&lt;key&gt;.* value (rank, allowances, clan portrait). */
    static void member(Properties p, String name, String clan, String rank) {
        // The trailing dot keeps one member's prefix from matching a longer key that starts with
        // the same text.
        String m = "member." + key(name) + ".";
        // Clearing removes every key under the prefix, such as goldLimit, platinumLimit and
        // silencedUntil, so a member who rejoins starts without old allowances or silence.
        if (clan.isEmpty()) p.stringPropertyNames().stream().filter(k -> k.startsWith(m)).forEach(p::remove);
        else { p.setProperty(m + "clan", clan); p.setProperty(m + "rank", rank); } }
    /**
     * Only players in g.players are reached; members who are offline get nothing.
     */
    static void tell(Game g, Properties p, Collection<String> clans, String text) { for (Game.Player o : g.players.values()) { String clan = clan(p, o.account.name); if (!clan.isEmpty() && clans.contains(clan)) g.event(o, text); } }
    /**
     * A clanless actor has rank "", so the first check gives the join message before the rank
     * check runs.
     */
    static void allowed(String rank, String... ranks) { Game.require(!rank.isEmpty(), "Join a clan first."); Game.require(List.of(ranks).contains(rank), "Your clan rank may not use this command."); }
    /** The account name of a member of the clan below the actor's rank. */
    static String target(Properties p, String clan, String rank, String typed) {
        // Matches the stripped typed name case-insensitively against the sorted member list and
        // takes the first hit.
        String name = members(p, clan).stream().filter(n -> n.equalsIgnoreCase(typed.strip())).findFirst().orElse("");
        Game.require(!name.isEmpty(), "This character is not a member of your clan.");
        // Example: a Deputy (index 3) may act on an Advisor (2) but not on another Deputy (3).
        Game.require(RANKS.indexOf(rank(p, name)) < RANKS.indexOf(rank), "You may act only on members of a lower rank."); return name; }

    static void motd(Game game, Game.Player player) throws IOException {
        // For a clanless player the prefix is "clan..", and the empty-clan check below stops any
        // message.
        Properties p = game.store.clans(); String clan = clan(p, player.account.name), motd = p.getProperty(prefix(clan) + "motd", "");
        if (!clan.isEmpty() && !motd.isBlank()) game.event(player, "Clan message: " + motd); }

    static boolean execute(Game g, Game.Player player, String text) throws IOException {
        // Locale.ROOT keeps the case-insensitive command match independent of the server's locale.
        List<String> t = ChatArguments.parse(text); String c = t.get(0).toLowerCase(Locale.ROOT);
        if (!COMMANDS.contains(c) && !RANK_COMMANDS.containsKey(c)) return false;
        List<String> a = t.subList(1, t.size()); Account me = player.account; long now = System.currentTimeMillis();
        // Estate commands never read or save the clans document.
        if (c.startsWith("\\estate_")) { StaffCommands.arity(a, 0); if (c.equals("\\estate_enter")) g.estates.enter(player); else g.estates.leave(player); return true; }
        // For a clanless actor, pre is "clan.." and name is ""; inv is the prefix of the actor's
        // own pending invitation.
        Properties p = g.store.clans(); String clan = clan(p, me.name), rank = rank(p, me.name), pre = prefix(clan), name = p.getProperty(pre + "name", ""), inv = "invitation." + key(me.name) + ".";
        switch (c) {
            case "\\clan_create" -> { StaffCommands.arity(a, 1); Game.require(clan.isEmpty(), "You already belong to a clan.");
                String title = PersonalServices.title(a.get(0), 80); Game.require(Diplomacy.named(p, title).isEmpty(), "Clan name already exists.");
                // The new id is one more than the largest numeric id from ClanProgression.ranking;
                // with ids 1, 2 and 5 it is 6, and with none it is 1.
                String id = Long.toString(ClanProgression.ranking(p).stream().mapToLong(Long::parseLong).max().orElse(0) + 1);
                // The clan entries are written inside the callback given to PersonalServices.paid
                // with the price 1000 and the document p.
                PersonalServices.paid(g, me, 1000, () -> { p.setProperty(prefix(id) + "name", title); ClanProgression.join(p, me.name, id, now); member(p, me.name, id, "Leader"); }, p);
                g.event(player, "Clan " + title + " founded for 1,000 Titanium. You are its leader."); return true; }
            // With one argument the actor becomes leader; with two, the first names the account
            // that does.
            case "\\make_me_leader" -> { Game.require(a.size() == 1 || a.size() == 2, "Wrong number of arguments. Use \\help; put names containing spaces in quotes.");
                String leader = a.size() == 2 ? StaffCommands.account(g, a.get(0)).name : me.name, id = Diplomacy.named(p, a.get(a.size() - 1)); Game.require(!id.isEmpty(), "Unknown clan name.");
                // Every current Leader is lowered to Deputy, so the clan is left with one Leader.
                for (String m : members(p, id)) if (rank(p, m).equals("Leader")) member(p, m, id, "Deputy");
                // A new leader from another clan loses all member keys first, including allowances
                // and silence, before joining this one.
                if (!clan(p, leader).equals(id)) member(p, leader, "", "");
                // leaderChanged records when leadership last moved.
                member(p, leader, id, "Leader"); p.setProperty(prefix(id) + "leaderChanged", Long.toString(now)); g.store.saveClans(p);
                tell(g, p, Set.of(id), leader + " now leads clan " + p.getProperty(prefix(id) + "name") + "."); g.event(player, "Clan leader set."); return true; }
            // StaffCommands.player resolves an online player, and the invitation is sent to that
            // player's peer.
            case "\\clan_add" -> { StaffCommands.arity(a, 1); allowed(rank, "Leader", "Deputy"); Game.Player invited = StaffCommands.player(g, a.get(0)); Account other = invited.account;
                Game.require(invited != player, "Choose another character."); Game.require(clan(p, other.name).isEmpty(), "This character already belongs to a clan.");
                Game.require(ClanProgression.canJoin(p, other.name, now), "This character may join a clan only once every seven days.");
                // The invitation lives under the invitee's key, so a newer invitation overwrites
                // an older one; it expires at now plus five minutes.
                String k = "invitation." + key(other.name) + "."; p.setProperty(k + "clan", clan); p.setProperty(k + "by", me.name); p.setProperty(k + "until", Long.toString(now + INVITATION)); g.store.saveClans(p);
                invited.peer.send(List.of(Wire.of("CLAN_INVITE", name, me.label())));
                g.event(invited, me.label() + " invites you to join clan " + name + ". Use \\clan_accept or \\clan_decline within five minutes.");
                g.event(player, "Clan invitation sent to " + other.label() + "."); return true; }
            // by is null when the inviter is offline, and the decline notice is then skipped.
            case "\\clan_accept", "\\clan_decline" -> { StaffCommands.arity(a, 0); String id = p.getProperty(inv + "clan", ""); Game.Player by = g.groupCombat.player(p.getProperty(inv + "by", ""));
                // An expired invitation, or one pointing at a clan that no longer exists, counts
                // as no invitation.
                Game.require(ClanProgression.time(p, inv + "until") > now && p.containsKey(prefix(id) + "name"), "No current clan invitation.");
                // Both accept and decline remove the invitation keys before going on.
                p.stringPropertyNames().stream().filter(k -> k.startsWith(inv)).forEach(p::remove);
                if (c.equals("\\clan_decline")) { g.store.saveClans(p); g.event(player, "Clan invitation declined."); if (by != null) g.event(by, me.label() + " declined the clan invitation."); return true; }
                // ClanProgression.join with the current time adds the member; the announcement
                // below names Recruit as the starting rank.
                Game.require(clan.isEmpty(), "You already belong to a clan."); ClanProgression.join(p, me.name, id, now); g.store.saveClans(p);
                tell(g, p, Set.of(id), me.label() + " joined clan " + p.getProperty(prefix(id) + "name") + " as a Recruit."); return true; }
            case "\\clan_kick" -> { StaffCommands.arity(a, 1); Game.require(!clan.isEmpty(), "Join a clan first.");
                // Naming yourself means leaving the clan; a Leader must hand over leadership
                // first.
                if (me.matchesName(a.get(0))) { Game.require(!rank.equals("Leader"), "Hand the leadership to another member before leaving.");
                    member(p, me.name, "", ""); g.store.saveClans(p); g.event(player, "You left clan " + name + "."); tell(g, p, Set.of(clan), me.label() + " left the clan."); return true; }
                // Removing someone else takes Leader or Deputy rank, and the target must rank
                // lower.
                allowed(rank, "Leader", "Deputy"); String gone = target(p, clan, rank, a.get(0)); member(p, gone, "", ""); g.store.saveClans(p);
                tell(g, p, Set.of(clan), gone + " was removed from the clan."); Game.Player removed = g.groupCombat.player(gone); if (removed != null) g.event(removed, "You were removed from clan " + name + "."); return true; }
            case "\\clan_ban" -> { StaffCommands.arity(a, 1); allowed(rank, "Leader", "Deputy", "Advisor"); String silenced = target(p, clan, rank, a.get(0));
                // silencedUntil is checked by \clan_say and removed along with the other member
                // keys when the member leaves.
                p.setProperty("member." + key(silenced) + ".silencedUntil", Long.toString(now + SILENCE)); g.store.saveClans(p);
                tell(g, p, Set.of(clan), silenced + " is silenced in clan chat for five minutes."); return true; }
            case "\\clan_set_motd" -> { StaffCommands.arity(a, 1); allowed(rank, "Leader"); String motd = a.get(0).strip();
                // An empty message deletes the key, so motd later shows nothing; the announcement
                // still goes out.
                if (motd.isEmpty()) p.remove(pre + "motd"); else p.setProperty(pre + "motd", motd); g.store.saveClans(p); tell(g, p, Set.of(clan), "Clan message: " + motd); return true; }
            // Both the account-wide mute and the clan-chat silence must have run out.
            case "\\clan_say" -> { StaffCommands.arity(a, 1); Game.require(!clan.isEmpty(), "Join a clan first."); Game.require(me.mutedUntil <= now, me.silenceMessage());
                Game.require(ClanProgression.time(p, "member." + key(me.name) + ".silencedUntil") <= now, "You are silenced in clan chat."); Game.require(!a.get(0).isBlank(), "Enter a message.");
                tell(g, p, Set.of(clan), "[Clan] " + me.label() + ": " + a.get(0)); return true; }
            case "\\clan_list" -> { StaffCommands.arity(a, 0); Game.require(!clan.isEmpty(), "Join a clan first.");
                // A member is tagged online when groupCombat.player finds them.
                g.event(player, "Clan " + name + ": " + String.join(", ", members(p, clan).stream().map(m -> m + " (" + rank(p, m) + (g.groupCombat.player(m) != null ? ", online" : "") + ")").toList())); return true; }
            case "\\clan_ranking" -> { StaffCommands.arity(a, 0); List<String> ranking = ClanProgression.ranking(p); Game.require(!ranking.isEmpty(), "No clans have been founded yet.");
                // Shows at most the first ten clans in ranking order.
                for (int i = 0; i < Math.min(10, ranking.size()); i++) { String id = ranking.get(i);
                    g.event(player, (i + 1) + ". " + p.getProperty(prefix(id) + "name") + " — level " + ClanProgression.level(p, id) + ", " + value(p, prefix(id) + "experience") + " experience"); }
                return true; }
            case "\\cb_balance" -> { StaffCommands.arity(a, 0); Game.require(!clan.isEmpty(), "Join a clan first.");
                g.event(player, "Clan treasury: " + value(p, pre + "gold") + " gold, " + value(p, pre + "platinum") + " Titanium."); return true; }
            case "\\cb_deposit", "\\cb_draw", "\\cb_platinum_deposit", "\\cb_platinum_draw" -> { StaffCommands.arity(a, 1); Game.require(!clan.isEmpty(), "Join a clan first.");
                // pt selects platinum, shown as Titanium, instead of gold; wallet keeps the
                // balance from before the change so it can be restored.
                boolean pt = c.contains("platinum"), draw = c.endsWith("draw"); BigInteger amount = Amounts.positive(a.get(0)), wallet = pt ? me.platinum : me.gold;
                String purse = pre + (pt ? "platinum" : "gold"), unit = pt ? "Titanium" : "gold"; BigInteger treasury = value(p, purse);
                // A withdrawal must first fit the treasury, whatever the rank.
                if (draw) { Game.require(Amounts.has(treasury, amount), "The clan treasury holds only " + treasury + " " + unit + ".");
                    // Officers draw freely; other members spend the allowance their leader set.
                    if (!Set.of("Leader", "Deputy", "Advisor").contains(rank)) { String limit = "member." + key(me.name) + "." + (pt ? "platinumLimit" : "goldLimit"); BigInteger allowance = value(p, limit);
                        // Example: with an allowance of 100, drawing 30 leaves 70 stored as the
                        // new allowance.
                        Game.require(Amounts.has(allowance, amount), "Your clan withdrawal allowance is " + allowance + " " + unit + "."); p.setProperty(limit, allowance.subtract(amount).toString()); } }
                else Game.require(Amounts.has(wallet, amount), "You do not carry that much " + unit + ".");
                // The treasury moves by the amount in the opposite direction to the carried
                // balance set on the next line.
                p.setProperty(purse, (draw ? treasury.subtract(amount) : treasury.add(amount)).toString());
                if (pt) me.platinum = draw ? wallet.add(amount) : wallet.subtract(amount); else me.gold = draw ? wallet.add(amount) : wallet.subtract(amount);
                // When saving fails, the carried balance goes back to wallet before the error is
                // rethrown.
                try { g.store.saveClans(p, me); } catch (IOException e) { if (pt) me.platinum = wallet; else me.gold = wallet; throw e; }
                g.event(player, (draw ? "Withdrew " : "Deposited ") + amount + " " + unit + (draw ? " from" : " to") + " the clan treasury. Treasury: " + value(p, purse) + " " + unit + "."); return true; }
            // substring(6, length - 6) cuts "\clan_" and "_limit", so "\clan_gold_limit" gives
            // "gold" and the field "goldLimit".
            case "\\clan_gold_limit", "\\clan_platinum_limit", "\\clan_storage_limit" -> { Game.require(!clan.isEmpty(), "Join a clan first."); String kind = c.substring(6, c.length() - 6), field = kind + "Limit", word = kind.equals("platinum") ? "Titanium" : kind;
                // Without arguments any member can see their own allowance; setting one takes two
                // arguments and the Leader rank.
                if (a.isEmpty()) { g.event(player, "Your clan " + word + " withdrawal allowance: " + value(p, "member." + key(me.name) + "." + field) + "."); return true; }
                // The holder must rank below the Leader, so a Leader cannot set their own
                // allowance.
                StaffCommands.arity(a, 2); allowed(rank, "Leader"); String holder = target(p, clan, rank, a.get(0)); BigInteger amount = Amounts.parse(a.get(1));
                p.setProperty("member." + key(holder) + "." + field, amount.toString()); g.store.saveClans(p); g.event(player, holder + " may now withdraw " + amount + " (" + word + ")."); return true; }
            case "\\cb_inncheck", "\\cb_innup", "\\cb_inncancel" -> { StaffCommands.arity(a, 0); allowed(rank, "Leader");
                if (c.equals("\\cb_inncheck")) StorageSubscriptions.start(p, clan, now); else if (c.equals("\\cb_innup")) StorageSubscriptions.upgrade(p, clan, now);
                else { StorageSubscriptions.settle(p, clan, now); p.setProperty(StorageSubscriptions.base(clan) + "renew", "false"); }
                g.store.saveClans(p); g.event(player, StorageSubscriptions.status(p, clan, now)); return true; }
            default -> { StaffCommands.arity(a, 1); String to = RANK_COMMANDS.get(c);
                // Setting Advisor, Private or Recruit takes Leader or Deputy; promote, demote and
                // set_leader take Leader.
                if (Set.of("\\clan_set_chief", "\\clan_set_ordinary", "\\clan_dismiss").contains(c)) allowed(rank, "Leader", "Deputy"); else allowed(rank, "Leader");
                String moved = target(p, clan, rank, a.get(0));
                // Demote applies only to a Deputy, and no command may assign the rank the target
                // already holds.
                Game.require(!c.equals("\\clan_demote") || rank(p, moved).equals("Deputy"), "Only a deputy can be demoted."); Game.require(!rank(p, moved).equals(to), moved + " already holds the rank " + to + ".");
                ClanProgression.checkRank(p, moved, clan, to, now); ClanProgression.changeRank(p, moved, clan, to, now);
                // Handing over leadership makes the old Leader a Deputy, so the clan is not left
                // with two Leaders.
                if (to.equals("Leader")) member(p, me.name, clan, "Deputy");
                g.store.saveClans(p); tell(g, p, Set.of(clan), moved + " is now " + to + (to.equals("Leader") ? "; " + me.name + " is now Deputy." : ".")); return true; }
        }
    }
}
