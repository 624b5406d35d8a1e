/*
 * Sells a timed mining licence tied to the character's current region and a mineral drawn from a
 * tier set by level. Each later step checks that licence before rolling a find. license and step
 * share the account fields miningUntil, miningRegion and miningItem, so a step does nothing until
 * a licence has been bought.
 */
package org.melvazo.server;

import java.io.IOException;

/** Mining: \mine buys a timed licence for the current region and one mineral of the character's power-up tier; walking there then turns up that mineral. */
final class Mining {
    static void license(Game g, Game.Player p, long now) throws IOException {
        Account a = p.account; String region = g.world.rooms.get(a.room).region();
        // While a licence runs, nothing is charged and only the remaining time is shown, rounded
        // up to whole minutes: 60,001 ms left gives (60,001 + 59,999) / 60,000 = 2.
        if (a.miningUntil > now) { g.event(p, "Your mining licence for " + g.world.items.get(a.miningItem).name() + " in " + a.miningRegion + " runs " + (a.miningUntil - now + 59_999) / 60_000 + " more minutes."); return; }
        int cost = g.testing.integer("mining.license.gold", 100); Game.require(Amounts.has(a.gold, cost), "A mining licence costs " + cost + " gold.");
        // The tier row is level / 100 capped at 3 (level 250 gives row 2, level 450 gives row 3),
        // and one of that row's first three resources is picked at random.
        a.gold = a.gold.subtract(Amounts.n(cost)); a.miningRegion = region; a.miningItem = Integer.toString(PowerUps.RESOURCES[Math.min(3, a.level / 100)][g.random.nextInt(3)]); a.miningUntil = now + g.testing.integer("mining.license.minutes", 60) * 60_000L;
        g.store.save(a); g.event(p, "Mining licence bought for " + cost + " gold: dig " + g.world.items.get(a.miningItem).name() + " while walking in " + region + ".");
    }

    static void step(Game g, Game.Player p, long now) {
        // No roll unless the licence is unexpired, the room lies in the licensed region and the
        // mineral still exists as an item.
        Account a = p.account; if (a.miningUntil <= now || !g.world.rooms.get(a.room).region().equals(a.miningRegion) || !g.world.items.containsKey(a.miningItem)) return;
        // The chance is the configured percent plus the Mining level; a default of 20 and skill 5
        // give 25.
        int skill = Professions.level(g, a, "Mining"); if (!g.combatSkills.chance(g.testing.number("mining.step.percent", 20) + skill)) return;
        // A quantity of 0 means nothing was found, so no message is sent.
        int quantity = Herbalism.find(g, p, a.miningItem, "Mining", skill); if (quantity == 0) return;
        g.event(p, "You mine " + quantity + " x " + g.world.items.get(a.miningItem).name() + "; it lies on the ground.");
    }
}
