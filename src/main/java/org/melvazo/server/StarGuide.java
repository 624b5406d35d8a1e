/*
 * Grants level-5 blessings to a player standing in a room of kind STAR. state adds a MOB frame for
 * the keeper only in such a room, so the client can offer it. bless repeats that room check, also
 * requires the requested room id to match the player's room and no combat target, and then writes
 * buffs straight into the account. After that it normalizes magic, saves the account and reports
 * how many buffs were applied.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.melvazo.net.Wire;

final class StarGuide {
    static final String NAME="Oathstar Keeper";
    static void state(Game game,Game.Player player,List<Wire.Frame> out){
        if(!game.world.rooms.containsKey(player.account.room)||!game.world.rooms.get(player.account.room).kind().equals("STAR"))return;
        out.add(Wire.of("MOB","star-guide:"+player.account.room,NAME,1,1,"",0,"Double-click for level 5 blessings. Stronger blessings are preserved.","portrait-Human-Male-3.png",false,false,"",0,""));
    }
    static void bless(Game game,Game.Player player,String room)throws IOException{
        Game.require(game.world.rooms.containsKey(player.account.room)&&game.world.rooms.get(player.account.room).kind().equals("STAR")&&Integer.toString(player.account.room).equals(room),"Visit the star's Oathstar Keeper first.");
        Game.require(player.target.isEmpty(),"Finish combat before requesting blessings.");
        Account account=player.account;long now=System.currentTimeMillis();int applied=0;
        // Iterates a sorted copy of the buff names, so buffs are applied in the same order on
        // every call; Sanctuary is never granted here.
        for(String name:new TreeSet<>(Magic.BUFFS)){
            if(name.equals("Sanctuary"))continue;
            // Passive spells are stored under an "Elixir: " key, so lookups and writes both use
            // that prefixed key.
            String key=game.magic.passive(name)?"Elixir: "+name:name;
            Account.Buff current=account.buffs.get(key);
            // A buff is skipped when its current effect is above 5, when TitanLottery protects it,
            // or when a passive spell is learned above level 5, so stronger effects are never
            // overwritten.
            if(Magic.effect(account,key,now)>5||TitanLottery.protectedBuff(account,key,now)||(game.magic.passive(name)&&game.magic.learned(account,name)>5))continue;
            // 600_000 ms is ten minutes; an unexpired buff that ends later keeps its end, e.g. one
            // ending at now+15 min stays at now+15 min.
            long until=now+600_000;if(current!=null&&current.until()>now)until=Math.max(until,current.until());
            // The third value is 5 for Radiant Sphere, 2 for Iron Skin and 0 for every other buff.
            account.buffs.put(key,new Account.Buff(5,until,name.equals("Radiant Sphere")?5:name.equals("Iron Skin")?2:0));applied++;
        }
        game.magic.normalize(account,now);
        game.store.save(account);
        game.event(player,NAME+": "+applied+" level 5 blessings granted for at least 10 minutes. Stronger blessings were preserved.");
    }
}
