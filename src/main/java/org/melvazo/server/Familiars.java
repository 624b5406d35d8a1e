/*
 * Tracks each account's familiars. Summoning and care potions create or renew pets, a per-tick
 * loop ages energy and satiety and lets the summoned pet fight the player's current target, and
 * combat hooks split kill experience and read the debuffs the pet applies. Pet state lives on the
 * Account (the familiars map keyed by display name, the selected name and the summoned flag) and
 * on the Player (petEncounters, petStatus, lastPetTick). A pet shares a kill's experience only if
 * that mob id is in petEncounters, which tick and assist fill and experience removes, so each
 * encounter pays once. Training spends pet XP and gold along level-based cost curves, and
 * save/load round-trip each pet as one comma-separated property.
 */
package org.melvazo.server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.melvazo.net.Wire;

final class Familiars {
    /**
     * The familiar names here are the keys of account.familiars and the suffixes of the saved
     * properties, so load restores only these three names.
     */
    static final Map<String, String> SUMMONS = Map.of("35683", "Polar Fox", "35684", "Manul", "35685", "Wolf");

    /**
     * Energy and satiety are percentages that tick keeps within 0..100; until, clock and fedUntil
     * are epoch millis. A new pet's youth lasts 90 × 86,400,000 = 7,776,000,000 ms from creation.
     */
    static final class Pet {
        int level;
        int energy = 100;
        int satiety = 100;
        BigInteger xp = BigInteger.ZERO;
        long until;
        long clock;
        long fedUntil;
        Pet(long now) { until = now + 90L * 86_400_000L; clock = now; }
    }

    /**
     * Null when dismissed or when the selected name has no pet, so callers treat a dismissed pet
     * as absent.
     */
    static Pet active(Account account) { return account.familiarSummoned ? account.familiars.get(account.familiar) : null; }

    /**
     * Ready needs a summoned pet whose youth has not run out and which either has satiety left or
     * is inside a feeding window.
     */
    static boolean ready(Account account, long now) {
        Pet pet = active(account);
        return pet != null && pet.until > now && (pet.satiety > 0 || pet.fedUntil > now);
    }

    /**
     * Returns false without touching anything for ids this class does not handle, so the caller
     * can try other item handlers; the potion is removed only after every check passes and its
     * effect is applied.
     */
    static boolean use(Game game, Game.Player player, String itemId, long now) {
        if (!SUMMONS.containsKey(itemId) && !Set.of("37481", "37962").contains(itemId)) {
            return false;
        }
        final Account account = player.account;
        Game.require(account.count(itemId) > 0, "You do not carry that potion.");
        Game.require(player.target.isEmpty(), "Finish combat before changing your familiar.");
        // A summon adds, selects and summons the new pet; owning that kind already is rejected, so
        // each name holds at most one pet.
        if (SUMMONS.containsKey(itemId)) {
            final String name = SUMMONS.get(itemId);
            Game.require(!account.familiars.containsKey(name), "You already own a " + name + ".");
            account.familiars.put(name, new Pet(now));
            account.familiar = name;
            account.familiarSummoned = true;
            game.event(player, name + " joins you for 90 days.");
        } else {
            // Care potions read the selected pet directly rather than through active, so they also
            // work on a dismissed familiar.
            final Pet pet = account.familiars.get(account.familiar);
            Game.require(pet != null, "Select your familiar first.");
            if (itemId.equals("37481")) {
                // Extension stacks from the later of now and the current expiry: a pet with 10
                // days left ends up with 40, one that expired yesterday gets 30 from now.
                pet.until = Math.max(now, pet.until) + 30L * 86_400_000L;
                game.event(player, "Your familiar's youth is extended by 30 days.");
            } else {
                // 72 hours is 259,200,000 ms; during this window tick keeps satiety at 100 and
                // ready ignores hunger.
                pet.fedUntil = now + 72L * 3_600_000L;
                pet.satiety = 100;
                game.event(player, "Your familiar will remain satisfied for 4320:00.");
            }
        }
        account.add(itemId, -1);
        return true;
    }

