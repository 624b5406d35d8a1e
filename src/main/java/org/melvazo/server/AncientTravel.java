/*
 * Handles one teleport item and returns false for any other id, so callers can pass other items on
 * to their own handlers. It first checks the item is carried, and that the player is out of
 * combat, not in a tournament, not immobilized and not on a ship; all of this happens before any
 * state changes. It then picks a random hunting room in the target region, leaves the group,
 * clears combat, moves the player and stops resting, mowing and fishing.
 */
package org.melvazo.server;

import java.util.List;

/** Teleport items that carry the player into a fixed region. */
final class AncientTravel {
    /**
     * Item id this class handles.
     */
    static final String PYRAMID = "24890";
    /** Applies an ancient teleport item and returns true when this travel class owns it. */
    static boolean use(Game game, Game.Player player, String itemId) {
        if (!itemId.equals(PYRAMID)) return false;
        Account account = player.account; long now = System.currentTimeMillis();
        Game.require(account.count(itemId)>0, "You do not carry the The Buried Sun Temple teleport.");
        Game.require(player.target.isEmpty() && !game.tournaments.member(account), "Finish combat and leave the tournament before teleporting.");
        Game.require(Magic.effect(account,"Trap",now)==0 && Magic.effect(account,"Stunned",now)==0
                && Magic.effect(account,"Knocked Down",now)==0, "You cannot teleport while immobilized.");
        Game.require(!game.world.rooms.get(account.room).kind().equals("SHIP"), "Leave the ship before teleporting.");
        // Rooms are sorted by id, so the random index picks from a fixed order.
        List<Integer> destinations=game.world.rooms.values().stream().filter(r->r.region().equals("The Buried Sun Temple")
                && r.kind().equals("HUNT")).map(World.Room::id).sorted().toList();
        Game.require(!destinations.isEmpty(), "The Buried Sun Temple is unavailable in this world.");
        int room=destinations.get(game.random.nextInt(destinations.size()));
        Professions.teleport(game,player,itemId); game.social.removeMember(game,account.name);
        // departure runs before room is reassigned, so it sees the room being left.
        game.clearCombat(player); game.departure(player,room); account.room=room; player.lab.clear();
        player.mowing=false; player.fishing=false; player.resting=false;
        game.event(player,"The Anubis potion carries you into The Buried Sun Temple."); return true;
    }
}
