/*
 * Herb finds are tied to hunting. hunted() stores capped per-region credit and the time of the
 * last kill. step() runs on each walk step: it advances mining, then, if the player recently
 * hunted in an herb region and has enough credit, rolls for a find. It picks an herb, spends
 * credit equal to the player's level, and calls find(). find() lays a ground stack, trains the
 * profession and saves. potion() separately turns carried effect potions into timed buffs on the
 * account.
 */
package org.melvazo.server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

final class Herbalism {
    static final List<String> HERBS = List.of("18456", "18492", "18546", "18606", "18643");
    static final List<String> CULTIVATED = List.of("59739", "59740", "59741", "59781", "59782");
    /**
     * True when the item id is in either the wild herb list or the cultivated list.
     */
    static boolean plant(String item) { return HERBS.contains(item) || CULTIVATED.contains(item); }

    /**
     * Credit adds up per region and is capped at 1,000,000; for example 999,900 plus a reward of
     * 500 stores 1,000,000. Rewards of zero or less, and kills outside herb regions, change
     * nothing.
     */
    static void hunted(Game game, Game.Player player, Game.Mob mob, long reward) {
        if (reward <= 0 || !game.world.herbRegions.contains(mob.region)) return;
        player.herbCredit.merge(mob.region, reward, (current, value) -> Math.min(1_000_000, current + value));
        // This timestamp opens the window that step() checks before any herb can be found here.
        player.herbHuntAt.put(mob.region, System.currentTimeMillis());
    }

    static void step(Game game, Game.Player player) {
        // Mining advances on every step, before any herb check can return early.
        Mining.step(game, player, System.currentTimeMillis());
        String region = game.world.rooms.get(player.account.room).region();
        // The level is at least 1, so each find spends credit even at level 0. At level 12 the
        // region needs 12 credit, and each find removes 12.
        long level = Math.max(1, player.account.level);
        if (!game.world.herbRegions.contains(region) || player.herbCredit.getOrDefault(region, 0L) < level) return;
        // Herbs are only found shortly after hunting in the same region
        if (System.currentTimeMillis()
                - player.herbHuntAt.getOrDefault(region, 0L) > game.testing.number("herbs.hunting.window.seconds", 600) * 1_000) return;
        // The Herbalism level adds directly to the percent chance. The default is 25, so a skill
        // of 30 gives 55.
        int skill = Professions.level(game, player.account, "Herbalism");
        if (!game.combatSkills.chance(game.testing.number("herbs.step.percent", 25) + skill)) return;
        // The cultivated list is only possible after a fixed cutoff date, and then only on a
        // separate roll (1 percent by default).
        List<String> source = game.rules.cutoff().isBefore(LocalDate.of(2012, 8, 14))
                || !game.combatSkills.chance(game.testing.number("herbs.cultivated.percent", 1)) ? HERBS : CULTIVATED;
        String item = source.get(game.random.nextInt(source.size()));
        // Ids missing from the world's item table stop the step before any credit is spent.
        if (!game.world.items.containsKey(item)) return;
        // Credit is deducted before find(), so it stays spent even when find() returns 0 and no
        // message is shown.
        player.herbCredit.compute(region, (ignored, value) -> value - level);
        if (find(game, player, item, "Herbalism", skill) == 0) return;
        game.event(player, "You find " + game.world.items.get(item).name()
                + " on the ground. Herbalism: " + player.account.herbalismXp + ".");
    }

    /** A find while walking: one, or two by the skill's chance (more with Horn of Plenty), laid on the ground here and
     *  trained in the profession; 0 when the ground could not be saved. */
    static int find(Game game, Game.Player player, String item, String profession, int skill) {
        // The skill is also the percent chance of a second item. QuestBenefits.quantity may then
        // raise that base of 1 or 2.
        int quantity = QuestBenefits.quantity(player.account,
                game.combatSkills.chance(skill) ? 2 : 1);
        // Each find gets a fresh random key, so repeated finds in one room make separate stacks.
        String id = UUID.randomUUID().toString();
        game.ground.stacks.put(id, new GroundLoot.Stack(id, player.account.room, item, quantity));
        Professions.award(game, player, profession, quantity);
        try {
            // The ground and the account are saved together. On IOException the stack and the
            // profession award stay in memory, but the caller gets 0.
            game.store.saveGround(game.ground.properties(), player.account);
        } catch (IOException e) {
            game.failCombatSave(e);
            return 0;
        }
        return quantity;
    }

    /**
     * Returns false without changing anything for items that are not effect potions. Refused
     * potions are rejected through Game.require with a message.
     */
    static boolean potion(Game game, Game.Player player, World.Item item, long now) {
        if (!item.type().equals("EFFECT_POTION")) return false;
        Account a = player.account;
        Game.require(a.count(item.id()) > 0, "You do not carry that potion.");
        String name = item.name().equals("Feline Grace") ? "Cats Grace" : item.name();
        game.magic.normalize(a, now);
        // Effects that magic treats as passive are all applied as Sanctuary.
        if (game.magic.passive(name)) name = "Sanctuary";
        Account.Buff current = a.buffs.get(name);
        // A running buff can be refreshed only when at most 780,000 ms (13 minutes) remain, so a
        // buff with 14 minutes left is refused.
        Game.require(current == null || current.until() - now <= 780_000,
                "This effect has more than 13:00 remaining.");
        if (name.equals("Iron Skin") || name.equals("Layered Defense") || name.equals("Radiant Sphere")) {
            Game.require(player.target.isEmpty(), "Finish combat before using this defensive potion.");
        }
        Game.require(Magic.BUFFS.contains(name) || name.equals("Layered Defense"), "Unsupported potion effect.");
        if (name.equals("Layered Defense")) {
            Game.require(Magic.effect(a, "Amphora of Life", now) == 0,
                    "Layered Defense cannot be combined with Amphora of Life.");
            // The layered shield holds twice the max HP, bounded by Magic.bounded. It lasts
            // 1,200,000 ms (20 minutes) and is mirrored in buffs with power 1.
            a.layeredPower = Magic.bounded(2L * game.maxHp(a));
            a.layeredUntil = now + 1_200_000;
            a.buffs.put(name, new Account.Buff(1, a.layeredUntil, 0));
        } else {
            // Sanctuary gets power 1 for 180,000 ms (3 minutes). Other effects take the potion's
            // power for 20 minutes. Iron Skin and Radiant Sphere also get 5 in the third field.
            a.buffs.put(name, new Account.Buff(name.equals("Sanctuary") ? 1 : item.power(),
                    now + (name.equals("Sanctuary") ? 180_000 : 1_200_000),
                    (name.equals("Iron Skin") || name.equals("Radiant Sphere")) ? 5 : 0));
        }
        // The potion is removed only after every check has passed and the buff is stored.
        a.add(item.id(), -1);
        game.event(player, name + " applied for " + (name.equals("Sanctuary") ? "3:00" : "20:00") + ".");
        return true;
    }
}
