/*
 * Sells cosmetic services for Titanium: renaming the selected familiar, renaming a clan, and
 * showing the clan portrait instead of a member's own avatar. paid debits first, then runs the
 * change and saves either the account alone or the clan properties with it. image prefers the clan
 * portrait when the member has opted in and one exists.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class PersonalServices {
    interface Change { void run() throws IOException; }
    /**
     * Cancels any open trade of the online owner before the debit. Only platinum and the premium
     * map are snapshotted and restored on failure. Diplomacy is refreshed only after a successful
     * clan save.
     */
    static void paid(Game g, Account a, int cost, Change change, Properties clans) throws IOException {
        Game.require(Amounts.has(a.platinum, cost), "This service costs " + cost + " Titanium.");
        BigInteger oldP = a.platinum; Map<String, String> oldPremium = new HashMap<>(a.premium);
        Game.Player online = g.groupCombat.player(a.name);
        if (online != null) g.trading.cancel(g, online, "Trade cancelled: personal service.");
        try {
            a.platinum = a.platinum.subtract(Amounts.n(cost)); change.run();
            if (clans == null) g.store.save(a); else g.store.saveClans(clans, a);
        } catch (IOException | RuntimeException e) { a.platinum = oldP; a.premium.clear(); a.premium.putAll(oldPremium); throw e; }
        if (clans != null) g.diplomacy.refresh();
    }
    /**
     * Returns the stripped text; it must be non-blank, at most max long, and free of control
     * characters and angle brackets.
     */
    static String title(String v, int max) { String s = v.strip();
        Game.require(!s.isBlank() && s.length() <= max && s.codePoints().noneMatch(ch -> Character.isISOControl(ch) || ch == '<' || ch == '>'),
                "Enter a name of 1–" + max + " characters without control characters or angle brackets.");
        return s; }
    static String image(Game g, Account a) {
        Properties d = g.diplomacy.state; String clan = ClanCommands.clan(d, a.name);
        if (!clan.isEmpty() && "true".equals(d.getProperty("member." + ClanCommands.key(a.name) + ".avatar"))) {
            String portrait = d.getProperty(ClanCommands.prefix(clan) + "portrait", "");
            if (!portrait.isEmpty()) return portrait;
        }
        return AvatarServices.image(a);
    }
    /**
     * Falls back to the familiar's own key when no custom name is stored.
     */
    static String petName(Account a, String familiar) { return a.premium.getOrDefault("pet.name." + familiar, familiar); }
    static boolean command(Game g, Game.Player p, String line) throws IOException {
        List<String> tokens = ChatArguments.parse(line); String c = tokens.get(0);
        if (!Set.of("\\clan_rename", "\\clan_avatar_use", "\\clan_avatar_off", "\\pet_rename").contains(c)) return false;
        List<String> a = tokens.subList(1, tokens.size()); Account me = p.account;
        if (c.equals("\\pet_rename")) { StaffCommands.arity(a, 1);
            Game.require(me.familiars.containsKey(me.familiar), "Select an owned familiar first.");
            String name = title(a.get(0), 40);
            Game.require(!name.equals(petName(me, me.familiar)), "Your familiar already uses this name.");
            paid(g, me, 100, () -> me.premium.put("pet.name." + me.familiar, name), null);
            g.event(p, "Familiar renamed to " + name + " for 100 Titanium."); return true; }
        Properties clans = g.store.clans(); String clan=ClanCommands.clan(clans,me.name); Game.require(!clan.isEmpty(),"Join a clan first.");
        String pre = ClanCommands.prefix(clan), m = "member." + ClanCommands.key(me.name) + ".";
        // Leader only. The new name must differ, ignoring case, from every clan.*.name, including
        // the clan's current one.
        if (c.equals("\\clan_rename")) { StaffCommands.arity(a,1); Game.require(ClanCommands.rank(clans,me.name).equals("Leader"),"Only the clan leader can rename the clan.");
            String name=title(a.get(0),80); Game.require(clans.stringPropertyNames().stream().filter(k->k.startsWith("clan.")&&k.endsWith(".name")).noneMatch(k->clans.getProperty(k).equalsIgnoreCase(name)),"Clan name already exists.");
            paid(g,me,200,()->clans.setProperty(pre+"name",name),clans); g.event(p,"Clan renamed to "+name+" for 200 Titanium."); return true; }
        StaffCommands.arity(a,0);
        // Turning the portrait off is free and leaves avatarPaid set.
        if (c.equals("\\clan_avatar_off")) { clans.remove(m+"avatar"); g.store.saveClans(clans); g.diplomacy.refresh(); g.event(p,"Your personal portrait is active."); return true; }
        // Once avatarPaid is true, activating again costs 0 instead of 100.
        Game.require(!clans.getProperty(pre+"portrait","").isEmpty(),"Your leader must order a clan portrait first (650 Titanium)."); int cost="true".equals(clans.getProperty(m+"avatarPaid"))?0:100;
        paid(g,me,cost,()->{clans.setProperty(m+"avatarPaid","true"); clans.setProperty(m+"avatar","true");},clans);
        g.event(p,"Clan portrait active. "+cost+" Titanium paid by you. Access ends when you leave this clan."); return true; }
}