    static void summon(Game game, Game.Player player, String name) {
        Game.require(player.target.isEmpty(), "Finish combat before changing your familiar.");
        final Account account = player.account;
        // An empty name re-summons the selected familiar; the match is case-insensitive and the
        // stored key's spelling is kept afterwards.
        if (name.isEmpty()) {
            name = account.familiar;
        }
        final String wanted = name;
        name = account.familiars.keySet().stream().filter(pet -> pet.equalsIgnoreCase(wanted)).findFirst().orElse("");
        Game.require(!name.isEmpty(), "Use a familiar summoning potion first.");
        account.familiar = name;
        account.familiarSummoned = true;
        // tick stops advancing the clock while no pet is active, so resetting it here keeps the
        // time spent dismissed from being charged as hunger or regained as energy.
        account.familiars.get(name).clock = System.currentTimeMillis();
        // Pending encounters belong to the previous pet, so they are dropped and the new one
        // cannot collect shares from fights it never joined.
        player.petEncounters.clear();
        game.event(player, name + " is summoned.");
    }

    static void dismiss(Game game, Game.Player player) {
        Game.require(player.target.isEmpty(), "Finish combat before dismissing your familiar.");
        // The selection is kept, so a later summon with an empty name brings the same pet back.
        player.account.familiarSummoned = false;
        player.petEncounters.clear();
        game.event(player, "Familiar dismissed.");
    }

    static void train(Game game, Game.Player player) {
        final Account account = player.account;
        // Training is allowed in the two listed room numbers or in any room named Guild of
        // Familiars.
        Game.require(game.world.rooms.containsKey(account.room)
                && (Set.of(12029, 596).contains(account.room) || game.world.rooms.get(account.room).name().equals("Guild of Familiars")), "Visit the Guild of Familiars in The Crownfall Beastward or Greyhorn Farm.");
        Game.require(player.target.isEmpty(), "Finish combat first.");
        final Pet pet = account.familiars.get(account.familiar);
        Game.require(pet != null, "Select a familiar first.");
        Game.require(pet.until > System.currentTimeMillis(), "Your familiar needs an Elixir of Youth.");
        Game.require(pet.level < 540, "Your familiar has completed its training.");
        final BigInteger xpCost = trainingXp(pet.level);
        final BigInteger goldCost = trainingGold(pet.level);
        // Both costs are checked before either is deducted, so a failed attempt spends nothing.
        Game.require(pet.xp.compareTo(xpCost) >= 0 && account.gold.compareTo(goldCost) >= 0,
                "Training requires " + xpCost + " familiar XP and " + goldCost + " gold.");
        pet.xp = pet.xp.subtract(xpCost);
        account.gold = account.gold.subtract(goldCost);
        pet.level++;
        game.event(player, PersonalServices.petName(account, account.familiar) + " reaches level " + pet.level + ".");
    }

    /**
     * Only records the pet's participation for the later experience split; no damage is dealt
     * here.
     */
    static void assist(Game game, Game.Player player, Game.Mob mob) {
        if (player.account.hp <= 0 || player.account.room != mob.room || !ready(player.account, System.currentTimeMillis())
                || !game.groupCombat.together(player, mob.target)) {
            return;
        }
        player.petEncounters.add(mob.id);
    }

    /**
     * Checked in priority order: expiry, then hunger (zero satiety with no feeding window), then
     * Ready or Dismissed by identity with the selected pet.
     */
    static String status(Account account, Pet pet, long now) {
        return pet.until <= now ? "Expired — use Elixir of Youth"
                : pet.satiety <= 0 && pet.fedUntil <= now ? "Hungry — use Potion of Satiety"
                : account.familiarSummoned && account.familiars.get(account.familiar) == pet ? "Ready" : "Dismissed";
    }

