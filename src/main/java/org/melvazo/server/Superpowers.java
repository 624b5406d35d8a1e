/*
 * Implements four superpowers gained at level 50 or above by a turn-in quest or by infection. Each
 * superpower then advances through stages over time. normalize is the single place that advances
 * stages, and stage() calls it with the current time, so every combat modifier below reads an
 * up-to-date stage. Quest, item and combat hooks read and write the shared account fields
 * superpower, superpowerStage and superpowerUntil. Some values depend on whether the game's rules
 * cutoff falls before fixed dates, checked via game.rules.
 */
package org.melvazo.server;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.melvazo.net.Wire;

final class Superpowers {
    static final Set<String> NAMES=Set.of("Lycanthropy","Porphyria","Hysteria","Obsession");
    /**
     * Gives the material each quest consumes; "Rag" also matches items named "Rags" in both state
     * and quest.
     */
    static final Map<String,String>RESOURCES=Map.of("Lycanthropy","Basalt","Porphyria","Light Gem","Hysteria","Rag","Obsession","Rust");
    final Game game;Superpowers(Game game){this.game=game;}
    static final int QUEST_ROOM=546;
    void state(Game.Player player,List<Wire.Frame> out){
        // Quest frames are hidden entirely when the rules cutoff precedes the quest's start date.
        if(game.rules.cutoff().isBefore(java.time.LocalDate.of(2011,2,8)))return;
        Account a=player.account;boolean here=Set.of("Travelers Well","The Wayfarer's Well").contains(game.world.rooms.get(a.room).region());
        for(String power:new TreeSet<>(NAMES)){String item=RESOURCES.get(power);long count=game.world.items.values().stream()
            .filter(i->i.name().equalsIgnoreCase(item)||item.equals("Rag")&&i.name().equalsIgnoreCase("Rags"))
            .mapToLong(i->a.count(i.id())).sum();
            // Progress is capped at 25, and the quest is offered as claimable only to a level-50+
            // account without a superpower.
            out.add(Wire.of("QUEST","superpower:"+power,power,"",QUEST_ROOM,50,"",0,a.superpowerStage==0?"available":"complete",Math.min(25,count),25,
            "Bring 25 "+item+" to The Wayfarer's Well, then claim this quest here to gain stage 2. Stage 3 follows in one hour.","Stage 2 "+power,a.level>=50&&a.superpowerStage==0,0,"",QUEST_ROOM,"",0,false,"The Wayfarer's Well","The Wayfarer's Well",false,here));}
    }
    boolean revised(){return !game.rules.cutoff().isBefore(java.time.LocalDate.of(2011,2,18));}
    /**
     * Loops so several missed transitions catch up at once: stage 1 ending at T, seen at T+13h,
     * becomes stage 2 until T+12h and then stage 3 with no end time.
     */
    void normalize(Account a,long now){while(a.superpowerStage>0&&a.superpowerStage<3&&now>=a.superpowerUntil){a.superpowerStage++;a.superpowerUntil=a.superpowerStage==3?0:a.superpowerUntil+12*3_600_000L;
        for(Game.Player player:game.players.values())if(player.account==a)game.event(player,a.superpower+" advances to stage "+a.superpowerStage+".");}}
    /**
     * is() counts a superpower only from stage 2 upward, so stage 1 grants no effects.
     */
    int stage(Account a){normalize(a,System.currentTimeMillis());return a.superpowerStage;}boolean is(Account a,String p){return a.superpower.equals(p)&&stage(a)>=2;}
    boolean healingAllowed(Account a){return a.superpowerStage==0||!game.rules.cutoff().isBefore(java.time.LocalDate.of(2011,2,8));}
    /**
     * Infection applies only when the victor is level 50+ with no superpower and the defeated
     * account holds a known one at stage 2 or higher.
     */
    void infect(Game.Player player,Account other,long now){normalize(other,now);Account a=player.account;if(a.level<50||a.superpowerStage!=0||other.superpowerStage<2||!NAMES.contains(other.superpower))return;
        a.superpower=other.superpower;a.superpowerStage=1;a.superpowerUntil=now+6*3_600_000L;game.event(player,"You acquire "+a.superpower+" at stage 1 after defeating its carrier.");
    }
    void quest(Game.Player player,String power,long now){Account a=player.account;
        Game.require(!game.rules.cutoff().isBefore(java.time.LocalDate.of(2011,2,8)),"These quests became available in February 2011.");
        Game.require(NAMES.contains(power),"Choose Lycanthropy, Porphyria, Hysteria or Obsession.");
        Game.require(Set.of("Travelers Well","The Wayfarer's Well").contains(game.world.rooms.get(a.room).region()),"Visit Travelers Well for this quest.");
        Game.require(player.target.isEmpty(),"Finish combat first.");Game.require(a.level>=50,"Level 50 is required.");
        Game.require(a.superpowerStage==0,"Remove your current superpower first.");String item=RESOURCES.get(power);
        List<String> ids=game.world.items.values().stream().filter(i->i.name().equalsIgnoreCase(item)||item.equals("Rag")&&i.name().equalsIgnoreCase("Rags")).map(World.Item::id).toList();
        Game.require(ids.stream().mapToLong(a::count).sum()>=25,"This quest requires 25 "+item+".");
        // Removes the 25 items across all matching item ids in iteration order until the full
        // amount is taken.
        int need=25;for(String id:ids){int amount=Math.min(need,a.count(id));a.add(id,-amount);need-=amount;}
        // Starts at stage 2 with a one-hour timer, after which normalize moves it to stage 3.
        a.superpower=power;a.superpowerStage=2;a.superpowerUntil=now+3_600_000L;
        game.event(player,power+" acquired at stage 2. Stage 3 begins in 60:00.");
    }
    boolean use(Game.Player player,World.Item item,long now){String name=item.name();
        // Any other item returns false so the caller can handle it normally.
        if(!Set.of("Holy Water","Holly Water","Aspen Cross","Holy Grail","Cursed Water").contains(name))return false;
        Account a=player.account;normalize(a,now);Game.require(a.count(item.id())>0,"You do not carry that item.");
        Game.require(a.superpowerStage>0,"You have no superpower to change.");
        // Cursed Water forces stage 3 immediately and clears the timer.
        if(name.equals("Cursed Water")){Game.require(a.superpowerStage<3,"Your superpower is already stage 3.");a.superpowerStage=3;a.superpowerUntil=0;}
        else{Game.require(name.equals("Holy Water")||name.equals("Holly Water")?a.superpowerStage==1:
            name.equals("Aspen Cross")?a.superpowerStage==2||a.superpowerStage==3&&a.level<300:a.superpowerStage==3,"This cure does not work on your current stage.");
            a.superpower="";a.superpowerStage=0;a.superpowerUntil=0;}
        // One item is consumed only after every check has passed.
        a.add(item.id(),-1);game.event(player,"You use "+name+".");return true;}
    int evasion(Account defender){if(stage(defender)!=3)return 0;return defender.superpower.equals("Obsession")?15:
        defender.superpower.equals("Porphyria")||defender.superpower.equals("Hysteria")?(revised()?15:25):0;}
    int accuracy(Account attacker){return stage(attacker)==3&&(attacker.superpower.equals("Lycanthropy")||attacker.superpower.equals("Obsession"))?15:0;}
    boolean mobEligible(Account a,Game.Mob mob){return !mob.unique&&mob.level>=0&&a.level-mob.level>=20;}
    boolean landed(Account attacker,Account defender,boolean physical){
        // A successful accuracy roll lands the hit before evasion is ever rolled; with neither
        // roll succeeding, the physical flag decides.
        if(game.combatSkills.chance(accuracy(attacker)))return true;
        if(game.combatSkills.chance(evasion(defender)))return false;
        return physical;
    }
    boolean landed(Account attacker,Game.Mob defender,boolean physical){
        // Against mobs, the accuracy roll applies only to non-unique mobs at least 20 levels below
        // the attacker.
        return QuestBenefits.power(attacker,"Unexcelled Accuracy")>0||(mobEligible(attacker,defender)&&game.combatSkills.chance(accuracy(attacker)))||physical;
    }
    int outgoing(Account a,int gross){
        // Obsession replaces damage with a uniform roll from 1 to gross.
        if(is(a,"Obsession")&&gross>0)gross=1+game.random.nextInt(gross);
        // Non-positive damage returns before any leech, so misses restore nothing.
        if(gross<=0)return gross;a.hp=Math.min(game.maxHp(a),Magic.bounded((long)a.hp+game.world.equipment.bonus(a,"vampire")));
        a.mana=Math.min(game.magic.maxMana(a),Magic.bounded((long)a.mana+game.world.equipment.bonus(a,"understanding")));
        // Porphyria heals 15% of damage dealt, or 30% at stage 3, e.g. 200 damage heals 60 at
        // stage 3.
        if(is(a,"Porphyria"))a.hp=Math.min(game.maxHp(a),Magic.bounded(a.hp+(long)gross*(stage(a)==3?30:15)/100));
        if(is(a,"Hysteria"))a.mana=Math.min(game.magic.maxMana(a),Magic.bounded(a.mana+(long)gross*(stage(a)==3?10:5)/100));
        return gross;}
    /**
     * Soak is capped at 100, so damage never goes negative; 15 soak turns 100 damage into 85.
     */
    int incoming(Account a,int gross){int superpower=is(a,"Lycanthropy")?15:(is(a,"Obsession")&&!game.rules.cutoff().isBefore(java.time.LocalDate.of(2011,2,8))?(stage(a)==3?15:10):0);
        int soak=Math.min(100,Genetics.rating(a,"Soaking",superpower+game.world.equipment.bonus(a,"soaking"),System.currentTimeMillis()));
        return Magic.bounded((long)gross*(100-soak)/100);}
    int suppression(Account a){return Genetics.rating(a,"Suppression",game.world.equipment.bonus(a,"suppression")+
        ((is(a,"Porphyria")||is(a,"Hysteria"))?(stage(a)==3?15:10):0),System.currentTimeMillis());}
    boolean suppress(Account a){return game.combatSkills.chance(suppression(a));}
    int manaMultiplier(Account a){return stage(a)==3&&(is(a,"Porphyria")||is(a,"Hysteria"))?3:1;}
    int extraLife(Account a){return is(a,"Obsession")&&stage(a)==2?10:0;}
    /**
     * Every fourth tick, Lycanthropy restores 10% of max HP, or 20% at stage 3, without exceeding
     * the maximum.
     */
    void tick(Game.Player player,long now){normalize(player.account,now);if(game.ticks%4==0&&is(player.account,"Lycanthropy"))player.account.hp=Math.min(game.maxHp(player.account),Magic.bounded(player.account.hp+(long)game.maxHp(player.account)*(stage(player.account)==3?20:10)/100));}
}
