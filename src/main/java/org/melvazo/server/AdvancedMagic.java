/*
 * Runs the spells that ordinary magic does not: racial abilities, Cure and Heal, the Web and
 * Distracted Gaze control spells, elite elemental combos, and creature spellcasting against
 * players. cast returns false for any other skill, so the caller can fall back to ordinary spells.
 * elite counts a caster's consecutive landed spells of one element on a creature, using mob.combos
 * entries keyed "name/element", and turns a full streak into Burning, Frozen or Shock in
 * mob.effects. tick expires those entries, refills caster mana and deals Burning damage.
 * initialize sets the intelligence, caster flag and mana that mobAttack and the spell chances
 * read.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/** Extra spells, elite combos, racial abilities and creature magic. */
final class AdvancedMagic {
    /**
     * Friendly restoring spells; cast splits the caster's mana across targets, and cost shows 1
     * for them.
     */
    static final Set<String> HEALING = Set.of("Cure", "Heal");
    /**
     * Hostile spells that cost a flat 60 mana and put a timed effect on a creature.
     */
    static final Set<String> CONTROL = Set.of("Web", "Distracted Gaze");
    /**
     * Maps each race to its one racial ability; a race missing here has none, because RACIAL.get
     * returns null and equals(null) is false.
     */
    static final Map<String, String> RACIAL = Map.of(
            "Human", "Pathos", "Drow", "Astral Surge", "Elf", "Shadow Dance",
            "Orc", "Rampage", "Dwarf", "Mountain King");
    static final Set<String> EXTRA_EFFECTS = Set.of("Pathos", "Astral Surge",
            "Shadow Dance", "Rampage", "Mountain King", "Impregnability", "Frozen",
            "Shock", "Web", "Distracted Gaze", "Stunned", "Broken Shield", "Open Wounds",
            "Burning", "Disembowel", "Disarmed", "Knocked Down",
            "Pain Shock");
    final Game game;
    AdvancedMagic(Game game) { this.game = game; }

    /** Whether the skill is one of the account's racial abilities. */
    boolean racial(Account a, String skill) {
        // Dwarves also own Impregnability, which cast treats as a toggle rather than a timed
        // ability.
        return skill.equals(RACIAL.get(a.race)) || (a.race.equals("Dwarf") && skill.equals("Impregnability")); }

    /** Mana cost shown for an advanced spell. */
    int cost(Account a, String skill) { return CONTROL.contains(skill) ? 60 : HEALING.contains(skill) ? 1 : 0; }

