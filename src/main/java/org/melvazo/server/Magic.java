/*
 * Runs the spell system for player accounts: it derives mana, magic damage and casting chance,
 * prices and casts attack and buff spells, keeps buff timers in order, absorbs and reflects
 * incoming damage, regenerates mana and health, and reports it all to the client as wire frames.
 * Casting enters through cast, which picks a path by spell name; single-target attacks, tier-2
 * area attacks (area) and friendly buffs each check timing, charge mana through spend and start a
 * casting round through timing. The shared state lives on the Account: buffs, premium keys, mana,
 * hp and the castReadyAt/battleReadyAt round clocks. normalize runs before buffs are read in cast,
 * tick, reflect and state, so expired or paused timers are settled first.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/**
 * Holds a reference to the game and reaches every other subsystem through it; the static tables
 * are shared by all instances.
 */
final class Magic {
    /**
     * tier is 0 to 2 and chooses the damage formula in nominal; element is 0 to 2 and indexes the
     * Flame/Cold/Lightning resistance list in area and the affinity roll in damage; cap limits the
     * skill level used for damage; mana is the base cost before discount.
     */
    record Spell(String name, int tier, int element, int cap, int mana) {}
    /**
     * Insertion-ordered and filled once by the static block below with nine attack spells, three
     * tiers of three elements.
     */
    static final Map<String, Spell> ATTACKS = new LinkedHashMap<>();
    /**
     * Buff names that cast accepts as friendly spells; normalize also uses them to decide which
     * timers pause and which get expiry warnings.
     */
    static final Set<String> BUFFS = Set.of("Wisdom of the Owl", "Steel Body", "Tigers Strength", "Cats Grace",
            "Bears Blood", "Astral Carnival", "Aura of Renewal", "Iron Skin", "Radiant Sphere", "Mirror Shield",
            "Sanctuary", "Protection from Fire", "Protection from Cold", "Protection from Lightning",
            "Colossal Endurance", "Frenzy");
    /**
     * Attribute-buff caps indexed by buff level, clamped to 0..10 in attributeBonus.
     */
    static final int[] ATTR = {0, 16, 24, 32, 48, 64, 80, 112, 144, 176, 224};
    /**
     * Percent damage bonus per Astral Carnival level; level 2 gives 15, so damage is multiplied by
     * 1.15.
     */
    static final int[] CARNIVAL = {0, 10, 15, 20, 25, 30, 40, 55, 70, 85, 100};
    static final int[] BLOOD = {0, 10, 12, 15, 17, 20, 22, 25, 27, 30, 33};
        /**
         * Base reflection percent per Mirror Shield level, read by reflect.
         */
        static final int[] MIRROR = {0, 15, 18, 21, 24, 26, 28, 30, 32, 34, 35};
    static final int[] PROTECTION = {0, 15, 17, 19, 21, 25, 27, 29, 31, 33, 37, 39, 41, 43, 45, 50};
    static {
        // Rows are tiers and columns are elements, so schools[1][2] is the tier-1 element-2 spell.
        String[][] schools = {{"Fire Ball", "Ice Arrow", "Electroshock"},
        {"Fire Wind", "Frost Blast", "Lightning Bolt"},
        {"Fire Rain", "Ice storm", "Chain Lightning"}};
        // Tier 0 gets cap 20 and cost 20, tier 1 cap 10 and cost 90, tier 2 cap 15 and cost 100.
        for (int tier = 0; tier < 3; tier++) for (int element = 0; element < 3; element++)
            ATTACKS.put(schools[tier][element], new Spell(schools[tier][element], tier, element,
                tier == 0 ? 20 : tier == 1 ? 10 : 15, tier == 0 ? 20 : tier == 1 ? 90 : 100));
    }
    final Game game;
    Magic(Game game) { this.game = game; }
    /**
     * Clamps to 0..Integer.MAX_VALUE and truncates toward zero: 12.9 gives 12 and -5 gives 0; a
     * NaN also ends as 0 through the int cast.
     */
    static int bounded(double value) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value)); }

    /**
     * Only with the passiveMirrorAndRenewal rule on do these two spells become passive: they cost
     * 0, cast refuses them, and state leaves them out of the spell and effect lists.
     */
    boolean passive(String name) { return game.rules.passiveMirrorAndRenewal()
            && Set.of("Mirror Shield", "Aura of Renewal").contains(name); }
    /**
     * Skill level comes from progression, but Radiant Sphere reads the Negate Elements level. For
     * Mirror Shield and Aura of Renewal an active "Elixir: " buff can raise it; a level-4 elixir
     * beats a learned level of 2.
     */
    int learned(Account account, String name) {
        int own = game.world.progression.bonus(account, name.equals("Radiant Sphere")
                ? "Negate Elements" : name);
        return Set.of("Mirror Shield", "Aura of Renewal").contains(name)
                ? Math.max(own, effect(account, "Elixir: " + name, System.currentTimeMillis())) : own;
    }
    /**
     * A live Radiant Sphere absorbs a whole positive hit by spending one layer (stored in power).
     * With power 5 the hit becomes 0 and 4 layers remain. The buff is removed when the last layer
     * goes, and non-positive damage passes through untouched.
     */
    int sphere(Game.Player player, int damage, long now) {
        Account.Buff buff = player.account.buffs.get("Radiant Sphere");
        if (damage <= 0 || buff == null || buff.until() <= now || buff.power() <= 0) return damage;
        int left = buff.power() - 1;
        if (left == 0) player.account.buffs.remove("Radiant Sphere");
        else player.account.buffs.put("Radiant Sphere", new Account.Buff(buff.level(), buff.until(), left));
        game.combatEvent(player, "Radiant Sphere absorbs the spell; " + left + " layers remain.");
        return 0;
    }
    /**
     * Returns the buff level while it is still running and 0 when it is missing; until equal to
     * now already counts as expired.
     */
    static int effect(Account account, String name, long now) {
        Account.Buff buff = account.buffs.get(name);
        return buff != null && buff.until() > now ? buff.level() : 0;
    }
    /**
     * Only the four named attributes have a matching buff. The bonus is the Genetics factor times
     * 2 times the smaller of floor(level × 2.8) and ATTR[buff level]. With a factor of 1, level 10
     * and buff level 3 give 2 × min(28, 32) = 56.
     */
    static int attributeBonus(Account account, String attribute, int level, long now) {
        String effect = switch (attribute) {
            case "intelligence" -> "Wisdom of the Owl"; case "constitution" -> "Steel Body";
            case "strength" -> "Tigers Strength"; case "dexterity" -> "Cats Grace"; default -> "";
        };
        return bounded(Genetics.factor(account, attribute, now) * 2 * Math.min(Math.floor(level * 2.8),
                ATTR[Math.min(10, Math.max(0, effect(account, effect, now)))]));
    }
    int attribute(Account account, String attribute) { return game.world.equipment.attribute(account, attribute); }
    /**
     * Base is 4×intelligence + constitution + learned Mana + equipment mana; with intelligence 20,
     * constitution 10 and Mana 5 that is 95, or 190 under Amphora of Mana. It then passes through
     * the diplomacy, Mentorship (at least 1), SphereEvent, FlowerGifts and Penalties boosts in
     * that order.
     */
    int maxMana(Account account) {
        long mana = bounded(4L * attribute(account, "intelligence") + attribute(account, "constitution")
                + learned(account, "Mana") + game.world.equipment.bonus(account, "mana"));
        // The value was already bounded, so the int cast cannot overflow.
        mana = game.diplomacy.boost(account, (int) mana);
        if (effect(account, "Amphora of Mana", System.currentTimeMillis()) > 0) mana *= 2;
        int mp = Penalties.mp(account, FlowerGifts.boost(account,
                SphereEvent.boost(account, Math.max(1, Mentorship.boost(account, bounded(mana)))), "mp"));
        // Without a tournaments subsystem the computed value is used as it is.
        return game.tournaments == null ? mp
                : game.tournaments.capacity(account, mp, System.currentTimeMillis());
    }
    /**
     * With intelligence 30, Magical damage 4 and magicBonus 6 the base is 15 + 4 + 6 = 25;
     * Carnival level 2 raises it to 28.75, truncated to 28, before the Hatred religion boost.
     * Intelligence is halved with integer division.
     */
    int magicDamage(Account account, long now) {
        double factor = 1 + CARNIVAL[Math.min(10, effect(account, "Astral Carnival", now))] / 100.0;
        int amount = bounded((attribute(account, "intelligence") / 2L + learned(account, "Magical damage")
                + game.world.equipment.bonus(account, "magicBonus")) * factor);
        return game.religion.boost(account, "Hatred", amount);
    }
    /**
     * A weapon-kind entry for the equipped item's base decides the answer when present. Otherwise
     * the item name must contain the whole word "staff" in any case, and an equipment definition
     * must exist, because castingChance and damage read values from it.
     */
    boolean staff(Account account) {
        if (game.skillEffects.weaponKinds.containsKey(RuneCrafting.base(account.equipped)))
            return game.skillEffects.weaponKinds.get(RuneCrafting.base(account.equipped)).equals("Staff");
        World.Item item = game.world.items.get(account.equipped);
        return item != null && item.name().toLowerCase(Locale.ROOT).matches(".*\\bstaff\\b.*")
                && game.world.equipment.definitions.containsKey(account.equipped);
    }
    /**
     * Sums half intelligence (none under Familiar: Blindness), Sorcery chance, staff hit,
     * castBonus and, for Humans and Drow, half the account level, then triples for Humans and
     * doubles for Drow. A level-20 Human with intelligence 40 and Sorcery 3 gets (20 + 3 + 10) × 3
     * = 99 before the Knowledge boost.
     */
    int castingChance(Account account) {
        int weapon = staff(account) ? game.world.equipment.definitions.get(account.equipped).value("hit") : 0;
        long chance = (effect(account, "Familiar: Blindness", System.currentTimeMillis()) > 0 ? 0
                : attribute(account, "intelligence") / 2) + learned(account, "Sorcery chance")
                + weapon + game.world.equipment.bonus(account, "castBonus")
                + ((account.race.equals("Human") || account.race.equals("Drow")) ? account.level / 2 : 0);
        chance *= account.race.equals("Human") ? 3 : account.race.equals("Drow") ? 2 : 1;
        return game.religion.boost(account, "Knowledge", bounded(chance));
    }
    /**
     * With Dragonhead Staff level L above 0, staff damage grows by (25 + 4L) percent; at L = 5 a
     * raw 20 becomes 29. Without a staff the amount is returned unchanged.
     */
    int staffDamage(Account account, int amount) {
        return staff(account) ? bounded(amount * (1 + (learned(account, "Dragonhead Staff") > 0
                ? (25 + learned(account, "Dragonhead Staff") * 4) / 100.0 : 0))) : amount;
    }
    /**
     * Tier 0 gives 10 + 4(L−1), so level 20 gives 86. Tier 1 gives 184 + 8(L−1). Tier 2 gives 42 +
     * 4(L−1), so level 14 gives 94, except that level 15 is pinned at 100.
     */
    static int nominal(Spell spell, int level) {
        return spell.tier == 0 ? 10 + 4 * (level - 1) : spell.tier == 1 ? 184 + 8 * (level - 1)
                : level == 15 ? 100 : 42 + 4 * (level - 1);
    }
    /**
     * Below level 30 the cost factor is 0.5/(30 − level) + 0.5: level 1 gives about 0.517, level
     * 28 gives 0.75, level 29 gives 1.0; from 30 on it is 1.
     */
    static double discount(int level) { return level < 30 ? .5 / (30 - level) + .5 : 1; }
    /**
     * Attack cost is base mana × discount (tier 2 gets no discount), doubled under Astral
     * Carnival, and never below 1. A tier-1 spell at level 10 costs 90 × 0.525 = 47.25, so 47, or
     * 94 with Carnival.
     */
    int cost(Account account, String name, long now) {
        if (passive(name)) return 0;
        Spell spell = ATTACKS.get(name);
        if (spell != null) return Math.max(1, bounded(spell.mana * (spell.tier == 2 ? 1
                : discount(account.level)) * (effect(account, "Astral Carnival", now) > 0 ? 2 : 1)));
        // Iron Skin grows by 30 for every three levels, capped at 15: level 4 gives 90 + 30 × 2 =
        // 150, level 15 gives 240. Sanctuary costs 17% of max mana and at least 1; unlisted buffs
        // cost 120.
        int value = switch (name) {
            case "Bears Blood" -> 100; case "Astral Carnival", "Dispel Magic", "Frenzy" -> 150;
            case "Mirror Shield" -> 180; case "Iron Skin" -> 90 + 30 * ((Math.min(15,
                    learned(account, name)) + 2) / 3); case "Sanctuary" -> Math.max(1,
                    bounded(maxMana(account) * 0.17));
            default -> 120;
        };
        return value;
    }
    /**
     * Settles buff state before it is read: it syncs passive buffs, moves timers forward for time
     * spent paused, recomputes the pause flag, warns once about buffs near their end, removes
     * expired buffs and lottery locks, and caps mana. Several callers run it, and it is safe to
     * repeat because each call measures from the buffClock left by the previous one.
     */
    void normalize(Account account, long now) {
        Genetics.normalize(account, now);
        // Learned passive buffs are held permanently (until Long.MAX_VALUE) at a level capped at
        // 10. Only such permanent entries are dropped when the skill is gone, so a timed elixir
        // buff of the same name survives.
        if (game.rules.passiveMirrorAndRenewal()) for (String effect : List.of("Mirror Shield", "Aura of Renewal")) {
            int level = learned(account, effect);
            if (level > 0) account.buffs.put(effect, new Account.Buff(Math.min(10, level), Long.MAX_VALUE, 0));
            else if (account.buffs.containsKey(effect)
                    && account.buffs.get(effect).until() == Long.MAX_VALUE) account.buffs.remove(effect);
        }
        // buffsPaused was set by the previous call from the room the account was in then, so the
        // gap since buffClock was spent paused. Each matching timer is moved forward by that gap:
        // with buffClock 1,000 and now 61,000, a buff ending at 100,000 moves to 160,000. Paladins
        // Aura, permanent buffs and buffs already over at buffClock stay as they are.
        if (account.buffClock > 0 && now > account.buffClock && account.buffsPaused) {
            long offset = now - account.buffClock;
            account.premium.replaceAll((key, value) -> key.startsWith("lottery.lock.")
                    && !key.endsWith("Paladins Aura") && Long.parseLong(value) > account.buffClock
                            ? Long.toString(Long.parseLong(value) + offset) : value);
            Account.Buff layered = account.buffs.get("Layered Defense");
            // layeredUntil moves only while it still equals the buff's end, so both move by the
            // same offset and stay equal.
            if (layered != null && layered.until() > account.buffClock
                    && account.layeredUntil == layered.until()) account.layeredUntil += offset;
            account.buffs.replaceAll((key, buff) -> BUFFS.contains(key) || key.equals("Layered Defense")
                    || QuestBenefits.EFFECTS.containsValue(key)
                    || TitanLottery.PRIZES.stream().anyMatch(prize -> prize.effect().equals(key))
                    ? key.equals("Paladins Aura") || buff.until() == Long.MAX_VALUE
                            || buff.until() <= account.buffClock ? buff
                            : new Account.Buff(buff.level(), buff.until() + offset, buff.power()) : buff);
        }
        account.premium.remove("horn.ship.clock");
        account.premium.remove("horn.ship.remainder");
        // The next call measures its pause offset from this point, so no stretch of time is
        // counted twice.
        account.buffClock = now;
        World.Room pauseRoom = game.world.rooms.get(account.room);
        // Shops, scribes, stars, inns and bars pause buffs until the next call; an unknown room
        // does not pause.
        account.buffsPaused = pauseRoom != null
                && Set.of("SHOP", "SCRIBE", "STAR", "INN", "BAR").contains(pauseRoom.kind());
        // Expired warnings may be emitted again after a timer is renewed.
        account.buffWarnings.retainAll(account.buffs.keySet());
        // A warning goes out at most once while a buff has 60 seconds or less left; once more than
        // a minute remains the name is cleared, so a renewed buff can warn again. The time is
        // rounded up to whole seconds: 30,200 ms shows 0:31 and 59,500 ms shows 1:00.
        for (var entry : account.buffs.entrySet()) {
            String name = entry.getKey();
            long remaining = entry.getValue().until() - now;
            if (remaining > 60_000) account.buffWarnings.remove(name);
            boolean offlinePause = account.buffsPaused && !name.equals("Paladins Aura");
            // Unknown names, paused buffs (except Paladins Aura), buffs already over and names
            // already warned are all skipped; add returns false for a repeat.
            if ((!BUFFS.contains(name) && !name.equals("Layered Defense")
                    && !QuestBenefits.EFFECTS.containsValue(name)
                    && !TitanLottery.PRIZES.stream().anyMatch(prize -> prize.effect().equals(name)))
                    || offlinePause || remaining <= 0 || remaining > 60_000
                    || !account.buffWarnings.add(name)) continue;
            // The account is compared by identity, so every player entry holding this account gets
            // the message.
            for (Game.Player player : game.players.values()) if (player.account == account) {
                game.combatEvent(player, name + " expires in "
                        + String.format(Locale.ROOT, "%d:%02d", (remaining + 999) / 60_000,
                        (remaining + 999) / 1000 % 60)
                        + ". Renew your buff soon.");
            }
        }
        // Drops lottery locks whose stored expiry time has passed.
        account.premium.entrySet().removeIf(entry -> entry.getKey().startsWith("lottery.lock.")
                && Long.parseLong(entry.getValue()) <= now);
        // The names are collected into a list first, so removing from buffs does not disturb the
        // stream over it. Each expired buff also loses its lottery lock.
        for (String name : account.buffs.entrySet().stream()
                .filter(entry -> entry.getValue().until() <= now).map(Map.Entry::getKey).toList()) {
            account.buffs.remove(name);
            account.premium.remove("lottery.lock." + name);
            for (Game.Player player : game.players.values()) if (player.account == account)
                game.combatEvent(player, name + " has expired.");
        }
        // Negative mana is replaced by the full maximum; otherwise mana is capped to the current
        // maximum, which can fall when a buff such as Amphora of Mana expires.
        account.mana = account.mana < 0 ? maxMana(account) : Math.min(account.mana, maxMana(account));
    }
    /**
     * Mana is not checked here; callers compare it with the cost first. Under Aura of Renewal
     * level R the caster heals cost × (100 + 15R)/100: a cost of 90 at R = 2 heals 117, capped at
     * max HP.
     */
    void spend(Account account, int cost, long now) {
        account.mana -= cost;
        int renewal = effect(account, "Aura of Renewal", now);
        if (renewal > 0) account.hp = Math.min(game.maxHp(account),
                bounded(account.hp + (long) cost * (100 + 15 * renewal) / 100));
    }
    /**
     * Combat spells also wait for battleReadyAt. Inside a running 2-second round, a second cast is
     * allowed only when the round rolled a prodigy and this kind of cast (combat or peace) is
     * still unused in it.
     */
    void checkTiming(Account account, boolean combat, long now) {
        Game.require(!combat || now >= account.battleReadyAt, "Combat magic is still recovering.");
        if (now >= account.castReadyAt) return;
        Game.require(account.prodigyAvailable && (combat ? !account.castCombat : !account.castPeace),
                "Wait for the next casting round.");
    }
    /**
     * Must follow checkTiming. A cast after the round has ended opens a new 2-second round, clears
     * both kind flags and rolls a 75% prodigy for accounts that know Spellcasting Prodigy.
     */
    void timing(Account account, boolean combat, Spell spell, long now) {
        if (now >= account.castReadyAt) {
            account.castReadyAt = now + 2_000;
            account.castCombat = false;
            account.castPeace = false;
            account.prodigyAvailable = learned(account, "Spellcasting Prodigy") > 0
                    && game.random.nextInt(100) < 75;
        }
        // Tier-1 attacks without Bachelor in Magery hold combat magic back for 4 seconds; other
        // combat casts for 2.
        if (combat) {
            account.castCombat = true;
            account.battleReadyAt = now + (spell != null && spell.tier == 1
                    && learned(account, "Bachelor in Magery") == 0 ? 4_000 : 2_000);
        } else account.castPeace = true;
    }

    /**
     * Resolves the recipient of a friendly spell: an empty name or the caster's own name means the
     * caster. Otherwise it takes the first connected player in the same room whose account matches
     * the name, and rejects one outside the caster's tournament match.
     */
    Game.Player friendly(Game.Player caster, String target) {
        if (target.startsWith("player:")) target = target.substring(7);
        if (target.isEmpty() || caster.account.matchesName(target)) return caster;
        final String name = target;
        Game.Player chosen = game.players.values().stream().filter(player -> player.connected
                && player.account.matchesName(name) && player.account.room == caster.account.room)
                .findFirst().orElse(null);
        Game.require(chosen != null, "That player is not here.");
        Game.require(game.tournaments.sameMatch(caster, chosen),
                "Tournament participants cannot receive outside assistance.");
        return chosen;
    }

    /**
     * Handles spells in a fixed order. The flag, Layered Defense, premium and familiar actions
     * come before normalize and before the "Unknown spell" check; tier-2 spells go to area, and
     * player targets go to pvp. Then Dispel Magic on a creature, single-target attacks and
     * friendly buffs each run their checks, spend mana and start the round.
     */
    void cast(Game.Player player, String name, String explicitTarget, long now) {
        if (name.equals("Raise Flag") || name.equals("Raise the Flag")) {
            // The save failure is rethrown as an unchecked exception with a message for the
            // caller.
            try { game.sieges.raise(player, now); } catch (IOException error) { throw new IllegalArgumentException("Could not save siege state."); }
            return;
        }
        Game.require(!game.sieges.raising(player.account) || ATTACKS.containsKey(name)
                || AdvancedMagic.CONTROL.contains(name) || name.equals("Dispel Magic"),
                "Only combat spells may be used while raising the siege flag.");
        // A Dispel aimed at the caster is reduced to the bare name, so the player: check below
        // does not route it to pvp and friendly resolves the caster.
        if (name.equals("Dispel Magic") && (explicitTarget.equals("player:" + player.account.name)
                || explicitTarget.equals(player.account.name))) explicitTarget = player.account.name;
        player.autoCastPaused = false;
        Account account = player.account;
        if (name.equals("Layered Defense")) {
            game.skillEffects.activate(player, name, now, friendly(player, explicitTarget));
            return;
        }
        if (game.premium.spell(player, name)) return;
        if (name.equals("Call Familiar") || name.equals("Summon Familiar")) {
            Familiars.summon(game, player, "");
            return;
        }
        if (name.equals("Dismiss Familiar")) { Familiars.dismiss(game, player); return; }
        normalize(account, now);
        Game.require(!passive(name), name + " is passive and already active when learned.");
        // Area spells run their own skill, timing and mana checks in area.
        if (ATTACKS.containsKey(name) && ATTACKS.get(name).tier() == 2) {
            area(player, ATTACKS.get(name), explicitTarget, now);
            return;
        }
        // With no explicit target the player's current target is used, so a player: target leads
        // attacks, control spells and Dispel into pvp.
        String explicit = explicitTarget.isEmpty() ? player.target : explicitTarget;
        if (explicit.startsWith("player:") && (ATTACKS.containsKey(name)
                || AdvancedMagic.CONTROL.contains(name) || name.equals("Dispel Magic"))) {
            game.pvp.cast(player, name, explicit, now);
            return;
        }
        // When the advanced subsystem handles the name, the cast is complete.
        if (game.advanced.cast(player, name, explicitTarget, now)) return;
        Spell spell = ATTACKS.get(name);
        Game.require(spell != null || BUFFS.contains(name) || name.equals("Dispel Magic"), "Unknown spell.");
        int skill = learned(account, name);
        Game.require(skill > 0, "Learn " + name + " in its school or guild first.");
        // An attack spell counts as a combat cast; buffs and Dispel count as peace casts.
        checkTiming(account, spell != null, now);
        int cost = cost(account, name, now);
        // The check covers one round; more rounds are limited by mana further down.
        Game.require(account.mana >= cost, "Not enough mana: need " + cost + ", have " + account.mana + ".");
        // Dispel on a creature in this room: the creature must be alive, outside a safe room, and
        // not fighting another group unless the boss rules allow it or the caster is grouped with
        // its target.
        if (name.equals("Dispel Magic") && game.mobs.containsKey(explicitTarget.isEmpty()
                ? player.target : explicitTarget)) {
            Game.Mob mob = game.mobs.get(explicitTarget.isEmpty() ? player.target : explicitTarget);
            Game.require(mob.hp > 0 && mob.room == account.room
                    && !World.combatSafe(game.world.rooms.get(account.room)),
                    "Select a living creature here.");
            Game.require(mob.target.isEmpty() || game.estates.boss.allowed(player, mob)
                    || game.groupCombat.together(player, mob.target),
                    "That creature is fighting another group.");
            Game.require(!player.target.startsWith("player:"), "Finish the player fight first.");
            spend(account, cost, now);
            ItemInstances.spellCast(game, player);
            // Dispel on a creature is timed as a peace cast, so it sets no combat cooldown.
            timing(account, false, null, now);
            // A consumed catalyst makes every effect's roll succeed.
            boolean assured = PowerUps.consume(account, true);
            for (var entry : new ArrayList<>(mob.effects.entrySet())) {
                // Each effect is hit with chance skill/(skill + effect level): skill 6 against
                // level 3 gives 6/9, about 67%. A hit shortens the effect by 10 minutes and
                // removes it when that reaches now. The entries are copied first so the map can
                // change inside the loop.
                if (assured || game.random.nextDouble() < skill / (double) (skill
                        + entry.getValue().level())) {
                    Account.Buff old = entry.getValue();
                    long until = old.until() - 10 * 60_000L;
                    if (until <= now) mob.effects.remove(entry.getKey());
                    else mob.effects.put(entry.getKey(), new Account.Buff(old.level(),
                            until, old.power()));
                }
            }
            game.groupCombat.engage(player, mob);
            game.combatEvent(player, "Dispel Magic applied to " + mob.label()
                    + (assured ? " with a catalyst." : "."));
            return;
        }
        // Single-target attack on a creature: it refuses Impregnability, safe rooms, dead or
        // absent creatures, an ongoing player fight and creatures engaged by another group.
        if (spell != null) {
            Game.require(effect(account, "Impregnability", now) == 0,
                    "Disable Impregnability before attacking.");
            Game.require(!World.combatSafe(game.world.rooms.get(account.room)),
                    "Combat magic is not allowed in this location.");
            Game.Mob foreground = game.mobs.get(explicitTarget.isEmpty() ? player.target : explicitTarget);
            Game.require(foreground != null && foreground.hp > 0 && foreground.room == account.room,
                    "Select a living creature here.");
            Game.require(!player.target.startsWith("player:"),
                    "Finish the player fight before engaging a creature.");
            Game.require(foreground.target.isEmpty() || game.groupCombat.together(player, foreground.target),
                    "That creature is fighting another group.");
            // The caster locks onto this creature, and a creature with no target turns on the
            // caster.
            player.target = foreground.id;
            if (foreground.target.isEmpty())
                foreground.target = account.name;
            player.route.clear();
            player.resting = false;
            player.magicCombat = true;
            // Rounds are capped by the mana available to pay for them.
            int rounds = Math.min(game.religion.spellCount(account), account.mana / cost);
            timing(account, true, spell, now);
            List<Game.Mob> line = new ArrayList<>(List.of(foreground));
            if (spell.tier == 2) {
                Set<String> followers = game.social.groups.getOrDefault(account.name, Set.of(account.name));
                for (Game.Mob candidate : game.mobs.values()) if (candidate != foreground && candidate.hp > 0
                        && candidate.room == account.room && followers.contains(candidate.target)) line.add(candidate);
            }
            // At most ten creatures are hit; the loop stops early once all of them are dead.
            List<Game.Mob> affected = line.stream().limit(10).toList();
            for (int round = 0; round < rounds && affected.stream().anyMatch(mob -> mob.hp > 0); round++) {
                spend(account, cost, now);
                ItemInstances.spellCast(game, player);
                for (Game.Mob mob : affected) {
                    if (mob.hp <= 0) continue;
                    int resistance = Familiars.resistance(game, mob, spell.element, now);
                    double chance = hitChance(castingChance(account), resistance);
                    // A miss still deals a share of the damage (0.5 by default) to creatures whose
                    // level is not negative, and the elite hook runs with landed false.
                    if (!game.superpowers.landed(account, mob, game.random.nextDouble() < chance)) {
                        game.combatEvent(player, name + " missed " + mob.label() + ".");
                        game.advanced.elite(player, mob, spell, false, now);
                        if (mob.level >= 0) game.damageMob(player, mob, PowerUps.boost(account,
                                bounded(damage(account, spell, Math.min(skill, spell.cap), now)
                                * game.testing.number("magic.miss.damage.factor", 0.5)), true));
                        continue;
                    }
                    // NPCs may absorb a landed spell hit (five percent by default).
                    if (mob.level >= 0 && !game.superpowers.suppress(account)
                            && !game.advanced.effect(mob, "Broken Shield", now) && (mob != foreground
                            || effect(account, "Pathos", now) <= 0)
                            && game.combatSkills.chance(game.testing.number("npc.magic.absorb.percent", 5))) {
                        game.combatEvent(player, mob.label() + " absorbs " + name + ".");
                        game.advanced.elite(player, mob, spell, false, now);
                        continue;
                    }
                    int targetNumber = affected.indexOf(mob);
                    if (targetNumber >= 10) break;
                    // The skill level used for damage is capped at the spell's cap, for example 15
                    // for tier 2.
                    int amount = damage(account, spell, Math.min(skill, spell.cap), now);
                    // Area spells lose damage with each further target.
                    amount = spell.tier == 2 ? bounded(amount * (account.race.equals("Drow")
                            ? effect(account, "Astral Surge", now) > 0
                                ? Math.max(.75, 1 - targetNumber * .05)
                                : Math.max(.5, 1 - targetNumber * .1)
                            : Math.max(.1, 1 - targetNumber * .1))) : amount;
                    // Shock adds up to half again the damage.
                    if (game.advanced.effect(mob, "Shock", now))
                        amount = bounded(amount * (1 + game.random.nextDouble() * .5));
                    // Damage passes through the religion, superpower, PowerUps and QuestBenefits
                    // boosts in turn; the reported number is exactly what damageMob receives.
                    int reward = QuestBenefits.boost(account, "Damage Reward",
                            PowerUps.boost(account,
                            game.superpowers.outgoing(account, game.religion.magic(account, amount)), true));
                    game.combatEvent(player, name + " hits " + mob.label() + " for " + reward + ".");
                    game.damageMob(player, mob, reward);
                    // The elite hook runs only when the creature survives the hit.
                    if (mob.hp > 0)
                        game.advanced.elite(player, mob, spell, true, now);
                }
            }
            return;
        }
        // Friendly path: Iron Skin and Radiant Sphere go only on the caster and only when the
        // caster has no target.
        Game.Player cast = friendly(player, explicitTarget);
        Game.require(!Set.of("Iron Skin", "Radiant Sphere").contains(name) || cast == player,
                name + " can only be cast on yourself.");
        Game.require(!Set.of("Iron Skin", "Radiant Sphere").contains(name) || player.target.isEmpty(),
                "Finish combat before casting " + name + ".");
        // The target's buffs are normalized first, so an expired buff does not count as stronger.
        normalize(cast.account, now);
        // A buff of equal or lower level may be replaced; a higher one blocks the cast.
        Game.require(name.equals("Dispel Magic") || effect(cast.account, name, now) <= skill,
                "A stronger version of this spell is already active.");
        spend(account, cost, now);
        ItemInstances.spellCast(game, player);
        timing(account, false, null, now);
        player.resting = false;
        // Dispel on a player uses the same chance and 10-minute cut as on creatures, but with no
        // catalyst. Protected lottery buffs, Criminal and Unexcelled Accuracy are never touched.
        if (name.equals("Dispel Magic")) {
            for (var entry : new ArrayList<>(cast.account.buffs.entrySet())) {
                if (!TitanLottery.protectedBuff(cast.account, entry.getKey(), now)
                        && !entry.getKey().equals("Criminal") && !entry.getKey().equals("Unexcelled Accuracy")
                        && game.random.nextDouble() < skill / (double) (skill + entry.getValue().level())) {
                    Account.Buff old = entry.getValue();
                    long until = old.until() - 10 * 60_000L;
                    if (until <= now) cast.account.buffs.remove(entry.getKey());
                    else cast.account.buffs.put(entry.getKey(), new Account.Buff(old.level(), until, old.power()));
                }
            }
            game.combatEvent(player, "Dispel Magic applied to " + cast.account.name + ".");
            return;
        }
        // Sanctuary succeeds half the time on oneself and a third of the time on others; mana was
        // already spent, so a failure still costs it.
        if (name.equals("Sanctuary")
                && game.random.nextDouble() >= (cast == player ? 0.5 : 1.0 / 3.0)) {
            game.combatEvent(player, "Sanctuary failed.");
            return;
        }
        // Iron Skin, Colossal Endurance and Protection spells cap at level 15, Sanctuary always
        // applies at level 1, and all others cap at 10.
        int level = Math.min(name.equals("Iron Skin") || name.equals("Colossal Endurance")
                || name.startsWith("Protection from ") ? 15 : name.equals("Sanctuary") ? 1 : 10, skill);
        // Sanctuary lasts 3 minutes. Other buffs last 20 minutes on oneself, for Iron Skin or for
        // a mentor-close target, and 10 minutes otherwise.
        long until = name.equals("Sanctuary") ? now + 3 * 60_000L
                : !name.equals("Iron Skin") && cast != player && !game.mentorship.closeBuff(player.account, cast.account)
                ? now + 10 * 60_000L : now + 20 * 60_000L;
        // Only one Protection from an element can be active; a new one replaces any other.
        if (name.startsWith("Protection from ")) cast.account.buffs.keySet().removeIf(key -> key.startsWith("Protection from "));
        // Radiant Sphere starts with 5 layers and Iron Skin with (level + 2)/3 layers: level 4
        // gives 2, level 15 gives 5. Other buffs carry power 0.
        cast.account.buffs.put(name, new Account.Buff(level, until,
                name.equals("Radiant Sphere") ? 5 : name.equals("Iron Skin") ? (level + 2) / 3 : 0));
        game.combatEvent(player, name + " applied to " + cast.account.name + ".");
        if (cast != player) game.combatEvent(cast, player.account.name + " casts " + name + " on you.");
    }

    boolean areaMob(Game.Player player, Game.Mob mob) {
        return mob.hp > 0 && mob.room == player.account.room;
    }

    /**
     * The first living creature in the room, in map order, comes before any automatically engaged
     * player. An empty result makes area reject the cast.
     */
    String areaTarget(Game.Player player) {
        for (Game.Mob mob : game.mobs.values()) if (areaMob(player, mob)) return mob.id;
        for (Game.Player other : game.players.values())
            if (game.pvp.automatic(player, other))
                return game.pvp.id(other);
        return "";
    }

    /**
     * Tier-2 area attack. The primary target goes first in the line, then every other living
     * creature in the room, then every player pvp engages automatically. A target's position in
     * the line sets its damage decay, and unlike the single-target path there is no limit of ten.
     */
    void area(Game.Player player, Spell foreground, String target, long now) {
        Account account = player.account;
        int skill = learned(account, foreground.name);
        Game.require(skill > 0, "Learn " + foreground.name + " first.");
        Game.require(!World.combatSafe(game.world.rooms.get(account.room))
                && effect(account, "Impregnability", now) == 0,
                "Combat magic is not allowed here or while Impregnability is active.");
        checkTiming(account, true, now);
        int cost = cost(account, foreground.name, now);
        Game.require(account.mana >= cost, "Not enough mana.");
        String primaryId = target.isEmpty() ? player.target : target;
        if (primaryId.isEmpty()) primaryId = areaTarget(player);
        Game.Player primaryPlayer = primaryId.startsWith("player:") ? game.pvp.validate(player, primaryId) : null;
        Game.Mob primaryMob = primaryPlayer == null ? game.mobs.get(primaryId) : null;
        Game.require(primaryPlayer != null || primaryMob != null && areaMob(player, primaryMob),
                "Select a living opponent here.");
        if (primaryPlayer != null) game.pvp.engage(player, primaryPlayer, true);
        List<Object> line = new ArrayList<>();
        line.add(primaryPlayer == null ? primaryMob : primaryPlayer);
        for (Game.Mob mob : game.mobs.values()) if (mob != primaryMob && areaMob(player, mob)) line.add(mob);
        for (Game.Player other : game.players.values()) if (other != primaryPlayer
                && game.pvp.automatic(player, other))
            line.add(other);
        // The first area spell cast becomes the auto spell when none is set.
        if (account.autoSpell.isEmpty()) account.autoSpell = foreground.name;
        player.target = primaryId;
        player.areaCombat = true;
        player.resting = false;
        player.route.clear();
        player.magicCombat = true;
        // Creatures without a target turn on the caster. Idle players are pointed at the caster
        // and stop their own magic combat, rest and route.
        for (Object enemy : line) {
            if (enemy instanceof Game.Mob mob) {
                if (mob.target.isEmpty()) mob.target = account.name;
            } else {
                Game.Player other = (Game.Player) enemy;
                if (other.target.isEmpty()) {
                    other.target = game.pvp.id(player);
                    other.magicCombat = false;
                    other.resting = false;
                    other.route.clear();
                }
            }
        }
        // Same round rule as single-target casts: the spell count, limited by mana/cost.
        int rounds = Math.min(game.religion.spellCount(account), account.mana / cost);
        timing(account, true, foreground, now);
        for (int round = 0; round < rounds; round++) {
            spend(account, cost, now);
            ItemInstances.spellCast(game, player);
            for (int position = 0; position < line.size(); position++) {
                Object enemy = line.get(position);
                // Decay falls by 10% per position down to 10%. Drow stop at 50%, or with Astral
                // Surge fall 5% per position down to 75%. At position 3 that is 0.7, 0.7 and 0.85.
                double decay = account.race.equals("Drow")
                        ? effect(account, "Astral Surge", now) > 0
                            ? Math.max(.75, 1 - position * .05)
                            : Math.max(.5, 1 - position * .1)
                        : Math.max(.1, 1 - position * .1);
                if (enemy instanceof Game.Mob mob) {
                    if (mob.hp <= 0 || mob.room != account.room) continue;
                    boolean landed = game.superpowers.landed(account, mob,
                            game.random.nextDouble() < hitChance(castingChance(account),
                            Familiars.resistance(game, mob, foreground.element, now)));
                    int amount = bounded(damage(account, foreground, Math.min(skill, foreground.cap), now) * decay);
                    // A miss keeps a share of the damage (0.5 by default) for every creature; only
                    // a landed hit can be absorbed, and an absorbed hit deals nothing.
                    if (!landed) {
                        amount = bounded(amount * game.testing.number("magic.miss.damage.factor", 0.5));
                        game.combatEvent(player, foreground.name + " missed " + mob.label() + ".");
                    } else if (mob.level >= 0 && !game.superpowers.suppress(account)
                            && !game.advanced.effect(mob, "Broken Shield", now)
                            && game.combatSkills.chance(game.testing
                                    .number("npc.magic.absorb.percent", 5))) {
                        game.combatEvent(player, mob.label() + " absorbs " + foreground.name + ".");
                        continue;
                    }
                    if (game.advanced.effect(mob, "Shock", now))
                        amount = bounded(amount * (1 + game.random.nextDouble() * .5));
                    int reward = QuestBenefits.boost(account, "Damage Reward",
                            PowerUps.boost(account,
                            game.superpowers.outgoing(account, game.religion.magic(account, amount)), true));
                    game.combatEvent(player, foreground.name + " hits " + mob.label() + " for " + reward + ".");
                    game.damageMob(player, mob, reward);
                    if (mob.hp > 0)
                        game.advanced.elite(player, mob, foreground, landed, now);
                } else {
                    Game.Player other = (Game.Player) enemy;
                    // Players who are no longer eligible are skipped. After the first round, a
                    // Double Magic counter (Triple Magic when there are three rounds) shields the
                    // target from the extra rounds.
                    if (!game.pvp.eligible(player, other)
                            || (round > 0 && game.religion.counter(other.account,
                            rounds == 3 ? "Triple Magic" : "Double Magic")))
                        continue;
                    // The hit chance is scaled to a percent for pvp.chance and uses the target's
                    // resistance to the spell's element.
                    boolean landed = game.superpowers.landed(account, other.account, game.pvp.chance(
                            100 * hitChance(castingChance(account), game.stats.resistance(other.account,
                            List.of("Flame", "Cold", "Lightning").get(foreground.element)))));
                    int amount = bounded(damage(account, foreground, Math.min(skill, foreground.cap), now) * decay);
                    // A missed spell deals nothing to a target who knows Negate Elements.
                    if (!landed)
                        amount = learned(other.account, "Negate Elements") > 0 ? 0
                                : bounded(amount * game.testing.number("magic.miss.damage.factor", 0.5));
                    // Critical Magic doubles the damage unless the target counters it.
                    if (game.pvp.chance((int) game.religion.skills(account).getOrDefault("Critical Magic", 0))
                            && !game.religion.counter(other.account, "Critical Magic")) amount = bounded(2L * amount);
                    // The Pathos flag applies only to the primary target at position 0.
                    game.pvp.magicDamage(player, other, foreground.element, amount, now,
                            position == 0 && effect(account, "Pathos", now) > 0);
                    if (game.pvp.eligible(player, other))
                        game.pvp.elite(player, other, foreground, landed, now);
                }
            }
        }
    }

    // Casting chance weighs three times as much as resistance; any positive
    // casting chance leaves some chance to hit.
    static double hitChance(int castingMagic, int resistance) {
        // Casting 20 against resistance 30 gives 60/90, about 0.67; a negative resistance counts
        // as 0, and a casting chance of 0 or below never hits.
        return castingMagic <= 0 ? 0 : 3.0 * castingMagic / (3.0 * castingMagic + Math.max(0, resistance));
    }

    /**
     * Total damage is (nominal × (1 + Elemental Mastery) × Carnival factor + magicDamage × (1 +
     * staff roll/100)) × affinity. A tier-0 level-5 spell (26) with Mastery 1 gives 52;
     * magicDamage 25 with a staff roll of 20 adds 30; 82 × 1.3 = 106.
     */
    int damage(Account account, Spell spell, int level, long now) {
        double base = 0;
        if (staff(account)) {
            Equipment.Definition item = game.world.equipment.definitions.get(account.equipped);
            // The staff roll is uniform over damageMin..damageMax inclusive, and the staff bonus
            // is then applied to it.
            int raw = item.value("damageMin") + game.random.nextInt(item.value("damageMax")
                    - item.value("damageMin") + 1);
            base = staffDamage(account, raw);
        }
        // Elemental Harmony fixes affinity at 1.3. Otherwise element 0 rolls 0.9 to 1.0, element 1
        // rolls 0.8 to 1.2 and element 2 rolls 0.7 to 1.3.
        double affinity = learned(account, "Elemental Harmony") > 0 ? 1.3
                : spell.element == 0 ? .9 + game.random.nextDouble() * .1
                : spell.element == 1 ? .8 + game.random.nextDouble() * .4 : .7 + game.random.nextDouble() * .6;
        double total = (nominal(spell, level) * (1 + learned(account, "Elemental Mastery"))
                * (1 + CARNIVAL[Math.min(10, effect(account, "Astral Carnival", now))] / 100.0)
                + magicDamage(account, now) * (1 + base / 100)) * affinity;
        return bounded(total);
    }

    /**
     * Sends part of an incoming hit back at the attacking creature. A dead creature or a result
     * that rounds to 0 reflects nothing.
     */
    void reflect(Game.Player player, Game.Mob mob, int damage, long now) {
        normalize(player.account, now);
        int level = effect(player.account, "Mirror Shield", now);
        // The percent is MIRROR[level] plus equipment reflection plus Divine Reflect, adjusted by
        // the Genetics Reflection rating. At level 3 the base is 21, so a 200-point hit sends back
        // 42 when the rating leaves it unchanged.
        long percent = Genetics.rating(player.account, "Reflection", MIRROR[Math.min(10, level)]
                + game.world.equipment.bonus(player.account, "reflection")
                + QuestBenefits.power(player.account, "Divine Reflect"), now);
        int reflected = bounded((long) damage * percent / 100);
        if (reflected <= 0 || mob.hp <= 0) return;
        game.combatEvent(player, "Mirror Shield reflects " + reflected + " damage to " + mob.label() + ".");
        game.damageMob(player, mob, reflected);
    }

    /**
     * Handles a creature's hit on the player in order. A Mountain King layer absorbs the hit
     * before any reflection; otherwise Mirror Shield reflects, then an Iron Skin layer absorbs the
     * strike. Sanctuary halves whatever reaches the last step, and the superpower and
     * QuestBenefits reductions follow.
     */
    int incoming(Game.Player player, Game.Mob mob, int damage, long now) {
        Account account = player.account;
        Account.Buff king = account.buffs.get("Mountain King");
        // Each absorbed hit uses one layer; the rebuilt buff keeps its end time but always has
        // level 1.
        if (king != null && king.until() > now && king.power() > 0) {
            account.buffs.put("Mountain King",
                    new Account.Buff(1, king.until(), king.power() - 1));
            return 0;
        }
        reflect(player, mob, damage, now);
        Account.Buff buff = account.buffs.get("Iron Skin");
        // One layer per strike; the buff is removed once the last layer is used.
        if (buff != null && buff.until() > now && buff.power() > 0) {
            account.buffs.put("Iron Skin", new Account.Buff(buff.level(), buff.until(), buff.power() - 1));
            game.combatEvent(player, "Iron Skin absorbs the physical strike; "
                    + (buff.power() - 1) + " layers remain.");
            if (buff.power() == 1) account.buffs.remove("Iron Skin");
            return 0;
        }
        return QuestBenefits.absorb(account,
                game.superpowers.incoming(account, effect(account, "Sanctuary", now) > 0 ? damage / 2 : damage));
    }
    /**
     * Runs normalize on every call but regenerates only on ticks that stats.regenerationTick
     * accepts.
     */
    void tick(Game.Player player, long now) {
        Account account = player.account;
        normalize(account, now);
        if (!game.stats.regenerationTick(account, game.ticks)) return;
        // Intelligence 20 and constitution 10 give (80 + 10)/20 = 4 mana, plus Mana recovery and
        // equipment manaRegen.
        long mana = (4L * attribute(account, "intelligence") + attribute(account, "constitution")) / 20
                + learned(account, "Mana recovery") + game.world.equipment.bonus(account, "manaRegen");
        long health = game.stats.healthRegen(account);
        if (!player.target.isEmpty()) { mana /= 2; health /= 2; }  // Regeneration is halved in combat.
        else {
            if (player.resting) {
                // While resting out of combat, Autohypnosis sets regeneration to half of max mana;
                // otherwise mana regeneration doubles. Health regeneration always doubles.
                mana = learned(account, "Autohypnosis") > 0 ? maxMana(account) / 2 : mana * 2;
                health *= 2;
            }
            // Star rooms multiply regeneration, by 10 by default.
            if (game.world.rooms.get(account.room).kind().equals("STAR")) {
                double rate = game.testing.number("regeneration.star.multiplier", 10.0);
                // The star multiplier does not stack with Autohypnosis while resting.
                if (!player.resting || learned(account, "Autohypnosis") == 0) mana = bounded(mana * rate);
                health = bounded(health * rate);
            }
        }
        // Divine Regeneration raises regeneration to at least full max mana, so the pool refills
        // on each tick before the superpower multiplier.
        if (QuestBenefits.power(account, "Divine Regeneration") > 0) mana = Math.max(mana, maxMana(account));
        mana *= game.superpowers.manaMultiplier(account);
        // Mana and HP are capped at their maximums after the gain.
        account.mana = Math.min(maxMana(account), bounded(account.mana + mana));
        account.hp = Math.min(game.maxHp(account), bounded(account.hp + health));
    }

    /**
     * Fills the client frames: familiar actions, Radiant Sphere, genetics, mentor, academic and
     * superpower effects, the mana summary, active buffs and castable spells. Remaining times are
     * in seconds rounded up through +999, and -1 marks no end.
     */
    void state(Game.Player player, List<Wire.Frame> frames) {
        Account account = player.account;
        if (!account.familiars.isEmpty()) {
            // These virtual actions are always present while a familiar exists.
            frames.add(Wire.of("SPELL", "Call Familiar", 0, "friendly", 0));
            frames.add(Wire.of("SPELL", "Dismiss Familiar", 0, "friendly", 0));
        }
        long now = System.currentTimeMillis();
        normalize(account, now);
        // Radiant Sphere is added on its own whenever Negate Elements is learned, because learned
        // maps the sphere to that skill.
        if (learned(account, "Radiant Sphere") > 0)
            frames.add(Wire.of("SPELL", "Radiant Sphere", cost(account, "Radiant Sphere", now),
                    "friendly", Math.max(0, (account.castReadyAt - now + 999) / 1000)));
        Genetics.state(account, frames, now);
        game.superpowers.normalize(account, now);
        if (account.mentorBonusUntil > now)
            frames.add(Wire.of("MAGIC_EFFECT", "Master Mentor", account.mentorBonus,
                    (account.mentorBonusUntil - now + 999) / 1000, 0));
        if (account.academicBonusUntil > now)
            frames.add(Wire.of("MAGIC_EFFECT", "Academic Clan", 5,
                    (account.academicBonusUntil - now + 999) / 1000, 0));
        // Stage 3 is reported with -1, meaning no countdown.
        if (account.superpowerStage > 0)
            frames.add(Wire.of("MAGIC_EFFECT", account.superpower + " (stage "
                    + account.superpowerStage + ")", account.superpowerStage,
                    account.superpowerStage == 3 ? -1
                            : Math.max(0, (account.superpowerUntil - now + 999) / 1000), 0));
        // The mana frame carries current and max mana, magic damage, casting chance and the
        // seconds until the next casting round.
        frames.add(Wire.of("MANA", account.mana, maxMana(account), magicDamage(account, now),
                castingChance(account), Math.max(0, (account.castReadyAt - now + 999) / 1000)));
        // Passive buffs are left out; permanent ones show -1 seconds.
        for (var buff : account.buffs.entrySet()) if (!passive(buff.getKey())) frames.add(Wire.of("MAGIC_EFFECT", buff.getKey(),
                buff.getValue().level(), buff.getValue().until() == Long.MAX_VALUE ? -1
                        : Math.max(0, (buff.getValue().until() - now + 999) / 1000),
                buff.getValue().power()));
        for (String name : game.world.progression.skills(account, false).keySet()) {
            if (passive(name)) continue;
            if (!(ATTACKS.containsKey(name) || BUFFS.contains(name) || name.equals("Dispel Magic"))) continue;
            // Attack spells show the later of the round and combat cooldowns; buffs and Dispel
            // show only the round.
            frames.add(Wire.of("SPELL", name, cost(account, name, now),
                    ATTACKS.containsKey(name) ? "enemy" : "friendly",
                    Math.max(0, ((ATTACKS.containsKey(name) ? Math.max(account.castReadyAt, account.battleReadyAt)
                            : account.castReadyAt) - now + 999) / 1000)));
        }
    }
}