    /**
     * Returns the player's part of amount and credits the rest to the pet. With the player below
     * level 540 and amount 101, the pet gets 50 and the player 51; at 540 or above the pet takes
     * all. With Familiar Snack active, the pet gets double (202) and the player nothing.
     */
    static long experience(Game.Player player, Game.Mob mob, long amount) {
        final Pet pet = active(player.account);
        if (pet == null || !player.petEncounters.remove(mob.id)) {
            return amount;
        }
        if (TitanLottery.active(player.account, "Familiar Snack") && ready(player.account, System.currentTimeMillis())) {
            pet.xp = pet.xp.add(Amounts.n(amount).multiply(Amounts.n(2L)));
            return 0;
        }
        long petShare = player.account.level >= 540 ? amount : amount / 2;
        pet.xp = pet.xp.add(Amounts.n(petShare));
        return amount - petShare;
    }

    /**
     * Any other name, Polar Fox included, gets Topple. Every result starts with the 10-character
     * "Familiar: " prefix that tick strips with substring(10).
     */
    static String effect(String familiar) {
        return switch (familiar) {
            case "Wolf" -> "Familiar: Dead Grip";
            case "Manul" -> "Familiar: Blindness";
            default -> "Familiar: Topple";
        };
    }

    static void tick(Game game, Game.Player player, long now) {
        final Account account = player.account;
        final Pet pet = active(account);
        if (pet == null) {
            return;
        }
        // The interval is at least one second. With the default of 60 s, clock 0 and now 150,000,
        // steps is 2 and clock moves to 120,000, so the leftover 30 s carries into the next tick.
        final long interval = Math.max(1, game.testing.integer("familiar.care.interval.seconds", 60)) * 1000L;
        final long steps = (now - pet.clock) / interval;
        if (steps > 0) {
            pet.clock += steps * interval;
            pet.energy = (int) Math.min(100, pet.energy + steps * game.testing.integer("familiar.energy.per.interval", 1));
            // While fed, satiety is pinned at 100; otherwise it drops by the hunger rate per step
            // and is floored at 0.
            pet.satiety = pet.fedUntil > now ? 100 : (int) Math.max(0, pet.satiety - steps * game.testing.integer("familiar.hunger.per.interval", 1));
        }
        final String status = status(account, pet, now);
        // Status is announced only when it changes and never for Ready, so repeated ticks stay
        // quiet.
        if (!status.equals(player.petStatus)) {
            player.petStatus = status;
            if (!status.equals("Ready")) {
                game.event(player, PersonalServices.petName(account, account.familiar) + ": " + status + ".");
            }
        }
        // The pet acts at most once every 2 game ticks, only while the owner is alive and in
        // combat and the pet is ready, and never in a combat-safe room.
        if (!ready(account, now) || account.hp <= 0 || player.target.isEmpty() || game.ticks - player.lastPetTick < 2
            || World.combatSafe(game.world.rooms.get(account.room))) {
            return;
        }
        final Game.Mob mob = game.mobs.get(player.target);
        // Targets prefixed "player:" are PvP opponents and must also pass the PvP eligibility
        // check.
        final Game.Player pvpTarget = player.target.startsWith("player:") ? game.pvp.target(player.target) : null;
        if (mob == null && (pvpTarget == null || !game.pvp.eligible(player, pvpTarget))) {
            return;
        }
        if (mob != null && (mob.hp <= 0 || mob.room != account.room || !game.groupCombat.together(player, mob.target))) {
            return;
        }
        // The turn is spent before the skill and hit rolls, so a miss still waits out the next 2
        // ticks.
        player.lastPetTick = game.ticks;
        if (mob != null) {
            player.petEncounters.add(mob.id);
        }
        // The debuff lasts 6 seconds by default and goes to the mob's effects or to the opposing
        // player's buffs.
        if (game.combatSkills.chance(game.testing.number("familiar.skill.percent", 25))) {
            final String skill = effect(account.familiar);
            final Account.Buff debuff = new Account.Buff(1, now + 1000L * game.testing.integer("familiar.skill.seconds", 6), 0);
            if (mob != null) {
                mob.effects.put(skill, debuff);
            } else {
                pvpTarget.account.buffs.put(skill, debuff);
            }
            game.event(player, PersonalServices.petName(account, account.familiar) + " uses " + skill.substring(10) + ".");
        }
        final int accuracy = Math.max(game.stats.hit(account), game.magic.castingChance(account));
        final int avoidance = mob != null ? armor(game, mob, now) : game.stats.armor(pvpTarget.account);
        // Hit chance is accuracy / (accuracy + avoidance); zero accuracy always misses and zero
        // avoidance always hits. With accuracy 60 and armor 40, a roll under 0.6 hits. The long
        // cast keeps the sum from overflowing int.
        if (accuracy == 0 || avoidance > 0 && game.random.nextDouble() >= (double) accuracy / ((long) accuracy + avoidance)) {
            game.event(player, PersonalServices.petName(account, account.familiar) + " misses "
                    + (mob != null ? mob.label() : pvpTarget.account.name) + ".");
            return;
        }
        // One roll drives both the level-based spread and the weapon spread, so the two scale
        // together.
        final int damage = damage(game, account, pet, game.random.nextDouble());
        if (mob != null) {
            game.combatEvent(player, account.familiar + " hits " + mob.label() + " for " + damage + ".");
            game.damageMob(player, mob, damage);
        } else {
            game.pvp.damage(player, pvpTarget, damage, account.familiar);
        }
    }