    /** Casts a racial ability, Cure, Heal, Web or Distracted Gaze. Returns false for ordinary spells. */
    boolean cast(Game.Player p, String skill, String target, long now) {
        Account a = p.account;
        if (racial(a, skill)) {
            // Racial abilities only take an empty target or the caster's own name.
            Game.require(target.isEmpty() || target.equals(a.name), "Racial abilities apply to yourself.");
            if (skill.equals("Impregnability")) {
                // Impregnability flips on or off with an endless buff and returns before the
                // cooldown check, so it never uses racialReadyAt.
                if (Magic.effect(a, skill, now) > 0) a.buffs.remove(skill);
                else a.buffs.put(skill, new Account.Buff(1, Long.MAX_VALUE, 0));
                // Toggling can lower maximum health, so current health is clamped to the new
                // maximum.
                a.hp = Math.min(a.hp, game.maxHp(a));
                game.combatEvent(p, skill + " toggled.");
                return true;
            }
            // Every racial ability except Impregnability shares one cooldown, 120 seconds by
            // default; cast at 0 ms, it is ready again at 120000 ms.
            Game.require(now >= a.racialReadyAt, "Racial ability is recovering.");
            a.racialReadyAt = now + 1000L * game.testing.integer("racial.cooldown.seconds", 120);
            // Duration starts at 30 seconds and is adjusted by Genetics; Mountain King gets power
            // 5, which incoming spends as one fully blocked creature spell per point.
            a.buffs.put(skill,
                    new Account.Buff(1, now + 1000L * Genetics.racialSeconds(a,
                            game.testing.integer("racial.duration.seconds", 30), now),
                            skill.equals("Mountain King") ? 5 : 0));
            game.combatEvent(p, skill + " activated.");
            return true;
        }
        // Any other skill returns false untouched, with no mana or timing spent.
        if (!HEALING.contains(skill) && !CONTROL.contains(skill)) return false;
        int level = game.magic.learned(a, skill);
        Game.require(level > 0, "Learn " + skill + " first.");
        // Timing is checked before any target or mana work, so a spell still recovering fails with
        // no side effects.
        game.magic.checkTiming(a, false, now);
        if (HEALING.contains(skill)) {
            Game.Player chosen = game.magic.friendly(p, target);
            // Cure heals only the chosen player; Heal reaches connected players in the caster's
            // room who are the caster, the chosen player, or in the caster's group.
            List<Game.Player> targets = skill.equals("Cure") ? List.of(chosen)
                    : game.players.values().stream()
                    .filter(o -> o.connected && o.account.room == a.room
                    && (o == p || o == chosen || game.social.groups
                    .getOrDefault(a.name, Set.of()).contains(o.account.name)))
                    .toList();
            // Efficiency is health restored per mana point; Cure is scaled by the inverse of the
            // caster's level discount.
            double efficiency = game.testing.healingEfficiency(skill, level)
                    * (skill.equals("Cure") ? 1.0 / Magic.discount(a.level) : 1.0);
            Game.require(efficiency > 0.0, "Healing efficiency must be positive in combat-testing.properties.");
            // Each target's heal is capped at 80% of the caster's maximum health, or, for Cure on
            // a lower-level target, of that target's maximum health.
            int share = Magic.bounded(0.80 * game.maxHp(skill.equals("Cure")
                    && a.level > chosen.account.level ? chosen.account : a));
            Map<Game.Player, Integer> missing = new LinkedHashMap<>(); long totalMissing = 0;
            for (Game.Player o : targets) {
                // Players whose superpowers forbid healing are left out of the split and get no
                // message.
                if (!game.superpowers.healingAllowed(o.account)) continue;
                int need = Math.max(0, Math.min(share, game.maxHp(o.account) - o.account.hp));
                missing.put(o, need); totalMissing += need;
            }
            Game.require(totalMissing > 0, "No healing is needed.");
            Game.require(a.mana > 0, "Not enough mana.");
            // The pool is the smaller of total missing health and floor(mana × efficiency),
            // clamped to int; 50 mana at efficiency 2 gives 100.
            long possible = Math.min(totalMissing, (long) Math.min((double) Integer.MAX_VALUE,
                    Math.floor(a.mana * efficiency)));
            Game.require(possible > 0, "Not enough mana to restore one health point.");
            long available = possible, remaining = totalMissing;
            for (Map.Entry<Game.Player, Integer> e : missing.entrySet()) {
                // Shares are proportional, and remaining drops by each full need, so rounding
                // leftovers pass to later targets; needs 60 and 40 with a pool of 50 give 30, then
                // 20×40/40 = 20.
                int value = remaining == 0 ? 0 : (int) Math.min(e.getValue(), available * e.getValue() / remaining);
                e.getKey().account.hp += value; available -= value; remaining -= e.getValue();
                game.combatEvent(e.getKey(), skill + " restores " + value + " health.");
            }
            // Mana charged is ceil(pool ÷ efficiency), at most the caster's mana; a pool of 100 at
            // efficiency 2 costs 50.
            int mana = Math.min(a.mana, (int) Math.ceil(possible / efficiency));
            game.magic.spend(a, mana, now); ItemInstances.spellCast(game, p);
            game.magic.timing(a, false, null, now); p.resting = false;
            return true;
        }
        // Control spells are refused in combat-safe rooms, before any mana is spent.
        Game.require(!World.combatSafe(game.world.rooms.get(a.room)), "Hostile magic is not allowed here.");
        // An empty target falls back to the player's current combat target.
        Game.Mob mob = game.mobs.get(target.isEmpty() ? p.target : target);
        Game.require(mob != null && mob.hp > 0 && mob.room == a.room, "Select a living creature here.");
        // A creature already fighting someone can only be hit by that player's group.
        Game.require(mob.target.isEmpty() || game.groupCombat.together(p, mob.target), "That creature is fighting another group.");
        // The 60 mana is spent before the roll, so a failed spell still costs it.
        Game.require(a.mana >= 60, "Not enough mana."); game.magic.spend(a, 60, now);
        ItemInstances.spellCast(game, p); game.magic.timing(a, false, null, now); p.resting = false;
        // Web chance is 3L ÷ (3L + half the summed resistances); at level 5 with resistances
        // summing to 30, that is 15/(15+15) = 0.5. Gaze chance is (int + 10L) ÷ (mob int + int +
        // 10L); int 20, level 3 and mob int 50 give 50/100.
        double chance = skill.equals("Web") ? 3.0 * level / (3.0 * level
                + Arrays.stream(mob.elementResist).asLongStream().sum() / 2.0)
                : (game.stats.stat(a, "intelligence") + 10.0 * level)
                / (mob.intelligence + game.stats.stat(a, "intelligence") + 10.0 * level);
        if (game.random.nextDouble() < chance) {
            // Effect level is capped at 15; Web lasts web.seconds (30 by default), Gaze a fixed 30
            // seconds.
            mob.effects.put(skill, new Account.Buff(Math.min(15, level),
                    now + 1000L * (skill.equals("Web")
                    ? game.testing.integer("web.seconds", 30) : 30), 0));
            if (skill.equals("Distracted Gaze")) {
                // A landed Gaze makes every player focused on this creature drop it, and clears
                // the creature's own target.
                for (Game.Player other : game.players.values())
                    if (other.target.equals(mob.id)) game.focusRemaining(other, mob.id);
                mob.target = "";
            }
            game.combatEvent(p, skill + " affects " + mob.label() + ".");
        } else game.combatEvent(p, skill + " failed.");
        return true;
    }

