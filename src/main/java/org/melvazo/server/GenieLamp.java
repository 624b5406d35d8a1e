/*
 * Handles a multi-use lamp tool. use checks the lamp, the tournament state and the cooldown, then
 * draws one of 19 wishes by configured weights. It takes one use off the lamp by re-adding it with
 * one fewer use, starts the cooldown, and hands the wish to perform. perform applies the wish to
 * the user, the user's group or everyone in the room, then announces it to the room. When
 * TournamentRewards.bound reports the lamp as bound, item results go straight into the inventory
 * after a space check; otherwise they are dropped on the ground. use then saves ground state and
 * the room accounts it collected.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Genie Lamp wishes drawn by configurable weights. */
final class GenieLamp {
    static final String BASE = "11624";

    /**
     * The serial is 32 random hex characters; for a transferred lamp, its first four characters
     * are replaced by a fixed prefix.
     */
    static String create(int uses, boolean transferred) {
        String serial = UUID.randomUUID().toString().replace("-", "");
        if (transferred) serial = "b0ad" + serial.substring(4);
        return new ToolInstances.Tool(BASE, serial, uses, uses).id();
    }

    static boolean use(Game game, Game.Player player, String id) throws IOException {
        // Returns false for other tools so the caller can try other handlers.
        if (!ToolInstances.base(id).equals(BASE)) return false;
        Game.require(player.account.count(id) > 0, "You do not carry that lamp.");
        Game.require(!game.tournaments.member(player.account), "The lamp cannot be used during a tournament.");
        long now = System.currentTimeMillis();
        Game.require(now >= PremiumDevices.number(player.account, "genie.ready"), "Wait for the lamp to cool down.");

        // Each of the 19 weights must be between 0 and 10,000 (default 1, giving each wish a
        // 1-in-19 chance); the largest possible total, 190,000, fits in an int.
        int total = 0; int[] weights = new int[19];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = game.testing.integer("genie.wish." + (i + 1) + ".weight", 1);
            Game.require(weights[i] >= 0 && weights[i] <= 10_000, "Invalid lamp probability.");
            total += weights[i];
        }
        Game.require(total > 0, "The lamp has no enabled wishes.");
        int roll = game.random.nextInt(total), wish = 0;
        while (roll >= weights[wish]) roll -= weights[wish++];
        // Zero-based 9 and 18 are wishes 10 and 19, which give items to a bound lamp, so room is
        // checked before the lamp use is spent.
        if (TournamentRewards.bound(id) && (wish == 9 || wish == 18)) {
            Game.require(game.carrying.fits(player.account, BASE, 1), "Make room for the genie's gift first.");
        }
        if (TournamentRewards.bound(id) && wish == 9) {
            // Wish 10 picks a random reward, so every reward stack must have room left.
            for (String reward : game.tournaments.rewards.keySet()) {
                Game.require(player.account.count(reward) < Account.stackLimit(reward),
                        "Make room in your reward stacks first.");
            }
        }
        // Collected before perform runs, because wishes 13 and 14 move players out of this room.
        List<Account> roomAccounts = game.players.values().stream()
                .filter(candidate -> candidate.account.room == player.account.room
                        && game.tournaments.sameMatch(player, candidate))
                .map(candidate -> candidate.account).toList();
        // Legacy lamps without an instance id take their uses from the account's tool counter.
        ToolInstances.Tool tool = ToolInstances.parse(id);
        // A lamp id with no parsed instance gets a maximum of 100, and its remaining uses come
        // from the account's toolUses counter.
        int maximum = tool == null ? 100 : tool.maximum();
        if (tool == null) tool = new ToolInstances.Tool(BASE, UUID.randomUUID().toString().replace("-", ""),
                player.account.toolUses.getOrDefault(BASE, maximum), maximum);
        // Removes one copy of the lamp and clears the legacy counter, since the replacement
        // carries its own use count.
        player.account.add(id, -1); player.account.toolUses.remove(BASE);
        // Spending the last use leaves no lamp behind.
        if (tool.remaining() > 1) player.account.add(new ToolInstances.Tool(
                BASE, tool.serial(), tool.remaining() - 1, tool.maximum()).id(), 1);
        // The cooldown is at least one second, stored as an epoch-millisecond ready time.
        player.account.premium.put("genie.ready", Long.toString(now +
                Math.max(1, game.testing.integer("genie.cooldown.seconds", 1)) * 1000L));
        perform(game, player, wish + 1, now, TournamentRewards.bound(id));
        game.store.saveGround(game.ground.properties(), roomAccounts.toArray(Account[]::new));
        return true;
    }

    static void effect(Game.Player player, String name, int level, int seconds, long now) {
        // Converts the duration in seconds to an absolute expiry in milliseconds.
        player.account.buffs.put(name, new Account.Buff(level, now + seconds * 1000L, 0));
    }

    static void drop(Game game, int room, String item) {
        String uid = UUID.randomUUID().toString();
        // Each drop gets its own random key and a quantity of 1.
        game.ground.stacks.put(uid, new GroundLoot.Stack(uid, room, item, 1));
    }

    static void perform(Game game, Game.Player player, int wish, long now, boolean transferred) {
        Game.require(wish >= 1 && wish <= 19, "Unknown genie wish.");
        // The room list is connected players in the same room and tournament match; group is the
        // part of it that is together with the user in group combat.
        List<Game.Player> room = game.players.values().stream().filter(candidate ->
                candidate.connected && candidate.account.room == player.account.room
                        && game.tournaments.sameMatch(player, candidate)).toList();
        List<Game.Player> group = room.stream().filter(candidate ->
                game.groupCombat.together(player, candidate.account.name)).toList();
        // Status durations are clamped to between 1 and 600 seconds.
        int seconds = Math.max(1, Math.min(600, game.testing.integer("genie.status.seconds", 60)));
        switch (wish) {
            case 1 -> { player.account.hp = 1; player.account.mana = 0; }
            case 2 -> effect(player, "Stunned", 1, 60, now);
            case 3 -> group.forEach(candidate -> candidate.account.hp = 1);
            case 4 -> group.forEach(candidate -> effect(candidate, "Knocked Down", 1, seconds, now));
            case 5 -> group.forEach(candidate -> {
                effect(candidate, "Disembowel", Math.max(1, Math.min(9,
                        game.testing.integer("genie.disembowel.level", 1))), seconds, now);
                // Caps hp at the maximum recomputed after Disembowel is applied.
                candidate.account.hp = Math.min(candidate.account.hp, game.maxHp(candidate.account));
            });
            case 6 -> room.forEach(candidate -> {
                // Strips non-passive Magic buffs that TitanLottery does not protect, then resets
                // the layered-defence fields and buff.
                candidate.account.buffs.keySet().removeIf(buff ->
                        !TitanLottery.protectedBuff(candidate.account, buff, System.currentTimeMillis())
                                && Magic.BUFFS.contains(buff) && !game.magic.passive(buff));
                candidate.account.layeredPower = 0; candidate.account.layeredUntil = 0;
                candidate.account.buffs.remove("Layered Defense");
            });
            case 7 -> room.forEach(candidate -> effect(candidate, "Knocked Down", 1, seconds, now));
            case 8 -> { effect(player, "Frozen", 1, seconds, now);
                effect(player, "Shock", 1, seconds, now); }
            case 9 -> room.forEach(candidate -> effect(candidate, "Shock", 1, seconds, now));
            case 10 -> {
                List<String> rewards = game.tournaments.rewards.keySet().stream()
                        .filter(reward -> !reward.equals("tourney~" + BASE)).toList();
                if (!rewards.isEmpty()) {
                    String reward = rewards.get(game.random.nextInt(rewards.size()));
                    // A bound lamp puts the reward item into the inventory; an unbound one drops
                    // the reward's QuestPointRewards base id on the ground.
                    if (transferred) {
                        game.carrying.requireSpace(player.account, reward, 1);
                        player.account.add(reward, 1);
                    } else drop(game, player.account.room, QuestPointRewards.base(reward));
                }
            }
            case 11 -> { player.account.hp = game.maxHp(player.account);
                player.account.mana = game.magic.maxMana(player.account); }
            case 12 -> group.forEach(candidate -> { candidate.account.hp = game.maxHp(candidate.account);
                candidate.account.mana = game.magic.maxMana(candidate.account); });
            case 13, 14 -> {
                // Falls back to the world's birth room if the account's birth room no longer
                // exists.
                int birth = game.world.rooms.containsKey(player.account.birth)
                        ? player.account.birth : game.world.birth;
                for (Game.Player moved : wish == 13 ? List.of(player) : group) {
                    // Combat and route are cleared and departure is called before the room
                    // changes.
                    game.clearCombat(moved); moved.route.clear(); game.departure(moved, birth); moved.account.room = birth;
                }
            }
            case 15 -> effect(player, "Sanctuary", 1, 180, now);
            case 16 -> {
                // Revives only mobs at or below zero hp, and restocks each loot-table item the mob
                // no longer carries.
                for (Game.Mob mob : game.mobs.values()) if (mob.hp <= 0) {
                    game.combatSkills.clear(mob); game.advanced.initialize(mob); game.loot.spawn(mob);
                    for (String item : game.loot.items.getOrDefault(mob.name + "\t" + mob.region, Set.of())) {
                        if (mob.inventory.keySet().stream().noneMatch(id -> ItemInstances.base(id).equals(item))) {
                            mob.inventory.put(game.loot.markLoot(item), 1);
                        }
                    }
                    mob.hp = mob.maxHp; mob.room = mob.home; mob.target = ""; mob.respawn = 0;
                    game.religion.roll(mob);
                }
                game.broadcast("Mercy of Gods: the fallen monsters return to life.");
            }
            case 17 -> {
                for (String buff : Magic.BUFFS) if (!buff.equals("Sanctuary") && !game.magic.passive(buff)) {
                    // Protection buffs, Iron Skin and Colossal Endurance get level 15 and the rest
                    // level 10, each lasting 1,200,000 ms (20 minutes).
                    int level = buff.startsWith("Protection from ") || buff.equals("Iron Skin")
                            || buff.equals("Colossal Endurance") ? 15 : 10;
                    player.account.buffs.put(buff, new Account.Buff(level, now + 1200_000, buff.equals("Iron Skin") || buff.equals("Radiant Sphere") ? 5 : 0));
                }
            }
            // Math.max keeps a mute that already runs longer than five minutes.
            case 18 -> { player.account.mutedUntil = Math.max(player.account.mutedUntil, now + 300_000);
                game.event(player, "The gods took away your power to speak for 5 minutes."); }
            case 19 -> {
                // The new three-use lamp inherits the transferred serial prefix.
                String lamp = create(3, transferred);
                if (transferred) {
                    game.carrying.requireSpace(player.account, lamp, 1); player.account.add(lamp, 1);
                } else drop(game, player.account.room, lamp);
            }
            default -> throw new AssertionError();
        }
        // Indexed by wish minus 1, so the order must match the switch cases.
        String[] messages = {"Your strength vanishes.", "You are stunned for 1:00.",
                "Your group is left with one life point.", "Your group is knocked down.",
                "Your group suffers Disembowel.", "Magic on this square is dispelled.",
                "Everyone here is knocked down.", "You suffer freezing and shock.",
                "Everyone here suffers shock.", "An elixir appears.",
                "Your life and mana are restored.", "Your group's life and mana are restored.",
                "You return to your birth star.", "Your group returns to your birth star.",
                "Sanctuary protects you for 3:00.", "Mercy of Gods revives the monsters.",
                "Protective magic surrounds you.", "Your voice is silenced.", "A three-use lamp appears."};
        // Only the players collected in the room list hear the announcement.
        for (Game.Player receiver : room) game.event(receiver, "Genie Lord: " + messages[wish - 1]);
    }
}