    /**
     * The baseline is max(1, level) × (minimum + roll × range), so level 0 counts as 1: at level
     * 10 with defaults 6 and 6 and roll 0.5 it is 10 × 9 = 90. Before the rules cutoff, or with no
     * known right-hand weapon, only the bounded baseline is returned; otherwise rolled weapon
     * damage plus its bonus is scaled, added and passed through racial damage.
     */
    static int damage(Game game, Account account, Pet pet, double roll) {
        double baseline = Math.max(1, pet.level) * (game.testing.number("familiar.damage.minimum.per.level", 6) + roll * game.testing.number("familiar.damage.range.per.level", 6));
        if (game.rules.cutoff().isBefore(LocalDate.of(2010, 10, 26))) {
            return Magic.bounded(baseline);
        }
        final String weaponId = account.worn().getOrDefault("RIGHT", "");
        final Equipment.Definition weapon = game.world.equipment.definitions.get(weaponId);
        if (weapon == null) {
            return Magic.bounded(baseline);
        }
        double weaponDamage = weapon.value("damageMin") + roll * (weapon.value("damageMax") - weapon.value("damageMin")) + weapon.value("damageBonus");
        double score = baseline + weaponDamage * game.testing.number("familiar.weapon.damage.factor", 1);
        return game.stats.racialDamage(account, Magic.bounded(score));
    }

    /**
     * Each familiar debuff zeroes one mob stat while active: Topple zeroes armor, Blindness zeroes
     * hit and casting, Dead Grip zeroes the element resist.
     */
    static int armor(Game game, Game.Mob mob, long now) { return game.advanced.effect(mob, "Familiar: Topple", now) ? 0 : mob.armor; }
    static int hit(Game game, Game.Mob mob, long now) { return game.advanced.effect(mob, "Familiar: Blindness", now) ? 0 : mob.hit; }
    static int cast(Game game, Game.Mob mob, long now) { return game.advanced.effect(mob, "Familiar: Blindness", now) ? 0 : mob.intelligence / 2; }
    static int resistance(Game game, Game.Mob mob, int element, long now) { return game.advanced.effect(mob, "Familiar: Dead Grip", now) ? 0 : mob.elementResist[element]; }

