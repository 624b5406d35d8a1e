/*
 * Runs herb farming. Players turn herbs into seeds with a furnace, plant them on herb-region
 * squares with optional fertilizer, water them, and harvest them with a sickle or a repeating
 * mower. Plots live in game.ground.plots, keyed by id, and are persisted through
 * game.store.saveGround. Each read path runs expire first, so plots past their harvest window
 * disappear from the map. state sends supply merchants and per-square crop status to the client.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;

final class Farming {
  /**
   * The first three are consumable supplies and the last three are carried tools, as use
   * dispatches them.
   */
  static final String WATER="farm_water",POTASH="farm_potash",SAPROPEL="farm_sapropel",
      SICKLE="farm_sickle",MOWER="farm_mower",FURNACE="farm_furnace";
  record Plot(String id,int cell,String herb,String owner,long planted,long watered,
      boolean quick,boolean lasting,int remaining){
    /**
     * A quick (potash) plot ripens 20 minutes after planting, and any other plot after 60 minutes.
     * Either stays harvestable 15 more minutes, so a slow plot planted at 0 is ready at 3,600,000
     * and expires at 4,500,000.
     */
    long ready(){return planted+(quick?20:60)*60_000L;} long expires(){return ready()+15*60_000L;}
    /**
     * The owner name is Base64-encoded so a comma in it cannot break the comma split in decode.
     */
    String encode(){return cell+","+herb+","+Base64.getEncoder().encodeToString(owner.getBytes(StandardCharsets.UTF_8))+","+planted+","+watered+","+quick+","+lasting+","+remaining;}
    // seven-field records carry no remaining count and default to 10
    static Plot decode(String id,String v){String[] p=v.split(",",-1); if(p.length!=7&&p.length!=8)throw new IllegalArgumentException("Invalid farm plot");
      return new Plot(id,Integer.parseInt(p[0]),p[1],new String(Base64.getDecoder().decode(p[2]),StandardCharsets.UTF_8),Long.parseLong(p[3]),Long.parseLong(p[4]),Boolean.parseBoolean(p[5]),Boolean.parseBoolean(p[6]),p.length==8?Integer.parseInt(p[7]):10);}
  }
  /**
   * Each herb yields ten seeds, so count 3 removes 3 herbs and adds 30 seeds.
   */
  static void seeds(Game game,Game.Player player,String herb,int count)throws IOException{
    Game.require(player.target.isEmpty(),"Finish combat first."); Game.require(Herbalism.plant(herb),"Select a herb to make seeds.");
    Game.require(count>0&&count<=999&&player.account.count(herb)>=count,"Not enough herbs."); Game.require(!ToolInstances.carried(player.account,FURNACE).isEmpty(),"You need a furnace.");
    Game.require(player.account.count("seed_"+herb)+count*10<=Account.stackLimit("seed_"+herb),"Make room for the seeds first.");
    // The carrying check runs on a copy of the inventory with the final amounts, before anything
    // real changes.
    Map<String,Integer> inventory=new TreeMap<>(player.account.inventory); inventory.merge(herb,-count,Integer::sum); inventory.merge("seed_"+herb,count*10,Integer::sum); game.carrying.requireInventory(player.account,inventory);
    // The furnace is re-checked before every unit, so the conversion stops early once none is
    // carried. Each unit spends one furnace use and awards one Melting point.
    for(int i=0;i<count&&!ToolInstances.carried(player.account,FURNACE).isEmpty();i++){Professions.tool(game,player,FURNACE,game.testing.integer("farming.furnace.uses",300),"Melting");player.account.add(herb,-1);player.account.add("seed_"+herb,10);Professions.award(game,player,"Melting",1);}
    game.store.save(player.account); game.event(player,"Herbs converted into seeds.");
  }
  /**
   * Returns false for items outside farming so the caller can handle them another way. Returns
   * true once a farming item has been handled.
   */
  static boolean use(Game game,Game.Player player,String item,long now)throws IOException{
    String base=ToolInstances.base(item); if(!base.startsWith("seed_")&&!Set.of(WATER,SICKLE,MOWER,FURNACE,POTASH,SAPROPEL).contains(base))return false;
    Game.require(player.account.count(item)>0,"You do not carry that item."); Game.require(player.target.isEmpty(),"Finish combat first.");
    if(base.equals(FURNACE)){game.event(player,"Select ordinary loot equipment and choose Melt equipment into gold bars, or select a herb and choose Make seeds. For seeds use \\seeds \"HERB ID\" \"COUNT\".");return true;}
    if(base.equals(POTASH)||base.equals(SAPROPEL)){game.event(player,"Fertilizer is applied automatically when planting seeds.");return true;}
    if(base.equals(SICKLE)){player.sickleReady=true;game.event(player,"You ready your Sickle. Use Mow in the farming window or \\mow.");return true;}
    if(base.equals(MOWER)){player.mowing=!player.mowing;player.lastMowAt=now;game.event(player,player.mowing?"Mower started. Use it again to stop; it consumes uses even without crops.":"Mower stopped.");return true;}
    // Expired plots are dropped first so they cannot be watered or block planting.
    expire(game,now);
    if(base.equals(WATER)){
      var pending=game.ground.plots.values().stream().filter(plot->plot.cell==player.account.room&&plot.watered==0).toList();
      // One water is spent for every unwatered plot on the square together.
      Game.require(!pending.isEmpty(),"There are no unwatered seeds here."); player.account.add(item,-1);
      for(Plot plot:pending)game.ground.plots.put(plot.id,new Plot(plot.id,plot.cell,plot.herb,plot.owner,plot.planted,now,plot.quick,plot.lasting,plot.remaining));
      game.event(player,"You water all seeds on this square.");
    }else{
      String herb=base.substring(5); Game.require(Herbalism.plant(herb),"Unknown seeds.");
      Game.require(game.world.herbRegions.contains(game.world.rooms.get(player.account.room).region())&&!World.combatSafe(game.world.rooms.get(player.account.room)),"Plant seeds in a region where herbs grow.");
      // Seeds and any carried potash and sapropel are spent before the roll, so a failed planting
      // still loses them.
      Game.require(game.ground.plots.values().stream().noneMatch(plot->plot.cell==player.account.room),"Something is already planted on this square."); boolean useP=player.account.count(POTASH)>0,useS=player.account.count(SAPROPEL)>0; player.account.add(item,-1); if(useP)player.account.add(POTASH,-1); if(useS)player.account.add(SAPROPEL,-1);
      // Chance is the base 50 plus the Agriculture level plus 10 with sapropel. Level 5 with
      // sapropel gives 65.
      if(game.combatSkills.chance(game.testing.number("farming.plant.percent",50.0)+Professions.level(game,player.account,"Agriculture")+(useS?10:0))){
        String id=UUID.randomUUID().toString();
        // Yield count is 10 to 20 from nextInt(11), raised by 10 with sapropel. Potash marks the
        // plot quick and sapropel marks it lasting.
        game.ground.plots.put(id,new Plot(id,player.account.room,herb,player.account.name,now,0,useP,useS,10+game.random.nextInt(11)+(useS?10:0)));
        game.event(player,"Seeds planted. Water this square to improve harvesting.");
      }else game.event(player,"The seeds fail to take root.");
      // Agriculture is awarded on success and failure alike.
      Professions.award(game,player,"Agriculture",1);
    }
    game.store.saveGround(game.ground.properties(),player.account); return true;
  }
  static void mow(Game game,Game.Player player,long now,boolean mower)throws IOException{
    Game.require(player.target.isEmpty(),"Finish combat first."); String tool=mower?MOWER:SICKLE;Game.require(mower||player.sickleReady,"Ready your Sickle first.");Game.require(!ToolInstances.carried(player.account,tool).isEmpty(),"You need a "+(mower?"mower.":"sickle.")); expire(game,now);
    // On estate squares only the player's own plots count as ready.
    var ready=game.ground.plots.values().stream().filter(plot->plot.cell==player.account.room&&plot.ready()<=now&&(!ClanEstates.estateRoom(plot.cell)||plot.owner.equals(player.account.name))).toList();
    // A sickle needs ready crops, while a mower pass still spends a use on an empty square.
    if(!mower)Game.require(!ready.isEmpty(),"No crops are ready to harvest here.");
    Professions.tool(game,player,tool,game.testing.integer(mower?"farming.mower.uses":"farming.sickle.uses",mower?30000:3000),"Harvesting"); int total=0;
    for(Plot plot:ready){
      // Harvesting is allowed for the owner, the owner's spouse from the weddings properties, or a
      // member of a partner clan.
      String clan=ClanCommands.clan(game.diplomacy.state,player.account.name),owner=ClanCommands.clan(game.diplomacy.state,plot.owner); boolean allowed=plot.owner.equals(player.account.name)||plot.owner.equals(game.store.weddings().getProperty(player.account.name,""))||(!clan.isEmpty()&&game.diplomacy.partners(clan).contains(owner));
      // Any other harvest sets Criminal until at least five minutes from now, keeping a longer
      // existing end time. This happens before the roll, so a failed pick still counts.
      if(!allowed){long until=Math.max(now+300_000,Magic.effect(player.account,"Criminal",now)>0?player.account.buffs.get("Criminal").until():0);player.account.buffs.put("Criminal",new Account.Buff(1,until,0));game.event(player,"Criminal: harvesting another player's crops (5 minutes).");}
      // Chance is 5 (sickle) or 10 (mower), plus twice the Harvesting level, plus 10 each for
      // lasting and watered, plus 5 with a mower. A watered sickle harvest at level 3 gives
      // 5+6+10=21. Each success lowers remaining, and the plot is removed at its last yield.
      if(game.combatSkills.chance(game.testing.number("farming.harvest.percent",mower?10:5)+Professions.level(game,player.account,"Harvesting")*2+(plot.lasting?10:0)+(plot.watered>0?10:0)+(mower?5:0))){int picked=QuestBenefits.quantity(player.account,1);game.loot.award(player,plot.cell,plot.herb,picked);total+=picked;if(plot.remaining<=1)game.ground.plots.remove(plot.id);else game.ground.plots.put(plot.id,new Plot(plot.id,plot.cell,plot.herb,plot.owner,plot.planted,plot.watered,plot.quick,plot.lasting,plot.remaining-1));}
    }
    // The message is skipped when nothing was ready, so idle mower passes stay silent.
    Professions.award(game,player,"Harvesting",total);game.store.saveGround(game.ground.properties(),player.account);if(!ready.isEmpty())game.event(player,"Harvested "+total+" herbs.");
  }
  /**
   * Removes plots once now reaches their expiry, including unwatered ones.
   */
  static void expire(Game game,long now){game.ground.plots.values().removeIf(plot->now>=plot.expires());}
  /**
   * While mowing, runs one mower pass every farming.mower.seconds (default 5). Mowing stops
   * instead when the player is in combat or no longer carries a mower.
   */
  static void tick(Game game,Game.Player player,long now)throws IOException{if(!player.mowing||now-player.lastMowAt<game.testing.number("farming.mower.seconds",5)*1000){}else{player.lastMowAt=now;if(player.target.isEmpty()&&!ToolInstances.carried(player.account,MOWER).isEmpty())mow(game,player,now,true);else{player.mowing=false;game.event(player,"Mower stopped.");}}}
  /**
   * Each purchase adds 1,000 units. Water costs 200,000 gold and sapropel 400,000 gold, each sold
   * only in its own room. Potash costs one farm_nugget instead of money, so its zero price passes
   * the platinum check.
   */
  static void supplies(Game game,Game.Player player,String kind)throws IOException{Game.require(player.target.isEmpty(),"Finish combat first.");String item;long price;if(kind.equals("water")){Game.require(player.account.room==2136,"Buy water at The Oathwater Banks #2136.");item=WATER;price=200_000;}else if(kind.equals("sapropel")){Game.require(player.account.room==795,"Buy Sapropel at The Fallen God's Mire #795.");item=SAPROPEL;price=400_000;}else if(kind.equals("potash")){Game.require(game.world.rooms.get(player.account.room).region().equals("Chainbreak Docks"),"Visit Sailor Lee in Chainbreak Docks.");item=POTASH;price=0;Game.require(player.account.count("farm_nugget")>0,"Bring one Titanium Nugget from an artifact alchemist to Sailor Lee.");}else throw new IllegalArgumentException("Choose water, sapropel or potash.");Game.require(player.account.count(item)+1000<=Account.stackLimit(item),"Supply stack is full.");game.carrying.requireSpace(player.account,item,1000);boolean platinum=kind.equals("potash");Game.require(Amounts.has(platinum?player.account.platinum:player.account.gold,price),platinum?"Not enough Titanium.":"Not enough gold.");if(platinum)player.account.add("farm_nugget",-1);else player.account.gold=player.account.gold.subtract(Amounts.n(price));player.account.add(item,1000);game.store.saveGround(game.ground.properties(),player.account);game.event(player,"Received 1,000 "+game.world.items.get(item).name()+(platinum?" for one Titanium Nugget.":" for "+price+" gold."));}
  /**
   * Seconds are rounded up by adding 999 ms, so 61,001 ms shows 1:02. Unripe plots show time to
   * ready and ripe ones time to expiry. An unwatered plot shows only that it needs water.
   */
  static void inspect(Game game,Game.Player player,long now){expire(game,now);var plots=game.ground.plots.values().stream().filter(plot->plot.cell==player.account.room).toList();if(plots.isEmpty()){game.event(player,"There are no planted crops on this square.");return;}for(Plot plot:plots){long seconds=Math.max(0,((now<plot.ready()?plot.ready():plot.expires())-now+999)/1000);game.event(player,game.world.items.get(plot.herb).name()+": "+(plot.watered==0?"needs water":(now<plot.ready()?"growing — ":"ready; harvest within ")+String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60)));}}
  static void state(Game game,Game.Player player,List<Wire.Frame> frames){
    // Only the three listed rooms get a supply merchant frame.
    String type=player.account.room==2136?"water":player.account.room==795?"sapropel":player.account.room==2707?"potash":"";if(!type.isEmpty())frames.add(Wire.of("MOB","supply:"+type,type.equals("potash")?"Sailor Lee":type.equals("water")?"Water Supplier":"Sapropel Supplier",1,1,"",0,"Farming supplies — select and interact.","",false,false,"",0,""));
    long now=System.currentTimeMillis();String region=game.world.rooms.get(player.account.room).region();Map<Integer,Integer> states=new TreeMap<>();
    // Plots outside the player's region and expired plots are skipped without being removed. When
    // a square holds several plots, the highest state wins: 2 ready, then 1 unwatered, then 0
    // growing.
    for(Plot plot:game.ground.plots.values()){World.Room room=game.world.rooms.get(plot.cell);if(room==null||!room.region().equals(region)||plot.expires()<=now)continue;int state=now>=plot.ready()?2:plot.watered==0?1:0;states.merge(plot.cell,state,Math::max);}
    states.forEach((cell,state)->frames.add(Wire.of("FARM_CELL",cell,List.of("Growing","Needs water","Ready to harvest").get(state))));
  }
}