    /** Applies elite triggers and chained elemental consequences. */
    void elite(Game.Player p, Game.Mob mob, Magic.Spell spell, boolean landed, long now) {
        // Only tier-1 spells, or tier-2 spells cast by a Drow, build combos; any other spell wipes
        // this caster's combo progress on the creature.
        if (spell.tier() != 1 && !(spell.tier() == 2 && p.account.race.equals("Drow"))) {
            mob.combos.keySet().removeIf(k -> k.startsWith(p.account.name + "/")); return; }
        String key = p.account.name + "/" + spell.element();
        // Switching element resets the caster's other element streaks on this creature.
        mob.combos.keySet().removeIf(k -> k.startsWith(p.account.name + "/") && !k.equals(key));
        Account.Buff old = mob.combos.get(key);
        // A spell that does not land resets the streak for its element.
        if (!landed) { mob.combos.remove(key); return; }
        // The count grows only inside the window. The window keeps the first spell's end time (6
        // seconds by default) and is not extended by later hits.
        int count = old != null && old.until() > now ? old.level() + 1 : 1;
        // Astral Surge lowers the streak needed from three landed spells to two.
        int required = Magic.effect(p.account, "Astral Surge", now) > 0 ? 2 : 3;
        mob.combos.put(key, new Account.Buff(count, old != null && old.until() > now
                ? old.until() : now + 1000L * game.testing.integer("elite.trigger.window.seconds", 6), 0));
        // The key is removed on trigger, so the next combo starts again from one.
        if (count < required) return; mob.combos.remove(key);
        int level = Math.min(spell.cap(), game.magic.learned(p.account, spell.name()));
        if (spell.element() == 0) {
            int rawDamage = Magic.nominal(spell, level);
            int elementalMastery = Math.max(1, game.magic.learned(p.account, "Elemental Mastery"));
            // Fire damage is nominal × (1 + random × (mastery − 1)) plus magic damage; at least 1
            // mastery means no mastery gives factor 1, while nominal 40 at mastery 3 gives 40 to
            // 120 before the bonus.
            int damage = Magic.bounded(rawDamage
                    * (1 + game.random.nextDouble() * (elementalMastery - 1))
                    + game.magic.magicDamage(p.account, now));
            // The burn owner is credited with the damage ticks; burnNext = now makes tick apply
            // the first burn at once.
            mob.burnOwner = p.account.name;
            mob.effects.put("Burning", new Account.Buff(1, now + 12000, damage));
            mob.burnNext = now;
        }
        if (spell.element() == 1) mob.effects.put("Frozen", new Account.Buff(1,
                now + 1000L * game.testing.integer("elite.frost.seconds", 12), 0));
        if (spell.element() == 2) {
            // Shock strips every effect listed in Magic.BUFFS before applying itself at the
            // spell's level.
            mob.effects.keySet().removeIf(Magic.BUFFS::contains);
            mob.effects.put("Shock", new Account.Buff(level,
                    now + 1000L * game.testing.integer("elite.shock.seconds", 12), 0));
        }
        // The element, 0 to 2, indexes the names Burning, Frozen, Shock.
        game.combatEvent(p, mob.label() + " suffers "
                + List.of("Burning", "Frozen", "Shock").get(spell.element()) + ".");
    }