    static boolean rescue(Game game, Game.Player player, boolean premium, long now) {
        final Account account = player.account;
        final Pet pet = active(account);
        // A missing, expired or hungry pet, or one short on energy, returns false before anything
        // is spent.
        if (!ready(account, now)) {
            return false;
        }
        final int cost = premium ? 100 : account.familiar.equals("Manul") ? 50 : account.familiar.equals("Wolf") ? 100 : 33;
        if (pet.energy < cost) {
            return false;
        }
        // Escapes are exits to known rooms with no blocking gate that are not SHIP rooms; only the
        // Wolf's non-premium rescue uses them, and it fails when there are none.
        final List<Integer> escapes = game.world.rooms.get(account.room).exits().values().stream()
                .filter(exit -> game.world.rooms.containsKey(exit) && game.world.gates.gate(player, exit) == null
                        && !Set.of("SHIP").contains(game.world.rooms.get(exit).kind())).toList();
        if (!premium && account.familiar.equals("Wolf") && escapes.isEmpty()) {
            return false;
        }
        pet.energy -= cost;
        if (premium || !account.familiar.equals("Polar Fox")) {
            // Every rescue except the Polar Fox's own shortens the feeding window by one hour, but
            // never to before now.
            pet.fedUntil = Math.max(now, pet.fedUntil - 60L * 60_000L);
        }
        if (!premium && account.familiar.equals("Polar Fox")) {
            // The Polar Fox lets the death happen, then empties the last corpse in the list back
            // into the account, so the belongings and gold are kept.
            game.death(player, false);
            final Account.Corpse corpse = account.corpses.get(account.corpses.size() - 1);
            corpse.items.forEach(account::add);
            account.gold = account.gold.add(corpse.gold);
            corpse.items.clear();
            corpse.protectedItems.clear();
            corpse.gold = BigInteger.ZERO;
            game.ground.track(account);
            game.event(player, "Your Polar Fox returns your belongings to the star.");
        } else {
            // The fraction defaults to 1, which revives at full health, and the result is at least
            // 1 HP; the Wolf also moves the player to a random escape.
            account.hp = Math.max(1, Magic.bounded(game.maxHp(account) * game.testing.number("familiar.revive.health.fraction", 1)));
            game.clearCombat(player);
            if (!premium && account.familiar.equals("Wolf")) {
                account.room = escapes.get(game.random.nextInt(escapes.size()));
            }
            game.event(player, PersonalServices.petName(account, account.familiar) + " saves your life.");
        }
        return true;
    }

    /**
     * Truncates, then halves with integer division. At level 0 the value is 5 × 1 × 0 + 5 = 5,
     * giving 2; at level 100 it is 105 × 101 × 0.25 + 5 = 2656.25, giving 1328. Above level 380
     * the value is raised to a power that grows by 0.025 per level.
     */
    static BigInteger trainingXp(int level) {
        double value = level < 300 ? (5 + level) * (double) (level + 1) * (level * 0.0025) + 5
                : (5 + level) * (double) (level + 1) * (1 + (level - 299) * 0.25);
        if (level > 380) {
            value = Math.pow(value, 1 + (level - 380) * 0.025);
        }
        return BigDecimal.valueOf(value).toBigInteger().divide(BigInteger.TWO);
    }

    static BigInteger trainingGold(int level) {
        // Training is free up to level 5. At level 100 the value is (10605 + 5) × 10 × 0.25 =
        // 26525, giving 13262; the bands change at 300 and 361, and above 380 the exponent grows
        // by 0.005 per level.
        if (level <= 5) {
            return BigInteger.ZERO;
        }
        double value = level < 300 ? ((5 + level) * (double) (level + 1) + 5) * 10 * (level * 0.0025)
                : level < 361 ? (5 + level) * (double) (level + 1) * (5 + (level - 299) * (level / 85.0))
                : (5 + level) * (double) (level + 1) * (5 + (level - 299) * 5.0);
        if (level > 380) {
            value = Math.pow(value, 1 + (level - 380) * 0.005);
        }
        return BigDecimal.valueOf(value).toBigInteger().divide(BigInteger.TWO);
    }

