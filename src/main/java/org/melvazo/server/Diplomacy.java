/*
 * Keeps clan wars, ceasefires and alliances as flat keys in the clans Properties, which it rereads
 * from game.store before each command and each counted kill and writes back after a change. Both
 * clans in a war share one key prefix from pair, so they read and write the same challenge, active
 * flag, ceasefire offer and kill counts. Alliance membership is an ally.<clan> key whose value is
 * the alliance id. execute parses a chat command, checks membership and rank, applies one change,
 * saves and tells the clans involved; expire drops challenges, ceasefire offers and alliance
 * requests past their deadlines.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.melvazo.net.Wire;

/** Wars and alliances between clans, kept in the clans document, and the cached copy of that document ({@link #state}).
 *  A war is pair(a,b)+active/challenger/until/cease/ceaseUntil/kills.&lt;clan&gt;; an alliance is ally.&lt;clan&gt; = alliance id,
 *  an alliance request allyInvite.&lt;clan&gt; = asking clan and allyInvite.&lt;clan&gt;.until. */
final class Diplomacy {
    /**
     * One day in milliseconds; challenges, ceasefire offers and alliance requests each get now +
     * DAY as their deadline.
     */
    static final long DAY = 86_400_000L;
    /**
     * Commands that take exactly one argument, a clan name, which execute resolves with named into
     * the other clan.
     */
    static final Set<String> NAMED = Set.of("\\startwar", "\\acceptwar", "\\declinewar", "\\stopwar", "\\ceasefire", "\\acceptcease", "\\declinecease", "\\ally_add");
    /**
     * Every command execute handles; any other text makes it return false so the caller can try
     * another handler.
     */
    static final Set<String> COMMANDS = Set.of("\\startwar", "\\acceptwar", "\\declinewar", "\\stopwar", "\\ceasefire", "\\acceptcease", "\\declinecease", "\\clan_war_list",
            "\\ally_add", "\\ally_accept", "\\ally_decline", "\\ally_quit", "\\ally_list", "\\ally_say");
    /**
     * refresh replaces state with a new Properties object, so a reference kept from before a
     * refresh stops seeing later updates.
     */
    final Game game; Properties state;

    Diplomacy(Game game) throws IOException { this.game = game; refresh(); }
    void refresh() throws IOException { state = game.store.clans(); }
    /**
     * Orders the two ids so both clans get one prefix: pair("b","a") and pair("a","b") both give
     * "war.a.b.". The trailing dot lets callers append field names directly.
     */
    static String pair(String a, String b) { return "war." + (a.compareTo(b) < 0 ? a + "." + b : b + "." + a) + "."; }
    /** The id of the clan with this name (case-insensitive), or "". */
    static String named(Properties p, String name) { return ClanProgression.ranking(p).stream().filter(id -> p.getProperty(ClanCommands.prefix(id) + "name").equalsIgnoreCase(name.strip())).findFirst().orElse(""); }
    String clan(Account account) { return ClanCommands.clan(state, account.name); }
    /**
     * A clan without a name key gives "".
     */
    String name(String clan) { return state.getProperty(ClanCommands.prefix(clan) + "name", ""); }
    /**
     * k is a pair prefix; a missing flag counts as no war.
     */
    boolean active(String k) { return Boolean.parseBoolean(state.getProperty(k + "active", "false")); }
    BigInteger kills(String k, String clan) { return ClanCommands.value(state, k + "kills." + clan); }
    /**
     * Removes start + end for each suffix; an empty suffix removes the start key itself, as the
     * allyInvite.<clan> cleanup uses.
     */
    void remove(String start, String... ends) { for (String end : ends) state.remove(start + end); }

