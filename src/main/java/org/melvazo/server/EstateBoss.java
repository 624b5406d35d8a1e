/*
 * Runs a clan raid boss tied to a Sovereign Citadel estate. summon checks the leader, estate plan,
 * chamber and cooldown, scales a unique mob from the clan roster, saves the cooldown and attempt
 * time, and starts tracking the boss. tick, called with the current time, enforces the 30-minute
 * window, records who is present, and periodically raises a ward and strips player buffs; damage
 * applies that ward to incoming hits. victory pays present participants once per attempt and saves
 * the win. The expires and participants maps, keyed by boss id, are the shared state, and only ids
 * in expires are watched by tick.
 */
package org.melvazo.server;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class EstateBoss {
    /**
     * COOLDOWN is 120 hours, five days, between summons; ATTEMPT is the 30-minute fight window,
     * both in milliseconds.
     */
    static final long COOLDOWN = 120L * 60L * 60L * 1000L, ATTEMPT = 30L * 60L * 1000L;
    final Game game;
    /**
     * Boss id to epoch-millis deadline for the current attempt.
     */
    final Map<String, Long> expires = new HashMap<>();
    /**
     * Boss id to names of clan members who engaged, used both to detect abandonment and to decide
     * reward eligibility.
     */
    final Map<String, Set<String>> participants = new HashMap<>();

    EstateBoss(Game game) {
        this.game = game;
    }

    static boolean boss(Game.Mob mob) {
        return mob != null && mob.id.startsWith("estateboss-");
    }

    /**
     * True only for a clan boss whose id suffix equals the player's clan; an error reading clan
     * data counts as not allowed.
     */
    boolean allowed(Game.Player player, Game.Mob mob) {
        try {
            return boss(mob) && ClanCommands.clan(game.store.clans(), player.account.name).equals(
                    mob.id.substring("estateboss-".length()));
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Checks run in order: leader rank, active citadel plan, presence in the chamber with no
     * current target, then cooldown; nothing is saved or spawned unless every check passes.
     */
    void summon(Game.Player player, long now) throws IOException {
        var store = game.store;
        var clans = store.clans();
        var clan = ClanCommands.clan(clans,
                player.account.name);
        var prefix = ClanEstates.key(clan);
        Game.require(ClanCommands.rank(clans, player.account.name).equals("Leader"),
                "Only your clan leader may summon the Sovereign.");
        Game.require(clans.getProperty(prefix + "plan", "").equals("citadel") &&
                ClanEstates.active(clans, clan, now), "The raid boss is exclusive to Sovereign Citadel.");
        // 399 is the estate's boss chamber cell
        var room = game.estates.cell(clans, clan, 399);
        Game.require(player.account.room == room && player.target.isEmpty(),
                "Gather in the Citadel boss chamber before summoning.");
        // A missing boss.next defaults to 0, so a clan's first summon always passes this check.
        Game.require(now >= Long.parseLong(clans.getProperty(prefix + "boss.next", "0")),
                "Your clan may summon again at " + Instant.ofEpochMilli(
                        Long.parseLong(clans.getProperty(prefix + "boss.next", "0"))));
        var members = new ArrayList<Account>();
        // Online players' in-memory accounts are used in preference to stored copies; names that
        // load as null are skipped.
        for (var name : ClanCommands.members(clans, clan)) {
            var online = game.players.values().stream().filter(other -> other.account.name.equals(name))
                    .map(other -> other.account).findFirst().orElse(null);
            var account = online == null ? store.load(name) : online;
            if (account != null) members.add(account);
        }
        Game.require(!members.isEmpty(), "Clan roster is empty.");
        var average = members.stream().mapToInt(account -> account.level).average().orElse(1D);
        long damage = 0, health = 0;
        for (var member : members) {
            damage += Math.max(game.stats.damage(member), game.stats.stat(member, "intelligence") * 2L);
            health += game.maxHp(member);
        }
        // Example: members at levels 40 and 60 give 50 × 1.20 = 60 and 60 × 1.05 = 63, so the boss
        // is level 63.
        int level = Math.max(1, (int) Math.ceil(Math.max(average * 1.20D,
                members.stream().mapToInt(account -> account.level).max().orElse(1) * 1.05D)));
        // The first stat is total clan damage × 240, clamped to 1,500,000–100,000,000; the second
        // is the average member max HP divided by 5 (integer division), but at least 3 × level.
        var boss = new Game.Mob("estateboss-" + clan, "Vaelrath, the Eclipse Sovereign", room,
                Magic.bounded(Math.max(1_500_000, Math.min(100_000_000, damage * 240))),
                Magic.bounded(Math.max(level * 3L, health / members.size() / 5)), 1_000_000);
        boss.level = level;
        boss.gold = 750_000;
        boss.trophy = false;
        boss.unique = true;
        boss.wanderTicks = 0;
        boss.respawnTicks = Integer.MAX_VALUE;
        boss.region = game.world.rooms.get(room).region();
        boss.avatar = "boss-vaelrath.png";
        // The fixed settings below come after initialize, so they replace whatever it sets; armor
        // and hit keep the higher of the initialized value and the level-based floor.
        game.advanced.initialize(boss);
        boss.religion = "Moon";
        boss.religionLevel = 30;
        boss.religionSkill = "Double Magic";
        boss.caster = true;
        boss.armor = Math.max(boss.armor, level * 3);
        boss.hit = Math.max(boss.hit, level * 4);
        // Cooldown and attempt time are saved at summon, so a failed attempt still uses the
        // summon; the attempt time later keys the one-time reward.
        clans.setProperty(prefix + "boss.next", "" + (now + COOLDOWN));
        clans.setProperty(prefix + "boss.attempt", "" + now);
        store.saveClans(clans);
        game.mobs.put(boss.id, boss);
        expires.put(boss.id, now + ATTEMPT);
        participants.put(boss.id, new HashSet<>());
        game.event(player, "The Eclipse Sovereign awakens. You have 30 minutes. "
                + "Defeat still consumes the five-day summon.");
    }

    void hit(Game.Player player, Game.Mob boss) {
        // Hits on other mobs or by players of another clan are ignored.
        if (boss(boss) && allowed(player, boss)) participants.computeIfAbsent(boss.id,
                ignored -> new HashSet<>()).add(player.account.name);
    }

    void tick(long now) throws IOException {
        // Iterates over a copy because finished bosses are removed from expires inside the loop.
        for (var id : new ArrayList<>(expires.keySet())) {
            var boss = game.mobs.get(id);
            if (boss == null) { expires.remove(id); continue; }
            // Only connected, living clan members in the boss room count as present; because
            // abandonment needs a non-empty participant set, a boss nobody has joined stays until
            // its deadline.
            var players = game.players.values().stream()
                    .filter(player -> player.connected && player.account.hp > 0
                    && player.account.room == boss.room && allowed(player, boss)).toList();
            // The attempt fails on timeout, or when everyone who joined the fight has left the chamber
            if (now >= expires.get(id) || !participants.getOrDefault(id, Set.of()).isEmpty() && players.isEmpty()) {
                // Everyone in the room is told and disengaged, including players outside the clan.
                for (var player : game.players.values()) if (player.account.room == boss.room) {
                    game.combatEvent(player, "The Sovereign withdraws. This attempt has failed; "
                            + "the five-day cooldown remains.");
                    if (player.target.equals(id)) game.clearCombat(player);
                }
                game.mobs.remove(id); expires.remove(id); participants.remove(id); continue;
            }
            // A dead boss or one not yet fighting gets no participant updates, ward or dispels.
            if (boss.hp <= 0 || boss.target.isEmpty()) continue;
            for (var player : players) participants.computeIfAbsent(id, ignored -> new HashSet<>()).add(player.account.name);
            // On ticks divisible by 20 the ward is renewed with value 15 for 25 seconds.
            if (game.ticks % 20 == 0) {
                boss.effects.put("Sovereign Ward", new Account.Buff(15, now + 25_000, 0));
                for (var player : players) game.combatEvent(player,
                        "Eclipse Sovereign raises its ward. Dispel it to restore full damage.");
            }
            // On ticks divisible by 12 each present player loses at most one buff: the first in
            // key order that is in Magic.BUFFS and not protected.
            if (game.ticks % 12 == 0) for (var player : players) {
                for (var buff : new ArrayList<>(player.account.buffs.keySet())) {
                    if (Magic.BUFFS.contains(buff)
                            && !TitanLottery.protectedBuff(player.account, buff, now)) {
                        player.account.buffs.remove(buff);
                        game.combatEvent(player, "Eclipse Sovereign dispels " + buff + ".");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Halves damage while the ward is active, using wall-clock time: base 9 becomes 4, and base 1
     * becomes 0, raised to 1.
     */
    int damage(Game.Mob boss, int base) {
        return boss(boss) && game.advanced.effect(boss, "Sovereign Ward",
                System.currentTimeMillis()) ? Math.max(1, base / 2) : base;
    }

    void victory(Game.Player killer, Game.Mob boss) throws IOException {
        var clan = boss.id.substring("estateboss-".length());
        var clans = game.store.clans();
        var prefix = ClanEstates.key(clan);
        var rewardKey = prefix + "boss.rewarded";
        var attempt = clans.getProperty(prefix + "boss.attempt", "");
        // A stored reward marker equal to this attempt means it was already paid, so a repeated
        // call does nothing.
        if (attempt.equals(clans.getProperty(rewardKey))) return;
        // Counts the killer even if tick never recorded them.
        hit(killer, boss);
        // Sorting by name fixes which winners receive the leftover units from integer division.
        var winners = game.players.values().stream().filter(player -> player.connected
                && player.account.hp > 0 && player.account.room == boss.room && allowed(player, boss)
                && (participants.getOrDefault(boss.id, Set.of()).contains(player.account.name)
                || player.target.equals(boss.id))).sorted(Comparator.comparing(player ->
                player.account.name)).toList();
        Game.require(!winners.isEmpty(), "No eligible boss participants.");
        // Gold is 500,000–1,000,000 and XP 500,000–1,500,000, both inclusive.
        long gold = 500_000 + game.random.nextInt(500_001), experience = 500_000 + game.random.nextInt(1_000_001);
        for (int index = 0; index < winners.size(); index++) {
            var winner = winners.get(index);
            // Example: gold 1,000,001 among 3 winners gives 333,333 each, and indexes 0 and 1 get
            // one more (remainder 2), before the event multiplier.
            long goldShare = (gold / winners.size() + (index < gold % winners.size() ? 1 : 0))
                    * org.melvazo.server.BonusEvent.multiplier(game);
            goldShare = QuestBenefits.boost(winner.account, "Horn of Plenty", Magic.bounded(goldShare));
            long experienceShare = (experience / winners.size() + (index < experience % winners.size() ? 1 : 0))
                    * org.melvazo.server.BonusEvent.multiplier(game);
            experienceShare = QuestBenefits.boost(winner.account, "Divine Reward", Magic.bounded(experienceShare));
            // Religion XP is not split: each winner with an active religion gets a fifth of their
            // level's religionXp value, at least 1.
            long religionShare = game.religion.active(winner.account) ? Math.max(1L,
                    org.melvazo.server.Progression.religionXp(winner.account.religionLevel) / 5L)
                    * org.melvazo.server.BonusEvent.multiplier(game) : 0;
            winner.account.gold = winner.account.gold.add(Amounts.n(goldShare));
            winner.account.xp = winner.account.xp.add(Amounts.n(experienceShare));
            religionShare = QuestBenefits.boost(winner.account, "Divine Encouragement",
                    Magic.bounded(religionShare));
            winner.account.religionXp = winner.account.religionXp.add(Amounts.n(religionShare));
            game.combatEvent(winner, "Sovereign defeated: +" + goldShare + " gold, +"
                    + experienceShare + " XP, +" + religionShare + " religion XP.");
        }
        // Storing the attempt as the reward marker blocks a second payout; the winners' accounts
        // are saved together with the clan data.
        clans.setProperty(rewardKey, attempt);
        clans.setProperty(prefix + "boss.wins", "" + (Integer.parseInt(
                clans.getProperty(prefix + "boss.wins", "0")) + 1));
        game.store.saveClans(clans, winners.stream().map(player -> player.account).toArray(Account[]::new));
        // Clearing combat, the boss target and tracking stops tick from later failing this boss.
        for (var player : game.players.values()) if (player.target.equals(boss.id)) game.clearCombat(player);
        boss.target = ""; expires.remove(boss.id); participants.remove(boss.id);
    }
}
