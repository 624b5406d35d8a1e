package org.melvazo.server;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlatinumAlchemy {
    /**
     * Item id of each teleport potion mapped to the region name of its destination town.
     */
    static final Map<String,String> TOWNS = Map.of("11633","Crownfall","11634","Saltspire","11635","Bloodglass Hold","11636","Obsidian Throne","11640","Elderthorn","42954","Nightrune");

    static String description(String id) {
        if (id.equals("11631")) return "Restores all HP. No level restriction.";
        if (id.equals("11632")) return "Restores all mana. No level restriction.";
        if (id.equals("44337")) return "Removes all religion penalty points at a town star. Does not require the regular-heart cooldown.";
        if (TOWNS.containsKey(id)) return "Teleports you to a random street in " + TOWNS.get(id) + ". Same connected landmass only; cannot be used in combat.";
        // An empty description means this class does not handle the item.
        return "";
    }

    static boolean use(Game g, Game.Player p, String item) {
        // Returning false leaves unknown items to other handlers.
        String id = QuestPointRewards.base(item); if (description(id).isEmpty()) return false;
        Account a = p.account; Game.require(a.count(item) > 0, "You do not carry that potion.");
        // Health and mana potions come before the combat check, so they work mid-fight. They are
        // consumed only when the value is below its maximum.
        if (id.equals("11631") || id.equals("11632")) {
            boolean mana = id.equals("11632"); int max = mana ? g.magic.maxMana(a) : g.maxHp(a);
            Game.require(mana ? a.mana < max : a.hp < max, mana ? "Mana is already full." : "Health is already full.");
            a.add(item,-1); if(mana) a.mana=max; else a.hp=max;
            g.event(p,"You restore all " + (mana ? "mana." : "health.")); return true;
        }
        // Everything below requires being out of combat.
        Game.require(p.target.isEmpty(),"Finish combat before using this item.");
        if (id.equals("44337")) {
            Game.require(g.world.rooms.get(a.room).kind().equals("STAR"),"Use a Titanium Heart at a Stairway to Heaven.");
            Game.require(!a.religion.isEmpty() && a.religionPenalties > 0,"There are no religion penalty points to restore.");
            a.add(item,-1); a.religionPenalties=0; g.event(p,"All religion penalty points restored."); return true;
        }
        Game.require(Magic.effect(a,"Trap",System.currentTimeMillis()) == 0,"You cannot teleport while trapped.");
        Game.require(!g.world.rooms.get(a.room).kind().equals("SHIP"),"Leave the ship before teleporting.");
        // Rooms reachable from here without passing through ships
        Set<Integer> connected = new HashSet<>(); ArrayDeque<Integer> pending = new ArrayDeque<>(); pending.add(a.room); connected.add(a.room);
        while(!pending.isEmpty()) for(int next:g.world.rooms.get(pending.removeFirst()).exits().values()) { var r=g.world.rooms.get(next); if(r!=null&&!r.kind().equals("SHIP")&&connected.add(next)) pending.add(next); }
        // Only town, hunting and star rooms of the target region that the search reached qualify.
        String region = TOWNS.get(id); var destinations = g.world.rooms.values().stream().filter(r->r.region().equals(region)&&Set.of("TOWN","HUNT","STAR").contains(r.kind())&&connected.contains(r.id())).toList();
        Game.require(!destinations.isEmpty(),"This town is not on the same connected landmass.");
        Professions.teleport(g,p,item);
        a.room=destinations.get(g.random.nextInt(destinations.size())).id();
        // Pending movement and ongoing activities are cleared so none of them continues from the
        // old room.
        p.route.clear(); p.lab.clear(); p.areaCombat=p.resting=p.mowing=p.fishing=false;
        g.event(p,"Teleported to " + TOWNS.get(id) + "."); return true;
    }
}