    /**
     * stringPropertyNames returns a separate set of keys, so the removals inside the loop do not
     * disturb the iteration.
     */
    void expire(long now) throws IOException {
        boolean changed = false;
        for (String k : state.stringPropertyNames()) {
            // A past challenge deadline is cleared only while no war is active; k.length() - 5
            // cuts "until" and keeps the dot, so "war.a.b.until" yields "war.a.b.".
            if (k.startsWith("war.") && k.endsWith(".until") && ClanProgression.time(state, k) <= now && !active(k.substring(0, k.length() - 5))) { remove(k.substring(0, k.length() - 5), "challenger", "until"); changed = true; }
            // A ceasefire offer expires on its own while the war goes on; 10 is the length of
            // "ceaseUntil".
            if (k.startsWith("war.") && k.endsWith(".ceaseUntil") && ClanProgression.time(state, k) <= now) { remove(k.substring(0, k.length() - 10), "cease", "ceaseUntil"); changed = true; }
            // Here 6 cuts ".until" with its dot, giving "allyInvite.<clan>", whose own value and
            // .until key are then removed.
            if (k.startsWith("allyInvite.") && k.endsWith(".until") && ClanProgression.time(state, k) <= now) { remove(k.substring(0, k.length() - 6), "", ".until"); changed = true; }
        }
        // The document is written only when something expired.
        if (changed) game.store.saveClans(state);
    }
    /** The war row status between the two clans, or "" when there is neither a challenge nor a war. */
    String status(String mine, String other, long now) {
        // The cease key holds the id of the clan that offered the ceasefire.
        String k = pair(mine, other), cease = state.getProperty(k + "cease", "");
        // Equal to mine means this side made the offer. Example: kills 3 for mine and 1 for other,
        // mine offering, gives "At war, kills 3:1, ceasefire offered".
        if (active(k)) return "At war, kills " + kills(k, mine) + ":" + kills(k, other) + (cease.isEmpty() ? "" : cease.equals(mine) ? ", ceasefire offered" : ", ceasefire requested");
        // A clan never shows a challenge with itself; an open challenge is one whose deadline is
        // still ahead, labelled by who sent it.
        if (!mine.equals(other) && ClanProgression.time(state, k + "until") > now) return state.getProperty(k + "challenger", "").equals(mine) ? "Challenge sent" : "Challenge received";
        return "";
    }
    /**
     * Keeps ClanProgression.ranking order and drops every clan with an empty status.
     */
    List<String> rivals(String mine, long now) { return ClanProgression.ranking(state).stream().filter(other -> !status(mine, other, now).isEmpty()).toList(); }
    void snapshot(Account account, List<Wire.Frame> frames) {
        String mine = clan(account); long now = System.currentTimeMillis();
        // A player without a clan gets no CLAN_WAR frames.
        if (!mine.isEmpty()) for (String other : rivals(mine, now)) frames.add(Wire.of("CLAN_WAR", name(other), status(mine, other, now)));
    }
    /**
     * Needs two different clans in an active war; a pending challenge does not count.
     */
    boolean atWar(Account a, Account b) { String one = clan(a), two = clan(b); return !one.isEmpty() && !two.isEmpty() && !one.equals(two) && active(pair(one, two)); }
    /** Counts a war kill for the winner's clan; the clans document is reread first, and PlayerCombat saves it with the battle. */
    void victory(Account winner, Account loser) {
        // A failed reload is logged and the cached state is used, so the kill is still counted.
        try { refresh(); } catch (IOException e) { System.err.println("Clan state reload failed: " + e.getMessage()); }
        if (!atWar(winner, loser)) return;
        // Example: winner in clan a, loser in b raises "war.a.b.kills.a" by one; only the cached
        // state changes here.
        String k = pair(clan(winner), clan(loser)) + "kills." + clan(winner); state.setProperty(k, ClanCommands.value(state, k).add(BigInteger.ONE).toString());
    }
    /**
     * Gives the clan itself plus every clan whose ally value equals its alliance id, sorted by the
     * TreeSet; "" gives an empty set and an unallied clan only itself.
     */
    Set<String> partners(String clan) {
        Set<String> partners = new TreeSet<>(); if (clan.isEmpty()) return partners; partners.add(clan); String alliance = state.getProperty("ally." + clan, "");
        // substring(5) cuts "ally." to leave the clan id.
        if (!alliance.isEmpty()) for (String k : state.stringPropertyNames()) if (k.startsWith("ally.") && state.getProperty(k).equals(alliance)) partners.add(k.substring(5));
        return partners;
    }
    /**
     * A clan counts as allied with itself, because partners includes it.
     */
    boolean allied(Account a, Account b) { String one = clan(a); return !one.isEmpty() && partners(one).contains(clan(b)); }
    /** Raises max health and mana by the clan level's bonus percentage (ClanProgression.bonus). */
    int boost(Account account, int value) { String clan = clan(account); return clan.isEmpty() ? value : Magic.bounded(value * (100.0 + ClanProgression.bonus(state, clan)) / 100); }

