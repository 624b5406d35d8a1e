/*
 * Runs a weekend event that scatters sphere items as ground loot across hunting rooms grouped by
 * kingdom, and manages the timed gifts that a bottle item grants. The constructor builds the
 * kingdom-to-rooms map once. tick checks the configured weekend hours and calls spawn at most once
 * per hour window, which is recorded in treasure state. use fills one of ten gift slots in the
 * account's premium data, and active, boost and state read those slots back.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.melvazo.net.Wire;

final class SphereEvent {
    static final List<String> SPHERES = List.of("32736", "32737", "32735", "32738", "32734");
    static final String BOTTLE = "11470";
    final Game g;
    /**
     * Maps each kingdom name to its sorted room ids. It stays empty when the region file is
     * absent, which makes tick return early and spawn fail its check.
     */
    final Map<String, List<Integer>> kingdoms = new TreeMap<>();
    SphereEvent(Game game) throws IOException {
        g=game;
        Path map=g.dataPath.resolve("region-realms.tsv");
        if (!Files.exists(map)) return;
        Map<String,String> regions=new HashMap<>();
        // A line counts only if it is non-blank, does not start with #, and splits into exactly
        // two tab fields: region, then kingdom. A later duplicate region overwrites an earlier
        // one.
        for (String line:Files.readAllLines(map)) if (!line.isBlank()&&!line.startsWith("#")) { String[] a=line.split("\t"); if(a.length==2) regions.put(a[0],a[1]); }
        for (World.Room room:g.world.rooms.values()) {
            String kingdom=regions.get(room.region());
            if (kingdom==null||!room.kind().equals("HUNT")||room.region().equals("The Fractured Seal")||room.z()!=0) continue;
            kingdoms.computeIfAbsent(kingdom,__->new ArrayList<>()).add(room.id());
        }
        // Sorting gives a stable base order, and spawn shuffles copies of it.
        kingdoms.values().forEach(Collections::sort);
    }
    void spawn(long now) throws IOException {
        Game.require(SPHERES.stream().allMatch(g.world.items::containsKey),"Sphere items are unavailable.");
        Game.require(!kingdoms.isEmpty(),"No retained kingdoms available.");
        // Removes the stacks from any earlier spawn so that sets do not pile up across windows.
        g.ground.stacks.keySet().removeIf(id->id.startsWith("sphere-event-"));
        int placed=0;
        for(var entry:kingdoms.entrySet()) {
            List<Integer> rooms=new ArrayList<>(entry.getValue());
            Collections.shuffle(rooms,g.random);
            // Each kingdom gets five spheres times the configured number of sets, clamped to
            // 1..20. The default of 4 gives 20 stacks, which cycle through the shuffled rooms and
            // the sphere list by index.
            for(int i=0;i<SPHERES.size()*Math.max(1,Math.min(20,g.testing.integer("spheres.sets.per.realm",4)));i++) {
                String id="sphere-event-"+UUID.randomUUID();
                g.ground.stacks.put(id,new GroundLoot.Stack(id,rooms.get(i%rooms.size()),SPHERES.get(i%SPHERES.size()),1));
                placed++;
            }
        }
        g.treasure.state.setProperty("spheres.window",window(now));
        g.store.saveEventGround(g.treasure.state,g.ground.properties());
        g.announcement("You hear the Sphere Spirit's lament. Spheres of Fate have appeared at random places across the kingdoms. Take a complete set to the Healer at The Wayfarer's Well.");
    }
    /**
     * The key is the date plus the hour in the event zone, so repeated ticks within the same hour
     * produce the same value.
     */
    static String window(long now) { ZonedDateTime z=Instant.ofEpochMilli(now).atZone(AutomaticTournaments.ZONE); return z.toLocalDate()+"-"+z.getHour(); }
    void tick(long now) throws IOException {
        if(g.testing.integer("spheres.enabled",1)==0||kingdoms.isEmpty()) return;
        ZonedDateTime z=Instant.ofEpochMilli(now).atZone(AutomaticTournaments.ZONE);
        if(z.getDayOfWeek()!=DayOfWeek.SATURDAY&&z.getDayOfWeek()!=DayOfWeek.SUNDAY) return;
        Set<Integer> hours=new HashSet<>();
        // The defaults are hours 13, 17 and 21.
        for(int i=1;i<=3;i++) hours.add(g.testing.integer("spheres.hour."+i,9+4*i));
        // Matching the stored window prevents a second spawn within the same hour.
        if(hours.contains(z.getHour())&&!window(now).equals(g.treasure.state.getProperty("spheres.window"))) spawn(now);
    }
    static int active(Account a, long now) {
        int count=0;
        // Each slot holds an expiry time in milliseconds, and a slot counts while that time is
        // still in the future.
        for(int i=0;i<10;i++) if(PremiumDevices.number(a,"sphere.gift."+i)>now) count++;
        return count;
    }
    /**
     * Each active gift adds 5%: three gifts turn 100 into 115 before the bounding and the other
     * boosts are applied.
     */
    static int boost(Account a,int amount) { return LegacyQuestItems.boost(a,WeeklyEvents.boost(a,Magic.bounded(amount*(1+active(a,System.currentTimeMillis())*0.05)))); }
    static boolean use(Game g,Game.Player p,String item) {
        if(!item.equals(BOTTLE)) return false; long now=System.currentTimeMillis(); Game.require(p.account.count(item)>0,"You do not carry a Sphere Spirit Bottle.");
        // The first slot whose expiry has passed, or is unset, is reused.
        int slot=-1; for(int i=0;i<10;i++) if(PremiumDevices.number(p.account,"sphere.gift."+i)<=now){slot=i;break;}
        Game.require(slot>=0,"You already have ten active Sphere Spirit gifts."); p.account.add(item,-1);
        // The expiry is set to five days after now, in milliseconds.
        p.account.premium.put("sphere.gift."+slot,Long.toString(now+5L*24*60*60*1000)); g.event(p,"Spirit of the Five Spheres: +5% maximum life and mana for five days."); return true;
    }
    static void state(Game.Player p,List<Wire.Frame> out) {
        long now=System.currentTimeMillis();
        for(int i=0;i<10;i++){long end=PremiumDevices.number(p.account,"sphere.gift."+i);if(end>now) out.add(Wire.of("PRESENT","Spirit of the Five Spheres "+(i+1),"item-titan41-467.png",end,"+5% maximum HP and MP"));}
    }
}
