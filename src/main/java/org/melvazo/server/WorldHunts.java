/*
 * Runs two timed world events, "soul" and "hunt", each chasing one randomly chosen target monster.
 * State is kept as strings in the shared treasure Properties under "worldhunt.<kind>.<key>" and is
 * saved through the game store after changes. tick() opens events on scheduled hours, ends them at
 * their deadline and retargets when the target dies. killed() credits the slayer and queues
 * rewards on the account; deliver() moves them into the inventory when they fit.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;

import org.melvazo.net.Wire;

final class WorldHunts {
    /** Herb bag reward, opened for a chosen herb. */
    static final String BAG="quest_reward_herbs";
    /** Indulgence item; removes one religious defeat. */
    static final String INDULGENCE="15185";
    static final List<String>KINDS=List.of("soul","hunt");
    final Game game;final Properties state;
    WorldHunts(Game game){this.game=game;state=game.treasure.state;}
    String get(String kind,String key){return state.getProperty("worldhunt."+kind+"."+key,"");}
    long number(String kind,String key){String value=get(kind,key);return value.isEmpty()?0:Long.parseLong(value);}
    void set(String kind,String key,Object value){state.setProperty("worldhunt."+kind+"."+key,String.valueOf(value));}
    /**
     * Running needs both a future deadline and a target, so clearing the target ends an event
     * early.
     */
    boolean active(String kind,long now){return number(kind,"until")>now&&!get(kind,"target").isEmpty();}
    /**
     * 11 gives 11th, 21 gives 21st, 112 gives 112th.
     */
    static String ordinal(long n){long m=n%100;return n+(m>=11&&m<=13?"th":n%10==1?"st":n%10==2?"nd":n%10==3?"rd":"th");}
    String title(String kind){return kind.equals("soul")?"Demon Soul":"The Doommark Hunt";}

    /**
     * Soul targets must also stand on a treasure place. Sorting by id makes the random pick
     * independent of map iteration order.
     */
    List<Game.Mob>candidates(String kind){
        Set<Integer>places=new HashSet<>(game.treasure.places);
        return game.mobs.values().stream().filter(mob->mob.hp>0&&mob.level>0&&
            game.world.rooms.containsKey(mob.room)&&!World.combatSafe(game.world.rooms.get(mob.room))&&
            (kind.equals("hunt")||places.contains(mob.room))).sorted(Comparator.comparing(mob->mob.id)).toList();
    }
    /**
     * Resets skip votes. With no candidate left it clears the target, ending the event. It does
     * not save; callers do.
     */
    boolean next(String kind,String excludedMobId){
        List<Game.Mob>selectable=candidates(kind).stream().filter(candidate->
            !candidate.id.equals(excludedMobId)).toList();
        if(selectable.isEmpty()){set(kind,"target","");return false;}
        Game.Mob mob=selectable.get(game.random.nextInt(selectable.size()));
        set(kind,"target",mob.id);set(kind,"votes",0);
        game.announcement(title(kind)+": "+mob.label()+" in "+mob.region+
            ". Active religion above level 0 is required.");
        return true;
    }
    void open(String kind,long now)throws IOException{
        Game.require(KINDS.contains(kind),"Choose soul or hunt.");
        Game.require(!active(kind,now),title(kind)+" is already running.");
        Game.require(!candidates(kind).isEmpty(),"No eligible monsters available.");
        set(kind,"until",now+Math.max(1,Math.min(360,game.testing.integer(
            "events."+kind+".minutes",180)))*60_000L);
        set(kind,"kills",0);set(kind,"slain",0);next(kind,"");game.store.saveEvents(state);
    }
    void tick(long now)throws IOException{
        for(String kind:KINDS){
            if(game.testing.integer("events."+kind+".enabled",1)==0)continue;
            ZonedDateTime local=Instant.ofEpochMilli(now).atZone(kind.equals("soul")?
                AutomaticTournaments.ZONE:ZoneOffset.UTC);
            // Soul events fire at hours 2, 8, 17 and 22 in the tournament zone. Hunts fire at one
            // UTC hour per weekday, Monday first, so Monday is 18 and Sunday 9.
            boolean due=kind.equals("soul")?Set.of(2,8,17,22).contains(local.getHour()):
                local.getHour()==new int[]{18,11,20,4,23,2,9}[local.getDayOfWeek().getValue()-1];
            // Storing the date-and-hour window stops later ticks in the same hour from reopening.
            // A still-running event only records the window.
            String window=local.toLocalDate()+"-"+local.getHour();
            if(due&&!window.equals(get(kind,"window"))&&!candidates(kind).isEmpty()){
                set(kind,"window",window);
                if(!active(kind,now))open(kind,now); else game.store.saveEvents(state);
            }
            String targetId=get(kind,"target");
            if(targetId.isEmpty())continue;
            // The deadline is checked first, so an expired event ends even while its target lives.
            if(now>=number(kind,"until")){set(kind,"target","");game.store.saveEvents(state);
                game.announcement(title(kind)+" has ended.");continue;}
            Game.Mob mob=game.mobs.get(targetId);
            if(mob==null||mob.hp<=0){next(kind,targetId);game.store.saveEvents(state);}
        }
    }
    /**
     * Each vote costs one platinum. The third vote swaps the target without credit, and next()
     * resets the count.
     */
    void skip(Game.Player player,String kind,long now)throws IOException{
        Game.require(KINDS.contains(kind)&&active(kind,now),"That event is not active.");
        Game.require(player.account.platinum.compareTo(BigInteger.ONE)>=0,
            "You need one Titanium to contribute.");
        player.account.platinum=player.account.platinum.subtract(BigInteger.ONE);
        long votes=number(kind,"votes")+1;set(kind,"votes",votes);
        if(votes>=3){game.announcement(title(kind)+": mercenaries banish the target. No reward or kill credit is granted.");
            next(kind,get(kind,"target"));}
        else game.event(player,"Contribution accepted: "+votes+" / 3 Titanium.");
        game.store.saveEvents(state,player.account);
    }
    /**
     * A per-account serial gives each queued reward its own pending key, so nothing is
     * overwritten.
     */
    void queue(Account account,String reward){
        long serial=PremiumDevices.number(account,"event.reward.serial")+1;
        account.premium.put("event.reward.serial",Long.toString(serial));
        account.premium.put("event.reward.pending."+serial,reward);
    }
    void deliver(Game.Player player){
        Account account=player.account;
        // The sorted copy allows removal inside the loop; keys sort as strings, so serial 10
        // precedes serial 2. Rewards that are unknown, at stack limit or not carriable stay
        // pending.
        for(String key:new TreeSet<>(account.premium.keySet()))if(key.startsWith("event.reward.pending.")){
            String itemId=account.premium.get(key);
            if(game.world.items.containsKey(itemId)&&account.count(itemId)<Account.stackLimit(itemId)&&
                    game.carrying.fits(account,itemId,1)){
                account.add(itemId,1);account.premium.remove(key);
                game.event(player,"Event reward: "+game.world.items.get(itemId).name()+
                    ". Personal to this character.");
            }
        }
    }
    void killed(Game.Player player,Game.Mob mob,long now)throws IOException{
        boolean touched=false;
        // A kill can count for both kinds when they share a target.
        for(String kind:KINDS)if(active(kind,now)&&get(kind,"target").equals(mob.id)){
            touched=true;long n=number(kind,"slain")+1;set(kind,"slain",n);
            game.announcement(player.account.label()+" was the "+ordinal(n)+" to destroy "+
                mob.label()+" in "+title(kind)+".");
            // Without an active religion above level 0 there is no reward. Either way the target
            // moves on, unless a soul event has just reached 13 kills.
            if(game.religion.active(player.account)&&player.account.religionLevel>0){
                if(kind.equals("soul")){
                    long kills=number(kind,"kills")+1;set(kind,"kills",kills);
                    // The thirteenth qualifying kill, or a 15% roll under Hunters Luck, draws from
                    // the intervention pool.
                    boolean interventionChance=kills==13||(Magic.effect(player.account,"Hunters Luck",now)>0
                        &&game.combatSkills.chance(15));
                    List<String>rewards=interventionChance?
                        List.of("quest_reward_intervention","quest_reward_encouragement"):
                        List.of("42983",INDULGENCE,"35686");
                    String reward=rewards.get(game.random.nextInt(rewards.size()));
                    queue(player.account,"reward~b~"+reward);
                    // XP defaults to ten per religion level, is at least 1, and is then
                    // multiplied. Level 4 with multiplier 1 gives 40.
                    long xp=(long)Math.max(1,game.testing.integer("events.soul.religion.xp",
                        player.account.religionLevel*10))*BonusEvent.multiplier(game);
                    player.account.religionXp=player.account.religionXp.add(BigInteger.valueOf(xp));
                    game.event(player,"Demon Soul "+kills+" / 13: +"+xp+" religious experience.");
                    // Zeroing the deadline too ends the event at once.
                    if(kills==13){set(kind,"target","");set(kind,"until",0);
                        game.announcement("The thirteenth Demon Soul has been defeated.");
                    } else next(kind,mob.id);
                }else {
                    queue(player.account,game.combatSkills.chance(5)?
                        "reward~b~quest_reward_gold":BAG);
                    if(game.combatSkills.chance(game.testing.number(
                            "events.hunt.divine.percent",5.0))){
                        Account.Buff current=player.account.buffs.get("Divine Reward");
                        // The hour is added to the later of now and the buff's end, so a buff with
                        // 30 minutes left runs to 90 minutes from now.
                        player.account.buffs.put("Divine Reward",new Account.Buff(1,
                            Math.max(now,current==null?0:current.until())+3_600_000,
                            200));
                        game.event(player,"Divine Reward was extended by 60:00.");
                    }
                    next(kind,mob.id);
                }
            } else {
                game.event(player,"No event reward: active religion above level 0 is required.");
                next(kind,mob.id);
            }
        }
        if(touched){ deliver(player); game.store.saveEventGround(state,game.ground.properties(),player.account); }
    }
    void info(Game.Player player){
        long now=System.currentTimeMillis();
        for(String kind:KINDS){
            Game.Mob mob=game.mobs.get(get(kind,"target"));
            game.event(player,title(kind)+": "+(active(kind,now)&&mob!=null?
                mob.label()+" / "+mob.region+"; "+remaining(number(kind,"until")-now):"not active"));
        }
        long pending=player.account.premium.keySet().stream().filter(
            key->key.startsWith("event.reward.pending.")).count();
        game.event(player,"Unclaimed rewards: "+pending+". Make room and use \\event_claim.");
    }
    /**
     * Rounds up and floors at zero: 61,001 ms gives 62 s, shown as 1:02.
     */
    static String remaining(long ms){long s=Math.max(0,(ms+999)/1000);
        return (s/60)+":"+String.format(Locale.ROOT,"%02d",s%60);}
    void state(Game.Player player,List<Wire.Frame>updates){
        long now=System.currentTimeMillis();
        for(String kind:KINDS){
            // A running event whose target mob no longer exists reports Not active.
            Game.Mob mob=game.mobs.get(get(kind,"target"));boolean live=active(kind,now)&&mob!=null;
            updates.add(Wire.of("WORLD_EVENT",kind,title(kind),live?mob.label():"Not active",
                live?mob.region:"",live?remaining(number(kind,"until")-now):"",
                number(kind,"votes"),number(kind,"kills")));
        }
        updates.add(Wire.of("WORLD_EVENT_PENDING",player.account.premium.keySet().stream()
            .filter(key->key.startsWith("event.reward.pending.")).count()));
    }

    /** Herb bags take two steps: the bag, then the chosen herb. */
    static boolean use(Game game,Game.Player player,String target,String extra){
        String base=QuestPointRewards.base(target);
        // Other items return false and are left unhandled here.
        if(!base.equals(BAG)&&!base.equals(INDULGENCE))return false;
        Account account=player.account;
        Game.require(account.count(target)>0,"You do not carry that reward.");
        if(base.equals(INDULGENCE)){
            Game.require(account.religionPenalties>0,"You have no religious loss to remove.");
            account.religionPenalties--;account.add(target,-1);
            game.event(player,"Indulgence removes one religious defeat.");
            return true;
        }
        // Nothing is consumed yet. The client gets the bag id, a prompt and id/name pairs for each
        // herb.
        if(extra.isEmpty()){
            List<String>parts=new ArrayList<>(List.of(target,"Choose your herb reward"));
            for(String herb:Herbalism.HERBS){parts.add(herb);parts.add(game.world.items.get(herb).name());}
            player.peer.send(List.of(Wire.of("ITEM_TARGET",parts.toArray())));
            return true;
        }
        Game.require(Herbalism.HERBS.contains(extra),"Select an offered herb.");
        int amount=Math.max(1,Math.min(999,game.testing.integer("events.hunt.herbs.quantity",10)));
        // The post-exchange inventory is built on a copy and checked before anything changes: one
        // bag is removed, dropping the entry at count 1, and the herbs are added.
        Map<String,Integer>added=new LinkedHashMap<>(account.inventory);
        added.compute(target,(BiFunction<String,Integer,Integer>)(k,v)->v==1?null:v-1);
        // With a stack limit of 100 and 10 herbs, a count of 90 passes and 91 fails.
        Game.require(account.count(extra)<=Account.stackLimit(extra)-amount,"Herb stack is full.");
        added.merge(extra,amount,Integer::sum);game.carrying.requireInventory(account,added);
        account.add(target,-1);account.add(extra,amount);
        game.event(player,"Received "+amount+" "+game.world.items.get(extra).name()+".");
        return true;
    }
}