    /** Reads an active creature effect. */
    boolean effect(Game.Mob mob, String name, long now) {
        // An effect counts only while present and not yet expired, so callers need not wait for
        // tick to remove it.
        Account.Buff buff = mob.effects.get(name); return buff != null && buff.until() > now; }

    /** Advances effect durations, caster mana and burning. */
    void tick(Game.Mob mob, long now) {
        // Expired effects and combo streaks are dropped each call.
        mob.effects.entrySet().removeIf(e -> e.getValue().until() <= now);
        mob.combos.entrySet().removeIf(e -> e.getValue().until() <= now);
        // Caster creatures regain max(1, int/4) mana every tenth game tick, capped at 5 × int; int
        // 20 gives +5 up to 100.
        if (game.ticks % 10 == 0 && mob.caster) mob.mana = Math.min(
                Magic.bounded(5L * mob.intelligence),
                Magic.bounded((long) mob.mana + Math.max(1, mob.intelligence / 4)));
        Account.Buff burn = mob.effects.get("Burning");
        // Burning hits every elite.burn.tick.seconds, at least 1 and 2 by default, for at least 3%
        // of maximum health or the burn power spread over 12 seconds; power 120 at 2 seconds is
        // 20, but maxHp 1000 lifts it to 30.
        if (burn != null && now >= mob.burnNext) {
            int seconds = Math.max(1,
                    game.testing.integer("elite.burn.tick.seconds", 2));
            mob.burnNext = now + seconds * 1000L;
            int share = Math.max(Magic.bounded(0.03 * mob.maxHp),
                    Magic.bounded(burn.power() * seconds / 12.0));
            game.damageFromEffect(mob.burnOwner, mob, share, "Burning");
        }
    }

    /** Returns false while a mob cannot attack, recovering immediately after success. */
    boolean canAct(Game.Mob mob, long now) {
        // A knocked-down creature gets one get-up roll per call, 25% by default; on success the
        // effect is removed and it may act in the same call.
        if (effect(mob, "Knocked Down", now)) {
            if (!game.combatSkills.chance(game.testing.number("sweeping.get.up.percent", 25.0)))
                return false;
            mob.effects.remove("Knocked Down");
        }
        // Gaze blocks every attack; Frozen blocks half of them at random.
        return !effect(mob, "Distracted Gaze", now)
                && (!effect(mob, "Frozen", now) || game.random.nextBoolean()); }

    /** Initializes a newly created mob's attributes, defense, resistances and mana. */
    void initialize(Game.Mob mob) {
        // Creatures with negative level keep their preset stats here and get no special effects in
        // afterMobHit.
        if (mob.level < 0) return;
        int level = Math.max(0, mob.level);
        // Intelligence is 8 + level by default, so level 10 gives 18; natural strength copies it.
        mob.intelligence = Magic.bounded(game.testing.number("npc.attribute.base", 8.0)
                + level * game.testing.number("npc.attribute.per.level", 1.0));
        mob.naturalStrength = mob.intelligence;
        mob.armor = Magic.bounded(level * game.testing.number("npc.armor.per.level", 1.0));
        mob.hit = Magic.bounded(level * game.testing.number("npc.hit.per.level", 2.0));
        Arrays.fill(mob.elementResist, Magic.bounded(
                level * game.testing.number("npc.resistance.per.level", 1.0)));
        // The caster flag comes from the id hash mod 100 against 20 by default, so the same id
        // always gets the same answer.
        mob.caster = Math.floorMod(mob.id.hashCode(), 100)
                < game.testing.number("npc.caster.percent", 20.0);
        // Mana starts full, at the same 5 × int cap that tick refills to.
        mob.mana = Magic.bounded(5L * mob.intelligence);
    }

