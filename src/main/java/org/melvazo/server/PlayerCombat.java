/*
 * Runs player-versus-player combat: it decides who may fight whom, starts engagements, resolves
 * melee swings and attack spells, applies status effects and damage over time, and handles a
 * defeated player. A target is stored as the string "player:" plus the account name, and target()
 * turns it back into a player through the group-combat lookup. eligible() is the shared gate. It
 * is checked again before engaging, at the start of each tick and strike, between repeated hits
 * and inside damage(), so an exchange stops once either side dies, leaves the room or becomes
 * protected. Control runs from engage or cast, then through tick and strike into physicalDamage or
 * magicDamage, and finally into damage(), which handles death, loot rights and saving. Many tuning
 * numbers are read through g.testing, with the default value given at each call.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PlayerCombat {
    /**
     * Marks a target string as naming a player rather than some other kind of target; the rest of
     * the string is the account name.
     */
    static final String PREFIX = "player:";
    final Game g;

    PlayerCombat(Game g) { this.g = g; }

    String id(Game.Player player) { return PREFIX + player.account.name; }

    /**
     * Any id without the prefix, including an empty target, yields null, which eligible() rejects;
     * that is how tick() drops a target that no longer resolves.
     */
    Game.Player target(String id) {
        return id.startsWith(PREFIX) ? g.groupCombat.player(id.substring(PREFIX.length())) : null;
    }

    /**
     * A room counts as an arena if its kind is "ARENA" or the testing key "pvp.arena.room.<id>" is
     * set to 1; an unknown room id is never an arena.
     */
    boolean arena(int room) {
        World.Room currentRoom = g.world.rooms.get(room);
        return currentRoom != null && (currentRoom.kind().equals("ARENA") || g.testing.integer("pvp.arena.room." + room, 0) == 1);
    }

    /**
     * True only when both accounts have an active religion and the two religions differ.
     */
    boolean religious(Game.Player attacker, Game.Player defender) {
        return g.religion.active(attacker.account) && g.religion.active(defender.account)
                && !attacker.account.religion.equals(defender.account.religion);
    }

    boolean criminal(Account account) { return Magic.effect(account, "Criminal", System.currentTimeMillis()) > 0; }

    /**
     * Every call refreshes the Criminal buff, but the announcement and the Paladins Aura alerts
     * are sent only when the attacker was not already criminal. That is why the check runs before
     * the buff is written.
     */
    void crime(Game.Player attacker, String victim) {
        // The duration comes from criminal.seconds clamped to 30..600, so a setting of 10 gives 30
        // seconds and 900 gives 600.
        boolean active = criminal(attacker.account);
        attacker.account.buffs.put("Criminal", new Account.Buff(1,
                System.currentTimeMillis() + 1_000L * Math.max(30, Math.min(600, g.testing.integer("criminal.seconds", 600))), 0));
        if (!active) {
            g.combatEvent(attacker, "Criminal: " + victim + ".");
            World.Room room = g.world.rooms.get(attacker.account.room);
            for (Game.Player watcher : g.players.values())
                if (watcher.connected && QuestBenefits.power(watcher.account, "Paladins Aura") > 0)
                    g.combatEvent(watcher, "Paladins Aura: " + attacker.account.label() + " became a criminal in " + room.region() + " / " + room.name() + " (#" + room.id() + ").");
        }
    }

    /**
     * Because && binds tighter than ||, the matching religion-level test applies only to the
     * religious case: arena, criminal defender or war are each enough alone, while a religious
     * conflict needs both religionLevels to be zero or both non-zero.
     */
    boolean hostile(Game.Player attacker, Game.Player defender) {
        return arena(attacker.account.room) || criminal(defender.account)
                || g.diplomacy.atWar(attacker.account, defender.account)
                || religious(attacker, defender)
                && (attacker.account.religionLevel == 0) == (defender.account.religionLevel == 0);
    }

    /**
     * An attack that is not lawful may make the attacker a criminal in engage(); License to Kill
     * and rooms whose laws report chaos make any attack lawful.
     */
    boolean lawful(Game.Player attacker, Game.Player defender) {
        return TitanLottery.active(attacker.account, "License to Kill")
                || g.world.laws.chaos(g.world.rooms.get(attacker.account.room)) || hostile(attacker, defender);
    }

    /**
     * A player flagged invisible is never visible here; a stealth-hidden player is seen by itself
     * or by an observer with Detect Stealth or Detect Invisibility active.
     */
    boolean visible(Game.Player observer, Game.Player other) {
        return other != null && !other.invisible && (observer == other || !other.stealthHidden
                || Magic.effect(observer.account, "Detect Stealth", System.currentTimeMillis()) > 0
                || Magic.effect(observer.account, "Detect Invisibility", System.currentTimeMillis()) > 0);
    }

    /**
     * Decides whether observer should fight other without a command: they must be able to fight
     * and see each other, and either be hostile or one must already target the other.
     */
    boolean automatic(Game.Player observer, Game.Player other) {
        return eligible(observer, other) && visible(observer, other) && (hostile(observer, other)
                || other.target.equals(id(observer)) || observer.target.equals(id(other)));
    }

    /**
     * Each refusal returns false at once, so later checks such as weekly membership, siege flags
     * and tournament rules run only for two living players in the same unsafe room who are not
     * grouped together.
     */
    boolean eligible(Game.Player attacker, Game.Player defender) {
        if (attacker == null || defender == null || attacker == defender || attacker.account.hp <= 0
                || defender.account.hp <= 0 || attacker.account.room != defender.account.room
                || World.combatSafe(g.world.rooms.get(attacker.account.room)) || g.groupCombat.together(attacker, defender.account.name)) return false;
        if (g.weekly != null && (g.weekly.member(attacker.account) || g.weekly.member(defender.account))) return false;
        if (!g.sieges.flagCombat(attacker.account, defender.account)) return false;
        if (!g.tournaments.allows(attacker, defender)) return false;
        // Levels below 1 count as 1 for the doubling range. A level 10 and a level 21 player are
        // out of range (21 > 20) unless either is criminal or they are at war.
        long attackerLevel = Math.max(1, attacker.account.level);
        long defenderLevel = Math.max(1, defender.account.level);
        if (!(attackerLevel <= defenderLevel * 2 && defenderLevel <= attackerLevel * 2)
                && !criminal(attacker.account) && !criminal(defender.account)
                && !g.diplomacy.atWar(attacker.account, defender.account)) return false;
        // A war skips the tournament level ranges, which are checked with the raw, unclamped
        // levels.
        if (!g.diplomacy.atWar(attacker.account, defender.account)
                && !g.tournamentRanges.permits(attacker.account.room, attacker.account.level, defender.account.level)) return false;
        // In an arena outside free-for-all mode, a fighter already locked on someone else cannot
        // be attacked or attack a third party; an empty target on both sides passes.
        if (arena(attacker.account.room) && !g.tournaments.freeForAll(attacker.account)
                && (!attacker.target.isEmpty() && !attacker.target.equals(id(defender))
                || !defender.target.isEmpty() && !defender.target.equals(id(attacker))))
            return false;
        return true;
    }

    Game.Player validate(Game.Player attacker, String choice) {
        Game.Player defender = target(choice);
        // A disconnected player can still be chosen only if the attacker is already targeting
        // them.
        Game.require(defender != null && (defender.connected || attacker.target.equals(id(defender)))
                && visible(attacker, defender), "Select a visible player here.");
        Game.require(eligible(attacker, defender),
                "Player combat requires opposing active religions within the level range, or an arena.");
        return defender;
    }

    void engage(Game.Player attacker, Game.Player defender, boolean magical) {
        Game.require(eligible(attacker, defender), "Player combat is not allowed against that character here.");
        // No crime is recorded for a lawful attack, for an attack on a member of the same active
        // religion while the attacker's conflict rank is at least 0, or when the defender already
        // targets the attacker (retaliation).
        if (!lawful(attacker, defender) && (!g.religion.active(attacker.account) || !g.religion.active(defender.account)
                || !attacker.account.religion.equals(defender.account.religion)
                || g.religiousConflict.ranks.rank(attacker.account) < 0) && !defender.target.equals(id(attacker)))
            crime(attacker, "attacking " + defender.account.label());
        // With Hopeless Love on the defender, every living, non-unique, idle mob in the defender's
        // room turns on the attacker by name.
        if (TitanLottery.active(defender.account, "Hopeless Love")) {
            for (Game.Mob mob : g.mobs.values())
                if (mob.room == defender.account.room && mob.hp > 0 && !mob.unique && mob.target.isEmpty()) {
                    mob.target = attacker.account.name;
                    g.combatEvent(attacker, mob.label() + " defends " + defender.account.label() + ".");
                }
        }
        // Computed before either target is overwritten: true only when neither side was fighting,
        // and strike() uses it for the higher backstab chance.
        attacker.openingStrike = attacker.target.isEmpty() && defender.target.isEmpty();
        attacker.target = id(defender);
        attacker.magicCombat = magical;
        attacker.resting = false;
        attacker.route.clear();
        // An idle defender is pulled into melee against the attacker, but a defender already
        // fighting someone else keeps that target.
        if (defender.target.isEmpty()) {
            defender.target = id(attacker);
            defender.magicCombat = false;
            defender.resting = false;
            defender.route.clear();
        }
        g.combatEvent(attacker, "You engage " + defender.account.name + ".");
        g.combatEvent(defender, attacker.account.name + " engages you.");
    }

    /**
     * No interception happens in arenas. Otherwise the first connected, unstunned, grouped
     * protector that the attacker may fight and that passes the protect chance (default 100%)
     * takes the hit instead.
     */
    Game.Player intercept(Game.Player attacker, Game.Player intended) {
        if (arena(attacker.account.room)) return intended;
        for (Game.Player other : g.players.values())
            if (other != intended && other.connected && other.protecting.equals(intended.account.name)
                    && g.groupCombat.together(other, intended.account.name) && eligible(attacker, other)
                    && Magic.effect(other.account, "Stunned", System.currentTimeMillis()) == 0
                    && g.combatSkills.chance(g.testing.number("group.protect.chance.percent", 100.0))) {
                g.combatEvent(other, "You intercept an attack for " + intended.account.name + ".");
                return other;
            }
        return intended;
    }

    boolean chance(double percent) { return g.combatSkills.chance(percent); }
    int learned(Account account, String spell) { return g.magic.learned(account, spell); }

    /**
     * Runs one melee round for an attacker; an ineligible or unresolvable target ends the
     * attacker's combat. Being stunned, having Impregnability, fighting with magic or having the
     * noMelee premium flag skips the swing without ending combat.
     */
    void tick(Game.Player attacker, long now) {
        Game.Player defender = target(attacker.target);
        if (!eligible(attacker, defender)) { g.clearCombat(attacker); return; }
        if (Magic.effect(attacker.account, "Stunned", now) > 0 || Magic.effect(attacker.account, "Impregnability", now) > 0
                || attacker.magicCombat || Boolean.parseBoolean(attacker.account.premium.getOrDefault("noMelee", "false"))) return;
        // A knocked-down attacker gets up with sweeping.get.up.percent chance (default 25) and
        // then swings in the same tick; on failure the tick is lost.
        if (Magic.effect(attacker.account, "Knocked Down", now) > 0) {
            if (!chance(g.testing.number("sweeping.get.up.percent", 25.0))) return;
            attacker.account.buffs.remove("Knocked Down");
        }
        // Frozen costs the swing half the time.
        if (Magic.effect(attacker.account, "Frozen", now) > 0 && chance(50)) return;
        // The swing may land on a protector chosen by intercept() instead of the target.
        strike(attacker, intercept(attacker, defender), now, false);
    }

    void strike(Game.Player attacker, Game.Player defender, long now, boolean riposte) {
        if (!eligible(attacker, defender)) return;
        Account a = attacker.account, d = defender.account;
        // The parry chance in percent equals the defender's Defensive Stance level, doubled with a
        // shield, so level 20 with a shield parries 40% of swings. A parry returns before
        // openingStrike is cleared, so the opening bonus survives it.
        if (chance(learned(d, "Defensive Stance") * (g.combatSkills.shield(d) ? 2 : 1))) {
            g.combatEvent(defender, "Defensive Stance parries " + a.name + ".");
            // The riposte flag stops a riposte from triggering another riposte and skips the
            // post-hit extras further down.
            if (!riposte && learned(d, "Riposte") > 0) strike(defender, attacker, now, true);
            return;
        }
        int armor = g.stats.armor(d);
        // Web halves the defender's armor by integer division.
        if (Magic.effect(d, "Web", now) > 0) armor /= 2;
        // A staff wielder who knows Dragonhead Staff aims with the casting chance instead of the
        // hit stat.
        int weaponAccuracy = g.magic.staff(a) && learned(a, "Dragonhead Staff") > 0
                ? g.magic.castingChance(a) : g.stats.hit(a);
        // The hit chance is accuracy / (accuracy + armor) percent; with accuracy 60 and armor 40
        // that is 60%, and zero armor always hits before superpowers.landed has its say. The long
        // cast keeps the sum from overflowing.
        boolean hit = g.superpowers.landed(a, d,
                armor == 0 || chance(100.0 * weaponAccuracy / Math.max(1L, (long) weaponAccuracy + armor)));
        // Focus is spent on every strike, and it applies to the weapon roll 95% of the time.
        boolean focused = a.focused && chance(95);
        a.focused = false;
        int damage = g.magic.staffDamage(a, g.combatSkills.weaponRoll(a, a.equipped, focused));
        String leftEquipment = a.equipment.getOrDefault("LEFT", "");
        // Dual wielding adds a left-hand weapon roll scaled by the dual factor.
        if (g.stats.dualFactor(a) > 0)
            damage = Magic.bounded(damage + g.combatSkills.weaponRoll(a, leftEquipment, focused) * g.stats.dualFactor(a));
        int backstabDamage = 0;
        // The backstab chance is min(95, 42 + dexterity/2) on an opening strike (dexterity 60
        // gives 72%) and 3% otherwise. A success adds weapon damage times (Backstab level + 1).
        if (!riposte && a.backstab && g.combatSkills.dagger(a) && learned(a, "Backstab") > 0
                && chance(attacker.openingStrike ? Math.min(95, 42 + g.stats.stat(a, "dexterity") / 2.0) : 3))
            backstabDamage = Magic.bounded(damage * (learned(a, "Backstab") + 1L));
        attacker.openingStrike = false;
        // Base damage, weapon damage and backstab are summed in long before bounding, then
        // adjusted for race. Frenzy then adds 10% per effect point, so Frenzy 3 gives ×1.3.
        damage = g.stats.racialDamage(a, Magic.bounded((long) g.stats.damage(a) + damage + backstabDamage));
        damage = Magic.bounded(damage * (1 + Magic.effect(a, "Frenzy", now) / 10.0));
        // Rampage doubles damage against a disemboweled defender and otherwise multiplies by
        // racial.rampage.damage.multiplier (default 1.25).
        if (Magic.effect(a, "Rampage", now) > 0)
            damage = Magic.bounded(damage * (Magic.effect(d, "Disembowel", now) > 0 ? 2.0
                    : g.testing.number("racial.rampage.damage.multiplier", 1.25)));
        if (Magic.effect(a, "Disarmed", now) > 0) damage = Magic.bounded(damage * g.testing.number("disarm.damage.factor", 0.5));
        // A miss keeps damage only for sword users who know Seeking Blade, at (25 + 2.5 × level)%,
        // so level 10 keeps 50%.
        if (!hit) {
            damage = g.combatSkills.sword(a) ? Magic.bounded(damage * (25 + 2.5 * learned(a, "Seeking Blade")) / 100) : 0;
            if (learned(a, "Seeking Blade") == 0) damage = 0;
            g.combatEvent(attacker, "Your strike misses " + d.name + ".");
        }
        // A knocked-down defender takes the equipped weapon's damageMax on top, and this is added
        // after the miss handling, so even a miss deals it.
        if (Magic.effect(d, "Knocked Down", now) > 0) {
            Equipment.Definition weapon = g.world.equipment.definitions.get(a.equipped);
            if (weapon != null) damage = Magic.bounded((long) damage + weapon.value("damageMax"));
        }
        if (Magic.effect(d, "Pain Shock", now) > 0)
            damage = Magic.bounded(damage * g.testing.number("pain.shock.damage.factor", 1.1));
        Map<String, Integer> skills = g.religion.skills(a);
        // Triple hit is tried before Double hit, and each can be countered by the defender; a
        // critical doubles every one of the hits.
        int hits = chance(skills.getOrDefault("Triple hit", 0)) && !g.religion.counter(d, "Triple hit") ? 3
                : chance(skills.getOrDefault("Double hit", 0)) && !g.religion.counter(d, "Double hit") ? 2 : 1;
        boolean critical = chance(skills.getOrDefault("Critical hit", 0)) && !g.religion.counter(d, "Critical hit");
        // Eligibility is checked before each hit, so the series stops once the defender dies; each
        // hit is mitigated separately with its own random roll.
        for (int i = 0; i < hits && eligible(attacker, defender); i++) {
            int reaction = g.world.equipment.mitigate(d,
                    g.superpowers.outgoing(a, Magic.bounded(damage * (critical ? 2L : 1L))), g.random);
            // Weapon and armor hooks run only for hits that landed, not for Seeking Blade or
            // knockdown damage on a miss.
            if (hit) {
                ItemInstances.weaponHit(g, attacker);
                ItemInstances.armorHit(g, defender);
            }
            physicalDamage(attacker, defender, reaction, now);
        }
        // Sudden hit passes the pre-critical damage straight to physicalDamage, skipping mitigate
        // and outgoing.
        if (eligible(attacker, defender) && chance(skills.getOrDefault("Sudden hit", 0))
                && !g.religion.counter(d, "Sudden hit")) physicalDamage(attacker, defender, damage, now);
        // Mental Strike and the specials follow only a landed, non-riposte strike whose fight is
        // still on.
        if (!eligible(attacker, defender) || !hit || riposte) return;
        int mental = g.religion.mental(a);
        // The mental damage element is picked at random from 0..2.
        if (mental > 0 && !g.religion.counter(d, "Mental Strike"))
            magicDamage(attacker, defender, g.random.nextInt(3), mental, now, false);
        if (!eligible(attacker, defender)) return;
        specials(attacker, defender, now);
    }

    void specials(Game.Player attacker, Game.Player defender, long now) {
        Account a = attacker.account, d = defender.account;
        // A polearm-wielding defender halves the chance of every special below except Disarm.
        boolean defenseSpace = g.combatSkills.family(d.equipped).equals("Polearm Mastery");
        int open = learned(a, "Open Wounds");
        // Open Wounds needs a sword or dagger and fires with 15 + level/2 percent chance, lasting
        // level + 2 seconds.
        if ((g.combatSkills.sword(a) || g.combatSkills.dagger(a)) && open > 0 && chance(15 + open / 2.0))
            status(defender, "Open Wounds", open, open + 2, attacker, now);
        int eviscerate = learned(a, "Disembowel");
        // Disembowel needs an axe, fires 15% of the time unless resisted and lasts 20 seconds.
        // Current hp is then capped at g.maxHp(d), which is read after the status is in place.
        if (g.combatSkills.axe(a) && eviscerate > 0 && chance(15) && !g.advanced.resistSpecial(d, eviscerate, now)) {
            status(defender, "Disembowel", eviscerate, 20, attacker, now);
            d.hp = Math.min(d.hp, g.maxHp(d));
        }
        // Disarm needs any equipped weapon, Sweeping Swing a polearm, and Stun and Break Shield a
        // maul.
        for (String tactic : List.of("Stun", "Break Shield", "Disarm", "Sweeping Swing")) {
            int score = learned(a, tactic);
            if (score == 0 || (tactic.equals("Disarm") ? a.equipped.isEmpty()
                    : tactic.equals("Sweeping Swing") ? !g.combatSkills.family(a.equipped).equals("Polearm Mastery") : !g.combatSkills.maul(a)))
                continue;
            // The chances are score/3 + 1 for Stun (score 30 gives 11%, 5.5% against a polearm),
            // sweeping.chance.percent (default 15) for Sweeping Swing, and 15 + score/2 for the
            // rest.
            if (!chance(((tactic.equals("Stun") ? score / 3.0 + 1
                    : tactic.equals("Sweeping Swing") ? g.testing.number("sweeping.chance.percent", 15.0)
                    : 15 + score / 2.0)) / (defenseSpace && !tactic.equals("Disarm") ? 2 : 1))
                    || g.advanced.resistSpecial(d, score, now)) continue;
            String status = tactic.equals("Stun") ? "Stunned" : tactic.equals("Break Shield") ? "Broken Shield"
                    : tactic.equals("Disarm") ? "Disarmed" : "Knocked Down";
            // Durations in seconds: Stun 2 + score/3, Break Shield 5 + score/4, Disarm from
            // disarm.seconds (default 20), Sweeping Swing 10.
            int duration = tactic.equals("Stun") ? 2 + score / 3 : tactic.equals("Break Shield") ? 5 + score / 4
                    : tactic.equals("Disarm") ? g.testing.integer("disarm.seconds", 20) : 10;
            status(defender, status, score, duration, attacker, now);
        }
        // Bloody Carnage fires 20% of the time, draining 5% of mana and dealing 5% of current hp,
        // each capped at 3000; at 80000 hp the hit is 3000. Pain Shock follows only if the fight
        // is still on.
        if (learned(a, "Bloody Carnage") > 0 && chance(20)) {
            d.mana = Math.max(0, d.mana - Math.min(3_000, Magic.bounded(d.mana * .05)));
            damage(attacker, defender, Math.min(3_000, Magic.bounded(d.hp * .05)), "Bloody Carnage");
            if (eligible(attacker, defender))
                status(defender, "Pain Shock", 1, g.testing.integer("pain.shock.seconds", 5), attacker, now);
        }
    }

    /**
     * Overwrites any earlier buff of the same name with a zero power. The recorded owner is what
     * effects() uses later to credit damage over time.
     */
    void status(Game.Player victim, String effect, int level, int seconds, Game.Player source, long now) {
        victim.account.buffs.put(effect, new Account.Buff(level, now + seconds * 1_000L, 0));
        victim.effectOwners.put(effect, source.account.name);
        g.combatEvent(victim, effect + " applied by " + source.account.name + ".");
    }

    /**
     * Consumes one charge (the buff's power) of an unexpired effect and reports whether a charge
     * was there; a spent or expired layer returns false and is left as is.
     */
    boolean layer(Account account, String effect, long now) {
        Account.Buff buff = account.buffs.get(effect);
        if (buff == null || buff.until() <= now || buff.power() <= 0) return false;
        account.buffs.put(effect, new Account.Buff(buff.level(), buff.until(), buff.power() - 1));
        return true;
    }

    /**
     * A suppressed attacker skips every defense below. Otherwise Mountain King absorbs the whole
     * hit for one charge, and reflection is taken from the unmitigated amount, so it still fires
     * when Iron Skin zeroes the hit.
     */
    void physicalDamage(Game.Player attacker, Game.Player defender, int amount, long now) {
        if (defender.invulnerable) return;
        if (g.superpowers.suppress(attacker.account)) {
            damage(attacker, defender, amount, "Physical hit");
            return;
        }
        if (layer(defender.account, "Mountain King", now)) return;
        int shield = Magic.effect(defender.account, "Mirror Shield", now);
        // The Mirror Shield level indexes MIRROR capped at 10, plus any equipment reflection
        // bonus, and Genetics.rating turns that into a percent of the hit.
        int reflection = Magic.bounded(amount * Genetics.rating(defender.account, "Reflection",
                Magic.MIRROR[Math.min(10, shield)] + g.world.equipment.bonus(defender.account, "reflection"), now) / 100.0);
        if (layer(defender.account, "Iron Skin", now)) amount = 0;
        // Sanctuary halves the hit before absorption and superpowers adjust it.
        if (Magic.effect(defender.account, "Sanctuary", now) > 0) amount /= 2;
        amount = g.superpowers.incoming(defender.account, g.skillEffects.absorb(defender.account, amount, now));
        damage(attacker, defender, amount, "Physical hit");
        // The reflected damage goes back to the attacker only if the pair can still fight.
        if (reflection > 0 && eligible(attacker, defender)) damage(defender, attacker, reflection, "Mirror Shield");
    }

    /**
     * Unlike strike(), which applies outgoing before calling physicalDamage, this method applies
     * outgoing itself after the defender's sphere has cut the amount; a sphere result of zero or
     * less ends it.
     */
    void magicDamage(Game.Player attacker, Game.Player defender, int element, int amount, long now, boolean pathos) {
        Account a = attacker.account, d = defender.account;
        if (defender.invulnerable) return;
        amount = g.magic.sphere(defender, amount, now);
        if (amount <= 0) return;
        amount = g.superpowers.outgoing(a, amount);
        if (g.superpowers.suppress(a)) { damage(attacker, defender, amount, "Magic hit"); return; }
        boolean shield = g.combatSkills.shield(d);
        World.Item leftHand = g.world.items.get(d.equipment.getOrDefault("LEFT", ""));
        boolean wand = leftHand != null && leftHand.name().toLowerCase(Locale.ROOT).contains("wand");
        int faith = learned(d, "Armor of Faith"), deflect = learned(d, "Reflect Shield");
        // The block chance is Armor of Faith doubled when a wand or a shield with Reflect Shield
        // is held, plus Reflect Shield with a shield: faith 10 with a shield and deflect 6 gives
        // 26%. A forced Pathos hit skips the block.
        if (!pathos && chance(faith * (!wand && (!shield || deflect <= 0) ? 1 : 2) + (shield ? deflect : 0))) return;
        // Element 0, 1 and 2 select fire, cold and lightning protection; the protection level
        // indexes PROTECTION capped at 15.
        int protection = Magic.effect(d, List.of("Protection from Fire", "Protection from Cold", "Protection from Lightning").get(element), now);
        amount = Magic.bounded(amount * (100 - Magic.PROTECTION[Math.min(15, protection)]) / 100.0);
        // A deflect cuts the damage by the shield's absorb percent times (deflect + 10) percent:
        // absorb 40 with deflect 10 removes 8%.
        if (shield && deflect > 0 && chance(10 + deflect / 2.0)) {
            Equipment.Definition entry = g.world.equipment.definitions.get(d.equipment.get("LEFT"));
            if (entry != null) amount = Magic.bounded(amount * (1 - entry.value("absorb") / 100.0 * (deflect + 10) / 100.0));
        }
        // For magic, Mountain King is checked after resistances, and reflection is taken from the
        // amount after Sanctuary.
        if (layer(d, "Mountain King", now)) return;
        if (Magic.effect(d, "Sanctuary", now) > 0) amount /= 2;
        int shieldCharges = Magic.effect(d, "Mirror Shield", now);
        int reflection = Magic.bounded(amount * Genetics.rating(d, "Reflection",
                Magic.MIRROR[Math.min(10, shieldCharges)] + g.world.equipment.bonus(d, "reflection"), now) / 100.0);
        amount = g.superpowers.incoming(d, g.skillEffects.absorb(d, amount, now));
        damage(attacker, defender, amount, "Magic hit");
        if (reflection > 0 && eligible(attacker, defender)) damage(defender, attacker, reflection, "Mirror Shield");
    }

    /**
     * All requirements are checked before engage(), so a refused cast neither spends mana nor
     * starts a fight. Control spells with no attack entry cost a flat 60 mana.
     */
    void cast(Game.Player attacker, String spell, String choice, long now) {
        Game.Player defender = validate(attacker, choice);
        Account a = attacker.account;
        g.magic.normalize(a, now);
        Magic.Spell magic = Magic.ATTACKS.get(spell);
        int level = learned(a, spell);
        Game.require(level > 0, "Learn " + spell + " first.");
        Game.require(magic != null || AdvancedMagic.CONTROL.contains(spell) || spell.equals("Dispel Magic"),
                "Choose an offensive spell.");
        Game.require(Magic.effect(a, "Impregnability", now) == 0, "Disable Impregnability before attacking.");
        g.magic.checkTiming(a, magic != null, now);
        int cost = magic == null && AdvancedMagic.CONTROL.contains(spell) ? 60 : g.magic.cost(a, spell, now);
        Game.require(a.mana >= cost, "Not enough mana.");
        engage(attacker, defender, true);
        // Dispel Magic and control spells spend and set timing once, then end the method without a
        // damage roll.
        if (magic == null) {
            g.magic.spend(a, cost, now);
            ItemInstances.spellCast(g, attacker);
            g.magic.timing(a, false, null, now);
            Account d = defender.account;
            if (spell.equals("Dispel Magic")) {
                // Iterates over a copy because entries are removed or replaced. An unprotected
                // dispellable buff is hit with level/(level + buff level) chance, 20 against 10
                // being 66.7%, and loses ten minutes, being removed if that expires it.
                for (var entry : new ArrayList<>(d.buffs.entrySet())) {
                    if (TitanLottery.protectedBuff(d, entry.getKey(), now) || !Magic.BUFFS.contains(entry.getKey())
                            || !chance(100.0 * level / (level + entry.getValue().level()))) continue;
                    long until = entry.getValue().until() - 600_000;
                    if (until <= now) d.buffs.remove(entry.getKey());
                    else d.buffs.put(entry.getKey(), new Account.Buff(entry.getValue().level(), until, entry.getValue().power()));
                }
                return;
            }
            // Web succeeds with 3L / (3L + total resistance/2): level 10 against 60 total
            // resistance gives 50%. Other control spells compare intelligence plus 10 × level.
            double power = spell.equals("Web") ? 3.0 * level
                    / (3.0 * level + ((long) g.stats.resistance(d, "Flame") + g.stats.resistance(d, "Cold")
                    + g.stats.resistance(d, "Lightning")) / 2.0)
                    : (g.stats.stat(a, "intelligence") + 10.0 * level)
                    / (g.stats.stat(d, "intelligence") + g.stats.stat(a, "intelligence") + 10.0 * level);
            if (chance(100.0 * power)) {
                // Every control spell uses web.seconds (default 30) for its duration and caps its
                // level at 15; Distracted Gaze ends combat for both sides.
                status(defender, spell, Math.min(15, level), g.testing.integer("web.seconds", 30), attacker, now);
                if (spell.equals("Distracted Gaze")) { g.clearCombat(attacker); g.clearCombat(defender); }
            }
            return;
        }

        List<Game.Player> targets = new ArrayList<>(List.of(defender));
        // A tier 2 spell also hits each eligible member of the defender's group, and at most 10
        // targets are kept, the defender first.
        if (magic.tier() == 2)
            for (Game.Player other : g.players.values())
                if (other != defender && eligible(attacker, other) && g.groupCombat.together(defender, other.account.name))
                    targets.add(other);
        targets = targets.stream().limit(10).toList();
        int counter = g.religion.spellCount(a);
        // A countered multi-cast drops to one cast, and casts stop at what mana pays for: 3 casts
        // at cost 100 with 250 mana gives 2.
        if (counter > 1 && g.religion.counter(defender.account, counter == 3 ? "Triple Magic" : "Double Magic")) counter = 1;
        int castsAvailable = Math.min(counter, a.mana / cost);
        g.magic.timing(a, true, magic, now);
        // The loop ends early if the primary defender stops being eligible; other targets are
        // checked one by one.
        for (int cast = 0; cast < castsAvailable && eligible(attacker, defender); cast++) {
            g.magic.spend(a, cost, now);
            ItemInstances.spellCast(g, attacker);
            for (int index = 0; index < targets.size(); index++) {
                Game.Player watched = targets.get(index);
                if (!eligible(attacker, watched)) continue;
                // Only the primary target can be intercepted by a protector.
                Game.Player victim = index == 0 ? intercept(attacker, watched) : watched;
                int resistance = g.stats.resistance(victim.account,
                        List.of("Flame", "Cold", "Lightning").get(magic.element()));
                boolean hit = g.superpowers.landed(a, victim.account,
                        chance(100.0 * Magic.hitChance(g.magic.castingChance(a), resistance)));
                // Pathos forces the primary target's hit through: missDamage ignores Negate
                // Elements and magicDamage skips the block.
                boolean forcedHit = index == 0 && Magic.effect(a, "Pathos", now) > 0;
                int power = g.magic.damage(a, magic, Math.min(level, magic.cap()), now);
                // Tier 2 damage falls off with target index: 5% per step down to 75% for a Drow
                // with Astral Surge, 10% down to 50% for other Drow, and 10% down to 10% for other
                // races. At index 3 that is 85%, 70% and 70%.
                if (magic.tier() == 2)
                    power = Magic.bounded(power * (a.race.equals("Drow")
                            ? Magic.effect(a, "Astral Surge", now) > 0 ? Math.max(.75, 1 - index * .05)
                    : Math.max(.5, 1 - index * .1) : Math.max(.1, 1 - index * .1)));
                // A shocked victim takes up to 50% extra, rolled each time.
                if (Magic.effect(victim.account, "Shock", now) > 0) power = Magic.bounded(power * (1 + g.random.nextDouble() * .5));
                if (!hit) power = missDamage(a, victim.account, power, forcedHit);
                if (chance(g.religion.skills(a).getOrDefault("Critical Magic", 0)) && !g.religion.counter(victim.account, "Critical Magic"))
                    power = Magic.bounded(2L * power);
                magicDamage(attacker, victim, magic.element(), power, now, forcedHit);
                if (eligible(attacker, victim)) elite(attacker, victim, magic, hit, now);
            }
        }
    }

    /**
     * Negate Elements cancels miss damage unless the hit is forced or the attacker knows Elemental
     * Harmony and wins a 50% roll; otherwise the miss keeps magic.miss.damage.factor (default
     * half).
     */
    int missDamage(Account attacker, Account defender, int amount, boolean forcedHit) {
        if (!forcedHit && learned(defender, "Negate Elements") > 0
                && (learned(attacker, "Elemental Harmony") == 0 || !chance(50))) return 0;
        return Magic.bounded(amount * g.testing.number("magic.miss.damage.factor", 0.5));
    }

    /**
     * Tracks elemental combos per attacker on the defender, storing the stage as level, the window
     * end as until and the element as power. A miss, a tier 0 spell or a tier 2 spell from a
     * non-Drow resets it.
     */
    void elite(Game.Player attacker, Game.Player defender, Magic.Spell spell, boolean hit, long now) {
        String key = attacker.account.name;
        Account.Buff combo = defender.combos.get(key);
        if (!hit || spell.tier() == 0 || spell.tier() == 2 && !attacker.account.race.equals("Drow")) {
            defender.combos.remove(key);
            return;
        }
        // The same element within the window moves up one stage; another element or an expired
        // window starts over at stage 1 with a new window (default 6 seconds), which later stages
        // do not extend.
        int stage = combo == null || combo.until() <= now || combo.power() != spell.element() ? 1 : combo.level() + 1;
        long until = stage == 1 ? now + 1_000L * g.testing.integer("elite.trigger.window.seconds", 6) : combo.until();
        defender.combos.put(key, new Account.Buff(stage, until, spell.element()));
        // The effect triggers at stage 3, or stage 2 with Astral Surge, and the combo is then
        // cleared.
        if (stage < (Magic.effect(attacker.account, "Astral Surge", now) > 0 ? 2 : 3)) return;
        defender.combos.remove(key);
        String status = List.of("Burning", "Frozen", "Shock").get(spell.element());
        status(defender, status, 1, 12, attacker, now);
        if (status.equals("Burning")) {
            // The Burning tick is the nominal spell damage times a random factor from 1 up to the
            // Elemental Mastery level (exactly 1 without it), plus magic damage; it is stored as
            // the buff's power for effects().
            int tick = Magic.bounded(Magic.nominal(spell,
                    Math.min(spell.cap(), learned(attacker.account, spell.name())))
                    * (1 + g.random.nextDouble() * (Math.max(1, learned(attacker.account, "Elemental Mastery")) - 1))
                    + g.magic.magicDamage(attacker.account, now));
            defender.account.buffs.put(status, new Account.Buff(1, now + 12_000, tick));
        }
        // Shock strips every dispellable buff that is not protected.
        if (status.equals("Shock")) defender.account.buffs.keySet().removeIf(name ->
                Magic.BUFFS.contains(name) && !TitanLottery.protectedBuff(defender.account, name, now));
    }

    /**
     * Meant to run per player: drops expired combos, then applies Open Wounds and Burning damage
     * only on even game ticks.
     */
    void effects(Game.Player player, long now) {
        player.combos.entrySet().removeIf(item -> item.getValue().until() <= now);
        for (String effect : List.of("Open Wounds", "Burning")) {
            if (Magic.effect(player.account, effect, now) <= 0 || g.ticks % 2 != 0) continue;
            String ownerName = player.effectOwners.getOrDefault(effect, "");
            Game.Player attacker = g.groupCombat.player(ownerName);
            if (attacker == null && !ownerName.isEmpty()) try {
                Account stored = g.store.load(ownerName);
                if (stored != null) { attacker = new Game.Player(stored, null); attacker.connected = false; }
            } catch (IOException error) { g.failCombatSave(error); return; }
            // Damage is skipped with no known owner, with self-inflicted effects, or in a
            // combat-safe room.
            if (attacker == null || attacker == player || World.combatSafe(g.world.rooms.get(player.account.room))) continue;
            Account.Buff buff = player.account.buffs.get(effect);
            // Open Wounds: percent of current hp per tick, indexed by effect level
            int amount = effect.equals("Burning")
                    ? Math.max(Magic.bounded(g.maxHp(player.account) * .03), buff.power() / 6)
                    : Magic.bounded(player.account.hp * (new double[]{0, 2.8, 4, 4.9, 5.7, 6.3, 6.9, 7.5, 8, 8.5,
                    8.9, 9.4, 9.8, 10.2, 10.6, 11, 11.3, 11.7, 12, 12.3, 12.6}[Math.min(20, buff.level())]
                    * (.5 + g.random.nextDouble() * .5) / 100));
            // The stored flag skips the eligibility check, so damage over time keeps working when
            // the owner is offline or elsewhere.
            damage(attacker, player, amount, effect, true);
        }
    }

    void damage(Game.Player attacker, Game.Player defender, int amount, String source) {
        damage(attacker, defender, amount, source, false);
    }

    /**
     * The stored flag skips the eligibility check; a dead or invulnerable defender, or an amount
     * of zero or less, ends the call at once. Any damage ends Distracted Gaze, and hp is floored
     * at 0.
     */
    void damage(Game.Player attacker, Game.Player defender, int amount, String source, boolean stored) {
        if (!stored && !eligible(attacker, defender) || defender.account.hp <= 0 || defender.invulnerable || amount <= 0) return;
        defender.account.buffs.remove("Distracted Gaze");
        defender.account.hp = Math.max(0, defender.account.hp - amount);
        g.combatEvent(attacker, source + " hits " + defender.account.name + " for " + amount + ".");
        g.combatEvent(defender, attacker.account.name + ": " + source + " deals " + amount + ".");
        if (defender.account.hp > 0) return;
        // On reaching 0 hp, a revive, a familiar rescue or a tournament defeat each end the call
        // before death is handled.
        if (g.combatSkills.revive(defender)) return;
        if (Familiars.rescue(g, defender, true, System.currentTimeMillis())) return;
        try {
            if (g.tournaments.defeated(attacker, defender, System.currentTimeMillis())) return;
        } catch(IOException error) { g.failCombatSave(error); return; }
        // The same religious-conflict rule as in hostile(), with the war check, decides which
        // rewards are given and what is passed to g.death.
        boolean conflict = religious(attacker, defender)
                && (attacker.account.religionLevel == 0) == (defender.account.religionLevel == 0);
        boolean war = g.diplomacy.atWar(attacker.account, defender.account);
        List<Game.Player> recipients = new ArrayList<>(List.of(attacker, defender));
        if (conflict) recipients.addAll(g.religiousConflict.award(attacker, defender));
        g.superpowers.infect(attacker, defender.account, System.currentTimeMillis());
        if (war) g.diplomacy.victory(attacker.account, defender.account);
        g.death(defender, conflict || war);
        // Takes the newest corpse, so g.death must run first; the killer and the killer's group
        // may loot it.
        Account.Corpse corpse = defender.account.corpses.get(defender.account.corpses.size() - 1);
        corpse.lootAllowed.add(attacker.account.name);
        corpse.lootAllowed.addAll(g.social.groups.getOrDefault(attacker.account.name, Set.of()));
        // Everyone who was fighting the dead player is handed to focusRemaining.
        for (Game.Player other : g.players.values())
            if (other.target.equals(id(defender))) g.focusRemaining(other, id(defender));
        try {
            // War and conflict state are saved only when relevant, with each involved account
            // saved once; siege credit follows the save, and an IO failure is reported instead of
            // being thrown.
            g.store.saveBattle(war ? g.diplomacy.state : null, conflict ? g.religiousConflict.state : null,
                    recipients.stream().map(item -> item.account).distinct().toArray(Account[]::new));
            g.sieges.kill(attacker.account, defender.account, System.currentTimeMillis());
        } catch (IOException error) { g.failCombatSave(error); }
    }
}
