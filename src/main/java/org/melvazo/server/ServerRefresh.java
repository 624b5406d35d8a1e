/*
 * Loads a fresh World and fresh services from the data directory and checks them against the
 * running game. Game fields are only reassigned once every IOException check has passed. It then
 * installs the new services, merges NPC definitions into the live mobs, and refreshes the
 * bestiary, estates and player maps.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reloads runtime content after validating it against the running game. */
final class ServerRefresh {
    static void apply(Game game) throws IOException {
        World world = new World(game.dataPath, game.worldFile);
        game.estates.install(world);
        game.jail.install(world);
        game.playerShops.install(world);
        game.tournaments.installArena(world);
        // Removed rooms, items or guilds would leave saved characters pointing at missing entries,
        // so the new content must be a superset.
        if (!world.rooms.keySet().containsAll(game.world.rooms.keySet()))
            throw new IOException("Refresh cannot remove existing rooms; offline characters may use them.");
        if (!world.items.keySet().containsAll(game.world.items.keySet()))
            throw new IOException("Refresh cannot remove existing items; inventories may use them.");
        if (!world.progression.guilds.keySet().containsAll(game.world.progression.guilds.keySet()))
            throw new IOException("Refresh cannot remove learned guild definitions.");
        // Any prepared laboratory table blocks the refresh, because its ingredients were chosen
        // against the old recipes.
        for (Game.Player player : game.players.values())
            if (!player.lab.isEmpty())
                throw new IOException("Finish active laboratory preparations before refreshing recipes.");
        BuildingServices buildings = new BuildingServices(game.dataPath, world);
        TestingRules testing = new TestingRules(game.dataPath);
        Religion religion = new Religion(game, game.dataPath);
        QuestJournal quests = new QuestJournal(game, game.dataPath, world);
        TournamentRanges ranges = new TournamentRanges(game.dataPath);
        var rewards = TournamentRewards.offers(game.dataPath, world);
        // Quests are compared by id against the old journal, so an active quest must still exist
        // under the same id.
        for (Game.Player player : game.players.values())
            for (QuestJournal.Quest old : game.quests.quests.values())
                if (game.quests.status(player.account, old).equals("active")
                        && !quests.quests.containsKey(old.id()))
                    throw new IOException("Refresh cannot remove an active quest: " + old.name());
        MobLoot loot = new MobLoot(game, game.dataPath, world);
        Map<String, Game.Mob> incoming = new LinkedHashMap<>();
        // NPCs are reloaded only for these two world files; otherwise incoming stays empty and
        // live mobs are kept as they are.
        String npcFile = game.worldFile.equals("historical-world.tsv") ? "historical-npcs.tsv"
                : game.worldFile.equals("reconstructed-towns.tsv") ? "town-npcs.tsv" : "";
        if (!npcFile.isEmpty()) {
            for (NpcCatalog.Definition definition : NpcCatalog.load(game.dataPath.resolve(npcFile), world))
                incoming.put(definition.id(), new Game.Mob(definition));
            // Mobs whose id starts with "estate-" are exempt; any other dropped mob blocks the
            // refresh if it has a target or is some player's target.
            for (Game.Mob mob : game.mobs.values())
                if (!mob.id.startsWith("estate-") && !incoming.containsKey(mob.id) && (!mob.target.isEmpty()
                        || game.players.values().stream().anyMatch(player -> player.target.equals(mob.id))))
                    throw new IOException("Finish combat with removed creature before refresh: " + mob.label());
        }
        // A mob in combat may keep its definition only if its home and region are unchanged.
        for (Game.Mob mob : game.mobs.values()) {
            Game.Mob definition = incoming.get(mob.id);
            if (definition != null && !mob.target.isEmpty()
                    && (definition.home != mob.home || !definition.region.equals(mob.region)))
                throw new IOException("Cannot relocate a mob during combat: " + mob.id);
        }
        game.world = world;
        game.adminTools.applyLottery();
        game.religion = religion;
        game.buildings = buildings;
        game.testing = testing;
        game.loot = loot;
        game.quests = quests;
        game.tournamentRanges = ranges;
        game.tournaments.rewards = rewards;
        // Drops live non-estate mobs that are absent from the new NPC file; the combat check above
        // ensures none of them is fighting.
        if (!npcFile.isEmpty())
            game.mobs.keySet().removeIf(id -> !id.startsWith("estate-") && !incoming.containsKey(id));
        for (var entry : incoming.entrySet()) {
            Game.Mob source = entry.getValue();
            Game.Mob mob = game.mobs.get(entry.getKey());
            if (mob == null) {
                // New mobs are initialized and given loot before they are added.
                game.advanced.initialize(source); game.loot.spawn(source); game.mobs.put(source.id, source);
            } else {
                // An idle mob whose home or region changed is moved to its new home; a mob in
                // combat stays where it is.
                if (mob.target.isEmpty() && (mob.home != source.home || !mob.region.equals(source.region)))
                    mob.room = source.home;
                mob.name = source.name; mob.home = source.home; mob.maxHp = source.maxHp;
                // HP is clamped to the new maximum, so lowering maxHp cannot leave a mob above
                // full health.
                mob.hp = Math.min(mob.hp, mob.maxHp); mob.damage = source.damage;
                mob.reward = source.reward; mob.level = source.level; mob.gold = source.gold;
                mob.respawnTicks = source.respawnTicks; mob.wanderTicks = source.wanderTicks;
                mob.region = source.region; mob.aggressive = source.aggressive; mob.evidence = source.evidence;
                mob.avatar = source.avatar; mob.unique = source.unique;
            }
        }
        for (Game.Mob mob : game.mobs.values()) world.bestiary.apply(mob);
        game.estates.populate();
        // Routes are cleared and maps resent, because rooms and mobs may have changed.
        for (Game.Player player : game.players.values()) { player.route.clear(); Navigation.map(game, player); }
    }
}