    /** Lets spell-casting creatures use ranged magic. Returns false when the creature does not cast this tick. */
    boolean mobAttack(Game.Player p, Game.Mob mob, long now) {
        // A creature casts only if flagged caster, holding at least 20 mana, on ticks divisible by
        // the cast interval.
        if (!mob.caster || mob.mana < 20 || game.ticks
                % Math.max(1, game.testing.integer("npc.cast.interval.seconds", 2)) != 0)
            return false;
        // The creature's religion skill fires with chance religionLevel; a player counter reduces
        // it to one cast, cancels Critical Magic and zeroes Mental Strike.
        String religion = game.combatSkills.chance(mob.religionLevel)
                ? mob.religionSkill : "";
        boolean blocked = !religion.isEmpty()
                && game.religion.counter(p.account, religion);
        // Casts are limited by mana at 20 apiece.
        int casts = Math.min(blocked ? 1
                : religion.equals("Triple Magic") ? 3
                : religion.equals("Double Magic") ? 2 : 1, mob.mana / 20);
        mob.mana -= casts * 20;
        // Each creature always casts the same element, picked by id hash mod 3.
        int element = Math.floorMod(mob.id.hashCode(), 3);
        int resist = game.stats.resistance(p.account,
                List.of("Flame", "Cold", "Lightning").get(element));
        for (int i = 0; i < casts; i++) {
            // Base damage is 10 + level × 2 by default, so level 15 gives 40, or 80 with Critical
            // Magic.
            int raw = Magic.bounded(10.0 + mob.level
                    * game.testing.number("npc.spell.damage.per.level", 2.0));
            if (religion.equals("Critical Magic") && !blocked) raw = Magic.bounded(2L * raw);
            if (religion.equals("Mental Strike")) raw = blocked ? 0 : Magic.bounded(mob.intelligence
                    * game.testing.number("religion.mental.damage.per.int", 1.0));
            // A missed roll against the player's resistance deals half damage by default, or none
            // if the player knows Negate Elements.
            if (game.random.nextDouble() >= Magic.hitChance(Familiars.cast(game, mob, System.currentTimeMillis()), resist))
                raw = game.magic.learned(p.account, "Negate Elements") > 0 ? 0 : Magic.bounded(raw
                        * game.testing.number("magic.miss.damage.factor", 0.5));
            int damage = game.magic.sphere(p, incoming(p, mob, element, raw, now), now);
            p.account.hp = Math.max(0, p.account.hp - damage);
            game.combatEvent(p, mob.label() + " casts "
                    + List.of("Fire Ball", "Ice Arrow", "Electroshock").get(element)
                    + " for " + damage + ".");
            // Casting stops once the player dies, or once the creature reaches 0 health.
            if (p.account.hp == 0) { game.die(p); break; }
            if (mob.hp == 0) break;
        }
        // True even when every cast did no damage, because mana was spent.
        return true;
    }

