/*
 * Keeps items lying on the ground, player corpses awaiting collection and farm plots, loading them
 * from the store's ground properties and writing them all back through properties() on every
 * change. Corpses are reached through the owners map, which holds only accounts that still have
 * corpses. execute() first calls expire(), which turns corpses past LIFETIME into ownerless-timer
 * ground stacks and then deletes loose stacks past their own lifetime. Each state change is saved
 * through commit(), and if saving fails every player is disconnected. state() lists the corpses
 * and stacks in a player's room as CORPSE and GROUND frames.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;

final class GroundLoot {
    /**
     * Corpse lifetime in milliseconds: 24 hours (86,400,000 ms), measured from each corpse's
     * createdAt.
     */
    static final long LIFETIME = 24*60*60_000L;
    record Stack(String id,int room,String item,int quantity,String owner,long createdAt){
        Stack(String id,int room,String item,int quantity,String owner){this(id,room,item,quantity,owner,System.currentTimeMillis());}
        Stack(String id,int room,String item,int quantity){this(id,room,item,quantity,"");}
    }
    /**
     * Per owner name, the earliest time at which a failed corpse cleanup may be tried again.
     */
    final Map<String,Long> ownerRetry=new HashMap<>();
    /**
     * Both maps are linked, so properties() and state() emit entries in insertion order.
     */
    final Map<String,Account> owners=new LinkedHashMap<>(); final Map<String,Stack> stacks=new LinkedHashMap<>();
    final Map<String,Farming.Plot> plots=new LinkedHashMap<>();

    GroundLoot(AccountStore store) throws IOException {
        // Seeds owners with every account the store reports as having corpses; track() drops any
        // that turn out to have none.
        for(Account a:store.corpseOwners()) track(a);
        Properties ground=store.ground();boolean migrated=false;long now=System.currentTimeMillis();
        // The substring drops the 10-character "farm.plot." prefix so the remainder is the plot
        // id.
        try{for(String key:ground.stringPropertyNames()) if(key.startsWith("farm.plot.")){String plotId=key.substring(10);plots.put(plotId,Farming.Plot.decode(plotId,ground.getProperty(key)));}}
        catch(RuntimeException e){throw new IOException("Invalid saved farm",e);}
        // A stack is found by its ".room" key, and the id is the key minus those 5 characters.
        // Quantity must be positive and createdAt non-negative, and any parse failure or missing
        // item key becomes an IOException. A stack saved without createdAt gets the load time and
        // marks the state as migrated.
        try{for(String key:ground.stringPropertyNames()) if(key.endsWith(".room")){String id=key.substring(0,key.length()-5);int room=Integer.parseInt(ground.getProperty(key)),amount=Integer.parseInt(ground.getProperty(id+".quantity"));if(amount<=0)throw new IllegalArgumentException("Invalid ground quantity");long createdAt=Long.parseLong(ground.getProperty(id+".createdAt",Long.toString(now)));if(createdAt<0)throw new IllegalArgumentException("Invalid ground timestamp");if(!ground.containsKey(id+".createdAt"))migrated=true;stacks.put(id,new Stack(id,room,Objects.requireNonNull(ground.getProperty(id+".item")),amount,ground.getProperty(id+".owner",""),createdAt));}}
        catch(RuntimeException e){throw new IOException("Invalid ground state",e);}
        // Rewrites the ground file once, so migrated stacks keep the timestamp they were given at
        // this load.
        if(migrated)store.saveGround(properties());
    }
    /**
     * Keeps owners limited to accounts with at least one corpse; an account whose last corpse is
     * gone is removed.
     */
    void track(Account account){if(account.corpses.isEmpty())owners.remove(account.name);else owners.put(account.name,account);}

    /**
     * Prefers the in-memory account of an online player, so changes land on the object the session
     * uses; otherwise loads it from the store, which may yield null.
     */
    private Account current(Game game,String name)throws IOException{for(Game.Player p:game.players.values())if(p.account.name.equals(name))return p.account;return game.store.load(name);}
    /**
     * Inverse of the constructor's parsing: five keys per stack id plus one "farm.plot." key per
     * plot.
     */
    Properties properties(){Properties p=new Properties();for(Stack stack:stacks.values()){p.setProperty(stack.id+".room",""+stack.room);p.setProperty(stack.id+".item",stack.item);p.setProperty(stack.id+".quantity",""+stack.quantity);p.setProperty(stack.id+".owner",stack.owner);p.setProperty(stack.id+".createdAt",Long.toString(stack.createdAt));}for(Farming.Plot plot:plots.values())p.setProperty("farm.plot."+plot.id(),plot.encode());return p;}
    private void commit(Game game,Account... changed) throws IOException {
        try{game.store.saveGround(properties(),changed);}catch(IOException failed){
            // Iterates over a copy because players are removed from game.players inside the loop;
            // the save error is rethrown after everyone is disconnected.
            for(Game.Player p:new ArrayList<>(game.players.values())){game.clearCombat(p);game.players.remove(p.peer);p.peer.close();}
            throw failed;
        }
    }

    /**
     * Iterates over a copy of owners because track() mutates the map during the loop.
     */
    void expire(Game game,long now) throws IOException {
        for(Account owner:new ArrayList<>(owners.values())){
            // Skips owners with no corpse at least LIFETIME old (a createdAt of 0 or below never
            // expires) and owners still inside their retry window.
            if(owner.corpses.stream().noneMatch(c->c.createdAt>0&&now-c.createdAt>=LIFETIME)||now<ownerRetry.getOrDefault(owner.name,0L))continue;
            Account a;try{a=current(game,owner.name);ownerRetry.remove(owner.name);}
            catch(IOException e){ownerRetry.put(owner.name,now+60_000L);System.err.println("Corpse cleanup deferred; character save retained: "+e.getMessage());continue;}
            // A null account means it no longer exists in the store, so it stops being tracked.
            if(a==null){owners.remove(owner.name);continue;}
            var ready=a.corpses.stream().filter(c->c.createdAt>0&&now-c.createdAt>=LIFETIME).toList();
            if(ready.isEmpty()){track(a);continue;}
            // Every item of an expired corpse becomes its own ground stack under a random id,
            // owned by the dead character and timestamped now, so its loose lifetime starts fresh.
            for(Account.Corpse c:ready)for(var item:c.items.entrySet()){String id=UUID.randomUUID().toString();stacks.put(id,new Stack(id,c.room,item.getKey(),item.getValue(),a.name,now));}
            a.corpses.removeAll(ready);commit(game,a);track(a);
        }
        // Configured in seconds with a floor of 1, for example the default 600 gives 600,000 ms.
        long looseLife=Math.max(1,game.testing.integer("ground.loose.lifetime.seconds",600))*1000L;
        // Stacks stamped in the future are kept. With the defaults, a sphere event stack lasts
        // max(600,000, 240 × 60,000) = 14,400,000 ms, and a save happens only when something was
        // removed.
        if(stacks.values().removeIf(s->now>=s.createdAt&&now-s.createdAt>=
                // Sphere event drops stay on the ground at least as long as ordinary loose items.
                (s.id.startsWith("sphere-event-")?Math.max(looseLife,game.testing.integer("spheres.ground.lifetime.minutes",240)*60_000L):looseLife)))
            commit(game);
    }

    /**
     * Returns false for any other operation so the caller can route the frame elsewhere. Every
     * handled operation runs expiry first, so it never acts on something that should already be
     * gone.
     */
    boolean execute(Game game,Game.Player player,Wire.Frame frame)throws IOException{
        if(!Set.of("LOOT_CORPSE","PICKUP","DROP").contains(frame.op()))return false;
        // Argument counts are DROP 4 (item, count, held, room), LOOT_CORPSE 2 (owner, corpse id)
        // and PICKUP 1 (stack id).
        Game.count(frame,frame.op().equals("DROP")?4:frame.op().equals("LOOT_CORPSE")?2:1);Game.require(player.target.isEmpty(),"Finish combat before collecting belongings.");expire(game,System.currentTimeMillis());
        // The client's held count and room must match the server's exactly, so a stale selection
        // is rejected. After removal, equipment is revalidated and hp is clamped, because dropping
        // worn gear can lower max hp.
        if(frame.op().equals("DROP")){String item=frame.at(0);Game.require(!TournamentRewards.bound(item),"Personal tournament rewards cannot be dropped.");int count=Integer.parseInt(frame.at(1)),held=Integer.parseInt(frame.at(2));Game.require(count>0&&held>0,"Amount must be positive.");Game.require(Integer.toString(player.account.room).equals(frame.at(3)),"Your location changed; select the item again.");Game.require(game.world.items.containsKey(item)&&player.account.count(item)==held&&count<=held,"Your inventory changed or the quantity is unavailable.");Game.require(count<=999,"Drop at most 999 items at once.");player.account.add(item,-count);game.world.equipment.revalidate(player.account,game.rules);player.account.hp=Math.min(player.account.hp,game.maxHp(player.account));
            // The account and the new stack are saved together in one commit.
            String id=UUID.randomUUID().toString();stacks.put(id,new Stack(id,player.account.room,item,count,player.account.name));commit(game,player.account);game.event(player,"Dropped "+count+" x "+game.world.items.get(item).name()+".");return true;}
        // The sum is widened to long before comparing with the stack limit so it cannot overflow.
        // The message falls back to the raw item id when the world no longer defines the item.
        if(frame.op().equals("PICKUP")){Stack stack=stacks.get(frame.at(0));Game.require(stack!=null&&stack.room==player.account.room,"That item is no longer here.");Game.require((long)player.account.count(stack.item)+stack.quantity<=Account.stackLimit(stack.item),"Make room in your inventory first.");game.carrying.requireSpace(player.account,stack.item,stack.quantity);player.account.add(stack.item,stack.quantity);stacks.remove(stack.id);commit(game,player.account);game.event(player,"Picked up "+stack.quantity+" x "+(game.world.items.containsKey(stack.item)?game.world.items.get(stack.item).name():stack.item)+".");return true;}

        // The owner name is normalized before the owners lookup, and the corpse is then read from
        // the owner's current account.
        String owner=AccountStore.normalize(frame.at(0));Game.require(owners.containsKey(owner),"That corpse is no longer here.");Account saved=current(game,owner);Game.require(saved!=null,"That corpse is no longer here.");
        Account.Corpse corpse=saved.corpses.stream().filter(c->c.id.equals(frame.at(1))&&c.room==player.account.room).findFirst().orElse(null);Game.require(corpse!=null,"That corpse is no longer here.");Game.require(!PremiumDevices.blocked(saved,corpse),"This corpse is sealed.");
        if(QuestPointRewards.protect(game,player,saved))return true;
        // Identity comparison works because current() returns the live account object for an
        // online owner.
        boolean own=saved==player.account;Game.require(own||player.account.level>10,"You must be above level 10 to collect another player’s corpse.");
        // The owner may take everything. Others get only the count minus protected items, and
        // nothing at all unless equipmentKnown is set. For example, 5 of an item with 2 protected
        // leaves 3 eligible.
        Map<String,Integer> requested=new TreeMap<>();for(var e:corpse.items.entrySet()){int eligible=own?e.getValue():corpse.equipmentKnown?e.getValue()-corpse.protectedItems.getOrDefault(e.getKey(),0):0;if(eligible>0){Game.require((long)player.account.count(e.getKey())+eligible<=Account.stackLimit(e.getKey()),"Make room in your inventory first.");requested.put(e.getKey(),eligible);}}
        // Only non-owners have their whole resulting inventory checked against carrying capacity.
        if(!own){TreeMap<String,Integer> capacity=new TreeMap<>(player.account.inventory);requested.forEach((item,count)->capacity.merge(item,count,Integer::sum));game.carrying.requireInventory(player.account,capacity);}
        // The owner regains half of the lost XP with integer division, for example 7 gives 3. A
        // non-owner must find gold or eligible items, or the request is refused.
        BigInteger gold=player.account.gold.add(corpse.gold),xp=player.account.xp.add(own?corpse.lostXp.divide(Amounts.n(2)):BigInteger.ZERO);Game.require(own||corpse.gold.signum()>0||!requested.isEmpty(),"Only the owner's equipped belongings remain in this corpse.");
        // Theft is decided before any mutation. It does not count in chaos rooms, for the owner,
        // for names on lootAllowed, for clan-mates while the owner is online, or when theft() is
        // false.
        boolean theft=!game.world.laws.chaos(game.world.rooms.get(corpse.room))&&!own&&!corpse.lootAllowed.contains(player.account.name)&&!clanExempt(game,player,saved)&&theft(game,player,saved.name);
        // From here on nothing is checked, so gold, XP and item moves apply together; a corpse
        // item whose count reaches zero is removed from the map.
        player.account.gold=gold;player.account.xp=xp;corpse.gold=BigInteger.ZERO;
        requested.forEach((item,delta)->{player.account.add(item,delta);int left=corpse.items.get(item)-delta;if(left==0)corpse.items.remove(item);else corpse.items.put(item,left);});
        if(own)saved.corpses.remove(corpse);
        if(theft)game.pvp.crime(player,"looting another player’s corpse");
        // When looting one's own corpse, saved is player.account, so one account is saved;
        // otherwise both owner and looter are saved in a single commit.
        if(own)commit(game,saved);else commit(game,saved,player.account);track(saved);
        game.event(player,own?"Picked up belongings.":"Collected the corpse's unprotected belongings.");return true;
    }
    /**
     * Exempt only when both share the same non-empty clan and the owner is currently connected.
     */
    boolean clanExempt(Game game,Game.Player player,Account owner){String first=ClanCommands.clan(game.diplomacy.state,player.account.name);return !first.isEmpty()&&first.equals(ClanCommands.clan(game.diplomacy.state,owner.name))&&game.players.values().stream().anyMatch(p->p.connected&&p.account.name.equals(owner.name));}

    /**
     * False for ownerless stacks, the player's own name, and the spouse recorded under the
     * player's name in the weddings properties.
     */
    boolean theft(Game game,Game.Player player,String owner)throws IOException{return !owner.isEmpty()&&!owner.equals(player.account.name)&&!owner.equals(game.store.weddings().getProperty(player.account.name,""));}
    void state(Game game,Game.Player player,List<Wire.Frame> frames){
        // Item counts are summed as long so a large corpse cannot overflow the total.
        for(Account owner:owners.values())for(var corpse:owner.corpses)if(corpse.room==player.account.room)frames.add(Wire.of("CORPSE",corpse.id,corpse.gold,corpse.items.values().stream().mapToLong(Integer::longValue).sum(),owner.name));
        // Unknown item ids are shown by their raw id with empty avatar and type.
        for(var stack:stacks.values())if(stack.room==player.account.room){var item=game.world.items.get(stack.item);frames.add(Wire.of("GROUND",stack.id,item==null?stack.item:item.name(),stack.quantity,item==null?"":item.avatar(),stack.item,item==null?"":item.type()));}
    }
}
