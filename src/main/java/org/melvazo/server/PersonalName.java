/*
 * Changes an account's public display name for 100 Titanium. The name is checked against stored
 * names, online players and a one-minute cooldown before the debit, timestamp and save. All three
 * fields are rolled back if the save fails.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;

final class PersonalName { static final int COST = 100;
    static void change(Game g, Game.Player p, String requested) throws IOException {
        String name = requested.strip();
        // After stripping, the name must be 1–40 characters with no control or format characters,
        // so invisible marks such as zero-width characters are refused.
        Game.require(!name.isEmpty() && name.length() <= 40 && name.codePoints().noneMatch(ch -> Character.isISOControl(ch)
                || Character.getType(ch) == Character.FORMAT), "Choose a name of 1–40 visible characters.");
        Game.require(!name.equalsIgnoreCase("Doppelganger") && !name.equalsIgnoreCase("Participant"),
                "That name is reserved.");
        Game.require(!g.store.publicNameTaken(name, p.account.name), "That name belongs to another character.");
        // Online players are also compared by both display label and login name, ignoring case,
        // skipping the caller.
        for (Game.Player online : g.players.values()) Game.require(online == p || (!online.account.label().equalsIgnoreCase(name)
                && !online.account.name.equalsIgnoreCase(name)), "That name belongs to another character.");
        // name.changed holds the last change in epoch milliseconds, and 60,000 ms is one minute.
        long now = System.currentTimeMillis(); Game.require(now - PremiumDevices.number(p.account, "name.changed") >= 60_000,
                "Wait one minute before changing your public name again.");
        Game.require(!p.account.label().equalsIgnoreCase(name), "You already use that name.");
        Game.require(Amounts.has(p.account.platinum, COST), "Changing your name costs 100 Titanium.");
        String old = p.account.displayName; String previousTimestamp = p.account.premium.get("name.changed");
        BigInteger previousPlatinum = p.account.platinum;
        try {
            p.account.displayName = name;
            p.account.platinum = previousPlatinum.subtract(Amounts.n(COST));
            p.account.premium.put("name.changed", Long.toString(now));
            g.store.save(p.account);
        } catch (IOException | RuntimeException e) {
            p.account.displayName = old; p.account.platinum = previousPlatinum;
            if (previousTimestamp == null) p.account.premium.remove("name.changed");
            else p.account.premium.put("name.changed", previousTimestamp);
            throw e;
        }
        g.event(p, "Your name is now " + name + ". Charged 100 Titanium. Use your new name to sign in, find players and address commands; your original login also remains valid.");
    }
}
