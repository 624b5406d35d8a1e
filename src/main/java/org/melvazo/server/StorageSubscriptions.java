/*
 * Manages paid storage extensions: a personal inn tier kept in the account's premium map and a
 * clan storage tier kept in shared Properties under a per-clan prefix. Both settle lazily, so
 * expired time is billed only when a command or status call runs settle first; each billed day or
 * period extends from the old end time, not from now. Inn fees come from account platinum. Clan
 * fees come from the clan treasury property and are also passed to ClanProgression.award.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class StorageSubscriptions {
    static final long DAY=86_400_000L;static final String BASE="storageSubscription.";
    /**
     * A missing inn.until reads as 0, which counts as never subscribed and inactive.
     */
    static long innUntil(Account account){return Long.parseLong(account.premium.getOrDefault("inn.until","0"));}
    static boolean innActive(Account account,long now){return innUntil(account)>now;}
    /**
     * While active, slots rise to at least 600; otherwise the building's base capacity applies.
     */
    static int innSlots(Account account,int base,long now){return innActive(account,now)?Math.max(600,base):base;}
    /**
     * Allowance is 200 + 2×level, or 6000 + 2×level while active; a level-10 player gets 220 or
     * 6020.
     */
    static long innCount(Account account,long now){return(innActive(account,now)?6000L:200L)+2L*account.level;}
    static boolean settleInn(Account account,long now){
        long until=innUntil(account);
        // Settles only an expired subscription that has renewal turned on; an active or
        // never-started one is left alone.
        if(until==0||until>now||!Boolean.parseBoolean(account.premium.getOrDefault("inn.renew","false")))return false;
        // Billed days are whole elapsed days plus one, e.g. 1.5 days after expiry gives 2; the
        // amount paid is capped by available platinum.
        long days=(now-until)/DAY+1;long paid=account.platinum.min(BigInteger.valueOf(days)).longValue();
        account.platinum=account.platinum.subtract(BigInteger.valueOf(paid));
        // The end advances from the old end, so a short payment can leave it still in the past and
        // the subscription inactive.
        account.premium.put("inn.until",Long.toString(until+paid*DAY));
        // Renewal is switched off once the player could not cover every billed day.
        if(paid<days)account.premium.put("inn.renew","false");
        // Returns true even when nothing could be paid.
        return true;
    }
    static boolean innCommand(Game game,Game.Player player,String text)throws IOException{
        List<String> command=ChatArguments.parse(text);String verb=command.get(0);
        if(!Set.of("\\inncheck","\\inncancel","\\innstatus").contains(verb))return false;
        Game.require(command.size()==1,"This command takes no arguments.");
        // Settles first, so cancel and check act on the current paid state.
        Account a=player.account;long now=System.currentTimeMillis();settleInn(a,now);
        if(verb.equals("\\inncancel"))a.premium.put("inn.renew","false");
        else if(verb.equals("\\inncheck")){
            if(!innActive(a,now)){
                // Only an inactive subscription costs 30 up front for 30 days; on an active one,
                // check just turns renewal on.
                Game.require(a.platinum.compareTo(BigInteger.valueOf(30))>=0,"Extended inn costs 30 Titanium for 30 days, then 1 Titanium per day.");
                a.platinum=a.platinum.subtract(BigInteger.valueOf(30));a.premium.put("inn.until",Long.toString(now+30*DAY));
            }
            a.premium.put("inn.renew","true");
        }
        game.store.save(a);
        game.event(player,"Inn: "+innSlots(a,game.buildings.innCapacity,now)+" stacks / "+innCount(a,now)+" stack allowance. "+(innActive(a,now)
            ?"Paid through "+Instant.ofEpochMilli(innUntil(a))+". Automatic renewal: "+a.premium.getOrDefault("inn.renew","false")+"."
            :"Standard capacity. Excess items remain available for withdrawal."));
        return true;
    }

    static String base(String id) { return ClanCommands.prefix(id)+BASE; }
    static long until(Properties props,String id) { return ClanProgression.time(props,base(id)+"until"); }
    static int tier(Properties props,String id) { return Integer.parseInt(props.getProperty(base(id)+"tier","1")); }
    static boolean active(Properties props,String id,long now) { return until(props,id)>now; }
    /**
     * One billing period is a day stretched by the clan bonus percent, e.g. bonus 20 gives 1.2
     * days.
     */
    static long period(Properties props,String id) { return DAY*(100+ClanProgression.bonus(props,id))/100; }
    /**
     * Per-period renewal cost is 1 + 2×(tier−1), so tier 3 costs 5.
     */
    static long cost(Properties props,String id) { return 1+2L*(tier(props,id)-1); }
    static long count(Properties props,String id,long now) {
        // Active allowance is 10,000 + 40,000×(tier−1); inactive it is ten times the clan's
        // standard slots.
        return active(props,id,now)?10_000+40_000L*(tier(props,id)-1):ClanProgression.slots(props,id)*10L;
    }
    static int slots(Properties props,String id, long now) {
        return active(props,id,now)?1000:ClanProgression.slots(props,id);
    }

    static boolean settle(Properties props,String id,long now) {
        String base=base(id);long until=until(props,id);
        if(until==0||until>now||!Boolean.parseBoolean(props.getProperty(base+"renew","false")))return false;
        long days=(now-until)/period(props,id)+1,cost=cost(props,id);String key=ClanCommands.prefix(id)+"platinum";
        // Periods paid are the treasury divided by cost, capped at periods owed, e.g. treasury 7,
        // cost 3, owed 4 gives 2.
        BigInteger treasury=ClanCommands.value(props,key);long paid=treasury.divide(BigInteger.valueOf(cost)).min(BigInteger.valueOf(days)).longValue();
        if(paid>0){BigInteger charge=BigInteger.valueOf(paid).multiply(BigInteger.valueOf(cost));props.setProperty(key,treasury.subtract(charge).toString());props.setProperty(base+"until",Long.toString(until+paid*period(props,id)));ClanProgression.award(props,id,charge);}
        if(paid<days)props.setProperty(base+"renew","false");return true;
    }

    static void start(Properties props,String id,long now) {
        settle(props,id,now);String base=base(id);
        // An active subscription only has renewal switched back on; nothing is charged.
        if(active(props,id,now)){props.setProperty(base+"renew","true");return;}
        String key=ClanCommands.prefix(id)+"platinum";BigInteger treasury=ClanCommands.value(props,key);
        Game.require(treasury.compareTo(BigInteger.valueOf(30))>=0,"The clan treasury needs 30 Titanium for 30 days of extended storage.");
        props.setProperty(key,treasury.subtract(BigInteger.valueOf(30)).toString());props.setProperty(base+"tier","1");
        // A new subscription resets to tier 1 and runs 30 billing periods from now.
        props.setProperty(base+"until",Long.toString(now+30*period(props,id)));props.setProperty(base+"renew","true");
        ClanProgression.award(props,id,BigInteger.valueOf(30));
    }

    static void upgrade(Properties props,String id,long now) {
        Game.require(active(props,id,now),"Activate extended clan storage first.");
        // addExact throws rather than wrapping if the tier would overflow.
        int next=Math.addExact(tier(props,id),1);
        // Charges 2 per remaining paid period, rounded up, e.g. 2.5 periods left costs 6; the end
        // time itself is unchanged.
        BigInteger cost=BigInteger.valueOf((until(props,id)-now+period(props,id)-1)/period(props,id)).multiply(BigInteger.TWO);
        String key=ClanCommands.prefix(id)+"platinum";BigInteger treasury=ClanCommands.value(props,key);
        Game.require(treasury.compareTo(cost)>=0,"The upgrade costs "+cost+" Titanium for the remaining paid days, then adds 2 Titanium per day.");
        props.setProperty(key,treasury.subtract(cost).toString());props.setProperty(base(id)+"tier",Integer.toString(next));
        ClanProgression.award(props,id,cost);
    }

    static String status(Properties props,String id,long now) {
        return "Storage: "+slots(props,id,now)+" stacks / "+count(props,id,now)+" stack allowance. "+
            (active(props,id,now)?"Paid through "+Instant.ofEpochMilli(until(props,id))+"; renewal "+
            (Boolean.parseBoolean(props.getProperty(base(id)+"renew","false"))?cost(props,id)+" Titanium/day":"cancelled")+".":
            "Standard capacity; excess items can still be withdrawn.");
    }
}
