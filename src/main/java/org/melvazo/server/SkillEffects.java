/*
 * Reads two weapon tables at construction and applies skill effects in combat: mastery scaling of
 * weapon damage, survival health, and the Layered Defense active skill. activate fills an
 * account's absorption pool and sets its expiry and the caster's cooldown. absorb then drains that
 * pool from incoming damage, and state reports it to the client. These methods share the account
 * fields layeredPower, layeredUntil and layeredReadyAt. absorb and state both zero the pool once
 * it expires or its source is gone.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/** Active-skill and weapon-skill effects. */
final class SkillEffects {
    final Game game;

    /**
     * The two maps are declared below, but field initializers run before this body, so they
     * already exist.
     */
    SkillEffects(Game game, Path directory) throws IOException {
        this.game = game;
        var masteries = directory.resolve("weapon-masteries.tsv");
        if (Files.exists(masteries)) for (var line : Files.readAllLines(masteries)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            var parts = line.split("\t", -1);
            // Each line needs exactly two columns, a known equipment id, an allowed mastery name
            // and an id not already mapped; any bad line rejects the file.
            if (parts.length != 2 || !game.world.equipment.definitions.containsKey(parts[0])
                || !Set.of("Blade Mastery", "Axe Mastery", "Dagger Mastery", "Polearm Mastery")
                    .contains(parts[1]) || weaponMasteries.putIfAbsent(parts[0], parts[1]) != null) {
                throw new IOException("Invalid weapon mastery mapping");
            }
        }
        var extractedKinds = directory.resolve("weapon-kinds.tsv");
        if (Files.exists(extractedKinds)) for (var line : Files.readAllLines(extractedKinds)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            var parts = line.split("\t", -1);
            if (parts.length != 2 || !game.world.equipment.definitions.containsKey(parts[0])
                || !Set.of("Blade", "Axe", "Dagger", "Polearm", "Maul", "Staff")
                    .contains(parts[1]) || weaponKinds.putIfAbsent(parts[0], parts[1]) != null) {
                throw new IOException("Invalid weapon kind mapping");
            }
        }
    }

    final Map<String, String> weaponMasteries = new HashMap<>();
    /**
     * Ids missing from the file fall back to Artifacts.kind. containsKey and getOrDefault go
     * through get, so they see the fallback, but iteration and size reflect file entries only.
     */
    final Map<String, String> weaponKinds = new HashMap<>() {
        @Override public String get(Object key) {
            var value = super.get(key);
            return value != null ? value : Artifacts.kind(key);
        }
        @Override public boolean containsKey(Object key) {
            return get(key) != null;
        }
        @Override public String getOrDefault(Object key, String defaultValue) {
            var value = get(key);
            return value == null ? defaultValue : value;
        }
    };

    /** Scales base damage by the mastery bonus matching the equipped weapon. */
    int weaponDamage(Account actor, int base) {
        var proficiency = weaponMasteries.get(RuneCrafting.base(actor.equipped));
        if (proficiency == null) {
            var kind = weaponKinds.get(RuneCrafting.base(actor.equipped));
            if (Set.of("Blade", "Axe", "Dagger", "Polearm").contains(kind == null ? "" : kind)) {
                proficiency = kind + " Mastery";
            }
        }
        // The multiply is done in long and capped at Integer.MAX_VALUE: base 40 with bonus 2 gives
        // 120.
        return (int) Math.min(Integer.MAX_VALUE,
            base * (1L + (proficiency == null ? 0 : game.world.progression.bonus(actor, proficiency))));
    }

    /**
     * Two points per level per bonus rank: level 10 with bonus 3 gives 60.
     */
    static long survivalHealth(Game game, Account actor) {
        return 2L * actor.level * game.world.progression.bonus(actor, "Survival Specialist");
    }

    /** Activates the skill on the caster. */
    void activate(Game.Player player, String name, long now) {
        activate(player, name, now, player);
    }

    void activate(Game.Player player, String name, long now, Game.Player target) {
        // Checks run in this order, so the first failing rule supplies the message.
        Game.require(name.equals("Layered Defense"), "Unknown active skill.");
        var actor = player.account;
        Game.require(Magic.effect(target.account, "Amphora of Life", now) == 0,
            "Layered Defense cannot be combined with Amphora of Life.");
        Game.require(game.world.progression.bonus(actor, name) > 0, "Learn Layered Defense at its guild first.");
        Game.require(now >= actor.layeredReadyAt, "Layered Defense is still recovering.");
        var recipient = target.account;
        // The pool is twice the recipient's maximum HP.
        recipient.layeredPower = Magic.bounded(2L * game.maxHp(recipient));
        // Lasts longer when cast on oneself than on another player.
        recipient.layeredUntil = now + (target == player ? 1_200_000L : 600_000L);
        // The 150-second cooldown is on the caster, even when the shield goes to another player.
        actor.layeredReadyAt = now + 150_000L;
        recipient.buffs.put(name, new Account.Buff(1, recipient.layeredUntil, 0));
        game.combatEvent(player, name + " on " + recipient.name + ": "
            + recipient.layeredPower + " damage absorption.");
    }

    /**
     * Example: a pool of 300 takes a 120 hit fully, leaving 180; a following 400 hit lets 220
     * through and empties the pool.
     */
    int absorb(Account actor, int damage, long now) {
        // The pool stays active only before its expiry, and only while the account knows the skill
        // or carries its effect; otherwise it is cleared and all damage passes.
        if (now >= actor.layeredUntil || (game.world.progression.bonus(actor, "Layered Defense") == 0
            && Magic.effect(actor, "Layered Defense", now) == 0)) {
            actor.layeredPower = 0;
            return damage;
        }
        var absorbed = Math.min(actor.layeredPower, damage);
        actor.layeredPower -= absorbed;
        return damage - absorbed;
    }

    void state(Game.Player player, List<Wire.Frame> frames) {
        var actor = player.account;
        var now = System.currentTimeMillis();
        if (now >= actor.layeredUntil || (game.world.progression.bonus(actor, "Layered Defense") == 0
            && Magic.effect(actor, "Layered Defense", now) == 0)) {
            actor.layeredPower = 0;
        }
        // Remaining times are rounded up to whole seconds and never negative: 1500 ms left is sent
        // as 2.
        frames.add(Wire.of("ACTIVE_SKILL", "Layered Defense", game.world.progression.bonus(actor, "Layered Defense"),
            actor.layeredPower, Math.max(0L, (actor.layeredUntil - now + 999) / 1000),
            Math.max(0L, (actor.layeredReadyAt - now + 999) / 1000)));
        // The spell entry with its cooldown is sent only to players who know the skill.
        if (game.world.progression.bonus(actor, "Layered Defense") > 0) {
            frames.add(Wire.of("SPELL", "Layered Defense", 0, "friendly",
                Math.max(0L, (actor.layeredReadyAt - now + 999) / 1000)));
        }
    }
}