    boolean execute(Game.Player player, String text) throws IOException {
        // The command word is lowercased with Locale.ROOT so matching does not depend on the
        // server locale.
        List<String> t = ChatArguments.parse(text); String c = t.get(0).toLowerCase(Locale.ROOT);
        if (!COMMANDS.contains(c)) return false;
        List<String> a = t.subList(1, t.size()); Account me = player.account; long now = System.currentTimeMillis();
        // Rereads the clans document so every check sees changes saved elsewhere; each command
        // needs the player to be in a clan.
        refresh(); String mine = clan(me), own = name(mine); Game.require(!mine.isEmpty(), "Join a clan first.");
        if (c.equals("\\clan_war_list")) { StaffCommands.arity(a, 0); List<String> rows = rivals(mine, now).stream().map(other -> name(other) + " — " + status(mine, other, now)).toList();
            game.event(player, "Challenges and wars: " + (rows.isEmpty() ? "none." : String.join("; ", rows))); return true; }
        // Lists partner names without the own clan, plus any pending request addressed to this
        // clan.
        if (c.equals("\\ally_list")) { StaffCommands.arity(a, 0); List<String> allies = new ArrayList<>(partners(mine)); allies.remove(mine); String asking = state.getProperty("allyInvite." + mine, "");
            game.event(player, "Alliance: " + (allies.isEmpty() ? "none" : String.join(", ", allies.stream().map(this::name).toList())) + (asking.isEmpty() ? "." : "; request from " + name(asking) + ".")); return true; }
        // Needs an unmuted sender, an alliance and a nonblank message, which goes to every partner
        // including the own clan.
        if (c.equals("\\ally_say")) { StaffCommands.arity(a, 1); Game.require(me.mutedUntil <= now, me.silenceMessage()); Game.require(state.containsKey("ally." + mine), "Your clan belongs to no alliance.");
            Game.require(!a.get(0).isBlank(), "Enter a message."); ClanCommands.tell(game, state, partners(mine), "[Alliance] " + me.label() + ": " + a.get(0)); return true; }
        // Every command below changes diplomacy and needs rank Leader or Deputy.
        ClanCommands.allowed(ClanCommands.rank(state, me.name), "Leader", "Deputy");
        // For commands without a name argument, other is the clan that sent this clan an alliance
        // request, or "" when there is none.
        String other = state.getProperty("allyInvite." + mine, ""), message;
        if (NAMED.contains(c)) { StaffCommands.arity(a, 1); other = named(state, a.get(0)); Game.require(!other.isEmpty(), "Unknown clan name."); Game.require(!other.equals(mine), "Choose another clan."); }
        else StaffCommands.arity(a, 0);
        // These values are read before the switch changes any key.
        String k = pair(mine, other), challenger = state.getProperty(k + "challenger", ""), cease = state.getProperty(k + "cease", "");
        // challenged holds only while no war is active and the deadline is ahead; told starts as
        // both clans, who hear most outcomes.
        boolean war = active(k), challenged = !war && ClanProgression.time(state, k + "until") > now; Set<String> told = new TreeSet<>(List.of(mine, other));
        switch (c) {
            // A clan cannot challenge one of its own alliance partners.
            case "\\startwar" -> { Game.require(!war && !challenged, "A challenge or war with this clan is already under way."); Game.require(!partners(mine).contains(other), "Your clans are allied.");
                state.setProperty(k + "challenger", mine); state.setProperty(k + "until", Long.toString(now + DAY));
                message = own + " challenges " + name(other) + " to war. Its leader or a deputy may \\acceptwar or \\declinewar within 24 hours."; }
            // Only the challenged side may answer, so the recorded challenger must be the other
            // clan; the challenge keys go whether accepted or declined.
            case "\\acceptwar", "\\declinewar" -> { Game.require(challenged && challenger.equals(other), "This clan has not challenged yours."); remove(k, "challenger", "until");
                if (c.equals("\\acceptwar")) { state.setProperty(k + "active", "true"); message = "War: " + own + " and " + name(other) + " are at war."; }
                else message = own + " declined the war challenge of " + name(other) + "."; }
            // Only the challenger may withdraw; a running war ends through a ceasefire instead.
            case "\\stopwar" -> { Game.require(challenged && challenger.equals(mine), "Your clan has no open challenge to this clan; offer a ceasefire to end a war.");
                remove(k, "challenger", "until"); message = own + " withdrew its war challenge to " + name(other) + "."; }
            // One ceasefire offer at a time per war.
            case "\\ceasefire" -> { Game.require(war, "Your clans are not at war."); Game.require(cease.isEmpty(), "A ceasefire offer is already open.");
                state.setProperty(k + "cease", mine); state.setProperty(k + "ceaseUntil", Long.toString(now + DAY));
                message = own + " offers " + name(other) + " a ceasefire. Its leader or a deputy may \\acceptcease or \\declinecease within 24 hours."; }
            // Only the clan that did not make the offer may answer it.
            case "\\acceptcease", "\\declinecease" -> { Game.require(war && cease.equals(other), "This clan has offered no ceasefire.");
                if (c.equals("\\declinecease")) { remove(k, "cease", "ceaseUntil"); message = own + " declined the ceasefire offered by " + name(other) + "."; }
                else { message = "Ceasefire: the war between " + own + " and " + name(other) + " ends at kills " + kills(k, mine) + ":" + kills(k, other) + ".";
                    // Removing every key under the pair prefix ends the war and clears its kills,
                    // which is why the message reading those kills is built first.
                    state.stringPropertyNames().stream().filter(key -> key.startsWith(k)).forEach(state::remove); } }
            // The request is stored under the invited clan, so it holds one pending request and a
            // newer one replaces the older.
            case "\\ally_add" -> { Game.require(!war && !challenged, "Clans in a war or challenge cannot ally."); Game.require(!state.containsKey("ally." + other), "That clan already belongs to an alliance.");
                state.setProperty("allyInvite." + other, mine); state.setProperty("allyInvite." + other + ".until", Long.toString(now + DAY));
                message = own + " asks " + name(other) + " to join its alliance. Its leader or a deputy may \\ally_accept or \\ally_decline within 24 hours."; }
            // Needs a request whose deadline is still ahead, from a clan that still has a name.
            case "\\ally_accept", "\\ally_decline" -> { Game.require(!other.isEmpty() && ClanProgression.time(state, "allyInvite." + mine + ".until") > now && !name(other).isEmpty(), "No current alliance request.");
                // The request is consumed whether accepted or declined.
                remove("allyInvite." + mine, "", ".until");
                if (c.equals("\\ally_decline")) message = own + " declined the alliance with " + name(other) + ".";
                else { Game.require(!state.containsKey("ally." + mine), "Quit your current alliance first."); Game.require(!war, "Clans at war cannot ally.");
                    // The alliance id is the inviter's, or the inviter's clan id if it has none: a
                    // invites b with no alliance, so ally.a and ally.b both become "a".
                    String alliance = state.getProperty("ally." + other, other); state.setProperty("ally." + other, alliance); state.setProperty("ally." + mine, alliance);
                    // All partners, including the new member, hear that it joined.
                    told.addAll(partners(mine)); message = "Alliance: " + own + " joined " + name(other) + "."; } }
            // Reached only by \ally_quit; told is taken before the removal, so every former
            // partner hears it.
            default -> { Game.require(state.containsKey("ally." + mine), "Your clan belongs to no alliance."); told = partners(mine); state.remove("ally." + mine);
                // An alliance left with a single clan dissolves: that clan's ally key is removed
                // too.
                List<String> left = told.stream().filter(id -> !id.equals(mine)).toList(); if (left.size() == 1) state.remove("ally." + left.get(0));
                message = "Alliance: " + own + " left the alliance."; }
        }
        // Saves before telling the clans in told.
        game.store.saveClans(state); ClanCommands.tell(game, state, told, message); return true;
    }
}