    /**
     * Builds one FAMILIAR frame per owned pet with the remaining youth in seconds (floored at 0),
     * whether it is the summoned one, the next training costs (zero at the cap), its status, art
     * from a premium override or a slug such as familiar-polar-fox.jpg, and its display name.
     */
    static void state(Game game, Game.Player player, List<Wire.Frame> frames) {
        final long now = System.currentTimeMillis();
        for (Map.Entry<String, Pet> entry : player.account.familiars.entrySet()) {
            final Pet pet = entry.getValue();
            final BigInteger trainingXp = pet.level < 540 ? trainingXp(pet.level) : BigInteger.ZERO;
            final BigInteger trainingGold = pet.level < 540 ? trainingGold(pet.level) : BigInteger.ZERO;
            frames.add(Wire.of("FAMILIAR", entry.getKey(), pet.level, pet.xp, pet.energy, pet.satiety,
                    Math.max(0, (pet.until - now) / 1000), player.account.familiarSummoned && player.account.familiar.equals(entry.getKey()),
                    trainingXp, trainingGold, status(player.account, pet, now),
                    player.account.premium.getOrDefault("pet.art." + entry.getKey(), "familiar-" + entry.getKey().toLowerCase(Locale.ROOT).replace(" ", "-") + ".jpg"),
                    PersonalServices.petName(player.account, entry.getKey())));
        }
    }

    static void info(Game game, Game.Player player) {
        final List<Wire.Frame> frames = new ArrayList<>();
        state(game, player, frames);
        // An account with no pets gets the purchase hint instead of status lines.
        if (frames.isEmpty()) {
            game.event(player, "Buy a summoning potion at the Artifact Alchemist, then use it in your inventory.");
        }
        for (Wire.Frame frame : frames) {
            game.event(player, frame.at(0) + " level " + frame.at(1) + "; XP " + frame.at(2)
                    + "; energy " + frame.at(3) + "%; satiety " + frame.at(4) + "%; next training "
                    + frame.at(7) + " XP / " + frame.at(8) + " gold. " + frame.at(9)
                    + ". Train at The Crownfall Beastward #12029 or Greyhorn Farm #596.");
        }
    }

    /**
     * Field order is level, xp, energy, satiety, until, clock, fedUntil; load reads the same
     * positions.
     */
    static void save(Account account, Properties writer) {
        writer.setProperty("familiar.selected", account.familiar);
        writer.setProperty("familiar.summoned", Boolean.toString(account.familiarSummoned));
        for (Map.Entry<String, Pet> entry : account.familiars.entrySet()) {
            final Pet pet = entry.getValue();
            writer.setProperty("familiar.pet." + entry.getKey(), pet.level + "," + pet.xp + "," + pet.energy + ","
                    + pet.satiety + "," + pet.until + "," + pet.clock + "," + pet.fedUntil);
        }
    }

    static void load(Account account, Properties reader) {
        // Existing entries are not cleared, and every field of the Pet(0) placeholder is
        // overwritten from the saved value.
        account.familiar = reader.getProperty("familiar.selected", "");
        account.familiarSummoned = Boolean.parseBoolean(reader.getProperty("familiar.summoned", "false"));
        for (String familiar : SUMMONS.values()) {
            final String value = reader.getProperty("familiar.pet." + familiar);
            if (value == null) {
                continue;
            }
            final String[] parts = value.split(",");
            final Pet pet = new Pet(0);
            pet.level = Integer.parseInt(parts[0]);
            pet.xp = new BigInteger(parts[1]);
            pet.energy = Integer.parseInt(parts[2]);
            pet.satiety = Integer.parseInt(parts[3]);
            pet.until = Long.parseLong(parts[4]);
            pet.clock = Long.parseLong(parts[5]);
            pet.fedUntil = Long.parseLong(parts[6]);
            account.familiars.put(familiar, pet);
        }
    }
}
