/*
 * Helpers for getting engaged by trade. A trade counts as an exchange of rings only when both
 * offers hold at least one ring, and neither party may already have an "engagedTo" or
 * "wedding.certificate" entry. Pairing stores each partner's name and label on the other. Using a
 * ring only reports the current engagement or explains how to get engaged.
 */
package org.melvazo.server;

import java.util.Map;

/** Engagement: two unmarried characters who exchange engagement rings in one trade become engaged; the exchanged rings are kept by neither. */
final class Engagement {
    static final String RING = "44306";
    static boolean exchanging(Map<String, Integer> aOffer, Map<String, Integer> bOffer) { return aOffer.getOrDefault(RING, 0) > 0 && bOffer.getOrDefault(RING, 0) > 0; }
    /**
     * Checks a, then b, so the error names the first party who is already engaged or married.
     */
    static void validate(Account a, Account b) { for (Account x : new Account[]{a, b}) Game.require(!x.premium.containsKey("engagedTo") && !x.premium.containsKey("wedding.certificate"), x.label() + " is already engaged or married."); }
    /**
     * Removes one ring from a resulting inventory: a count of 3 becomes 2, and a count of 1
     * returns null, which deletes the key; an absent ring is left alone.
     */
    static void consume(Map<String, Integer> resultInv) { resultInv.computeIfPresent(RING, (id, count) -> count > 1 ? count - 1 : null); }
    static void pair(Account a, Account b) { a.premium.put("engagedTo", b.name); a.premium.put("engagedLabel", b.label()); b.premium.put("engagedTo", a.name); b.premium.put("engagedLabel", a.label()); }
    static boolean use(Game g, Game.Player p, String item) {
        if (!item.equals(RING)) return false; Account a = p.account; Game.require(a.count(RING) > 0, "You do not carry an engagement ring.");
        // Only reports; the ring is neither consumed nor changed here.
        g.event(p, a.premium.containsKey("engagedTo") ? "You are engaged to " + a.premium.getOrDefault("engagedLabel", a.premium.get("engagedTo")) + "." : "Offer this ring in a trade with your partner while they offer theirs; completing the trade makes you engaged."); return true;
    }
}