    /** Computes the damage a player takes from a creature's spell after all defenses. */
    int incoming(Game.Player target, Game.Mob mob, int element, int damage, long now) {
        Account a = target.account;
        if (target.invulnerable) return 0;
        // Superpower evasion is tried before any skill-based defense.
        if (game.superpowers.mobEligible(a, mob)
                && game.combatSkills.chance(game.superpowers.evasion(a))) {
            game.combatEvent(target, "Your superpower evades the spell."); return 0;
        }
        // Armor of Faith, doubled with a wand or a reflecting shield, plus Reflect Shield
        // gives a chance to block the spell entirely.
        int faith = game.magic.learned(a, "Armor of Faith");
        int reflect = game.magic.learned(a, "Reflect Shield");
        String leftSlot = a.equipment.getOrDefault("LEFT", "");
        World.Item left = game.world.items.get(leftSlot);
        // A wand is any left-hand item whose name contains "wand".
        boolean wand = left != null && left.name().toLowerCase(Locale.ROOT).contains("wand");
        boolean shield = game.combatSkills.shield(a);
        // With faith 10, reflect 5 and a shield, the full block chance is 10×2 + 5 = 25%.
        if (game.combatSkills.chance(faith * (wand || shield && reflect > 0 ? 2 : 1)
                + (shield ? reflect : 0))) return 0;
        // The active protection level, capped at 15, indexes Magic.PROTECTION as a percent
        // reduction.
        int protection = Magic.effect(a, List.of("Protection from Fire",
                "Protection from Cold", "Protection from Lightning").get(element), now);
        int result = Magic.bounded(damage * (100.0 - Magic.PROTECTION[Math.min(15, protection)]) / 100.0);
        // A reflect-shield proc, chance 10 + reflect/2, cuts damage by absorb% × (reflect + 10)%;
        // absorb 40 with reflect 10 removes 8%.
        if (shield && reflect > 0 && game.combatSkills.chance(10 + reflect / 2.0))
            result = Magic.bounded(result * (1.0 - game.world.equipment.definitions
                    .get(leftSlot).value("absorb") / 100.0 * (reflect + 10) / 100.0));
        // Each Mountain King charge blocks one whole spell and is consumed, even after the earlier
        // reductions.
        Account.Buff king = a.buffs.get("Mountain King"); if (king != null && king.until() > now && king.power() > 0) {
            a.buffs.put("Mountain King", new Account.Buff(1, king.until(), king.power() - 1)); return 0; }
        // Sanctuary halves damage, and the reflected amount is taken after that halving.
        if (Magic.effect(a, "Sanctuary", now) > 0) result /= 2;
        game.magic.reflect(target, mob, result, now);
        return QuestBenefits.absorb(a, game.superpowers.incoming(a,
                game.skillEffects.absorb(a, result, now)));
    }

    /** Rolls Colossal Endurance or Tumble resistance to a creature's special effects. */
    boolean resistSpecial(Account a, int level, long now) { return game.combatSkills.chance(
            6 * Magic.effect(a, "Colossal Endurance", now)) || game.random.nextDouble()
            < (double) game.magic.learned(a, "Tumble") / Math.max(1, game.magic.learned(a, "Tumble") + level); }

    /** Applies stronger special effects as creatures level. */
    void afterMobHit(Game.Player p, Game.Mob mob, long now) {
        // Special-effect strength grows by one every 20 creature levels, capped at 20; level 45
        // gives 3.
        if (mob.level < 0) return; int level = Math.min(20, 1 + mob.level / 20);
        if (game.combatSkills.chance(game.testing.number("npc.special.percent", 5.0))
                && !resistSpecial(p.account, level, now)) {
            // Polearm Mastery wielders ignore the effect, checked only after the chance and resist
            // rolls.
            if (game.combatSkills
                .family(p.account.equipped).equals("Polearm Mastery")) return;
            // Each creature inflicts one fixed effect, picked by id hash parity.
            String effect = Math.floorMod(mob.id.hashCode(), 2) == 0 ? "Stunned" : "Broken Shield";
            // At strength 3, Stunned lasts 3 seconds and Broken Shield 5.
            p.account.buffs.put(effect, new Account.Buff(1, now + (effect.equals("Stunned")
                    ? level / 3 + 2 : 5 + level / 4) * 1000L, 0));
            game.combatEvent(p, mob.label() + " inflicts " + effect + ".");
        }
    }


    /** Sends the caster's currently usable advanced spells and recovery times. */
    void state(Game.Player p, List<Wire.Frame> frames) {
        long now = System.currentTimeMillis(); Account a = p.account;
        List<String> racial = new ArrayList<>(List.of(RACIAL.get(a.race)));
        if (a.race.equals("Dwarf")) racial.add("Impregnability");
        for (String spell : racial) {
            frames.add(Wire.of("RACIAL_SKILL", spell, 1));
            // Impregnability reports no recovery; recovery times round up to whole seconds, so
            // 1500 ms shows 2.
            frames.add(Wire.of("SPELL", spell, 0, "friendly", spell.equals("Impregnability") ? 0L
                    : Math.max(0L, (a.racialReadyAt - now + 999) / 1000)));
        }
        // Only learned healing and control spells are sent, with their displayed cost and spell
        // recovery time.
        for (String spell : game.world.progression.skills(a, false).keySet())
            if (HEALING.contains(spell) || CONTROL.contains(spell)) frames.add(Wire.of("SPELL", spell,
                    cost(a, spell), CONTROL.contains(spell) ? "enemy" : "friendly",
                    Math.max(0L, (a.castReadyAt - now + 999) / 1000)));
    }
}
