/*
 * Coordinates group play: which players count as grouped, group movement led by the leader,
 * joining and protecting allies in fights, and sharing experience from a kill. tick() clears
 * protection links that no longer hold, lets auto-assist players join an ally's fight, and lets a
 * protecting member intercept a creature attacking the protected player. experience() uses
 * recipients() and weight() to divide a creature's reward among eligible members.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class GroupCombat {
    final Game game;
    GroupCombat(Game game){this.game=game;}

    /**
     * Resolves the target to an online player's account name when one matches, otherwise uses the
     * text as given. A player always counts as together with themselves.
     */
    boolean together(Game.Player player,String target){Game.Player other=player(target);String name=other==null?target:other.account.name;return player.account.name.equals(name)||game.social.groups.getOrDefault(player.account.name,Set.of()).contains(name);}
    Game.Player player(String target){return game.players.values().stream().filter(p->p.account.matchesName(target)).findFirst().orElse(null);}
    /**
     * An ungrouped player travels alone. In a group only the leader may move, taking connected
     * members in the same room, and the move is refused if any of them is fighting, trapped or
     * stunned.
     */
    List<Game.Player> travellers(Game.Player player){Set<String> members=game.social.groups.get(player.account.name);if(members==null)return List.of(player);Game.require(game.social.leader(player.account.name).equals(player.account.name),"The group leader controls movement; leave the group to travel alone.");List<Game.Player> result=game.players.values().stream().filter(p->p.connected&&members.contains(p.account.name)&&p.account.room==player.account.room).toList();Game.require(result.stream().allMatch(p->p.target.isEmpty()&&Magic.effect(p.account,"Trap",System.currentTimeMillis())==0&&Magic.effect(p.account,"Stunned",System.currentTimeMillis())==0),"Wait until your nearby group members can move.");return result;}
    /**
     * openingStrike is set only when neither side is fighting yet and the creature is at full hp.
     * The creature's target is claimed only if it had none.
     */
    void engage(Game.Player player,Game.Mob mob){Game.require(!game.tournaments.member(player.account),"Only tournament opponents may be fought during a tournament.");Game.require(!World.combatSafe(game.world.rooms.get(player.account.room)),"Combat is not allowed in this safe location.");Game.require(mob!=null&&mob.hp>0&&mob.room==player.account.room,"That creature is not here.");Game.require(mob.target.isEmpty()||game.estates.boss.allowed(player,mob)||together(player,mob.target),"That creature is fighting a different group.");Game.require(!player.target.startsWith("player:"),"Finish the player fight before engaging a creature.");player.openingStrike=player.target.isEmpty()&&mob.target.isEmpty()&&mob.hp==mob.maxHp;player.target=mob.id;if(mob.target.isEmpty())mob.target=player.account.name;player.magicCombat=false;player.route.clear();player.resting=false;game.event(player,"You engage "+mob.label()+".");}
    /**
     * Joins the ally's current fight, going through the player-fight rules when the ally's target
     * has the "player:" prefix and through engage() otherwise.
     */
    void assist(Game.Player player,String target){Game.Player ally=player(target);Game.require(ally!=null&&ally!=player&&ally.connected&&ally.account.room==player.account.room&&together(player,target),"Select a group member here.");Game.require(!ally.target.isEmpty(),"That member is not fighting.");if(ally.target.startsWith("player:")){Game.Player foe=game.pvp.target(ally.target);Game.require(game.pvp.eligible(player,foe),"You cannot join that player fight.");Game.require(player.target.isEmpty()||player.target.equals(ally.target),"Finish your current fight first.");game.pvp.engage(player,foe,false);}else engage(player,game.mobs.get(ally.target));}
    /**
     * An empty target stops protection; otherwise only a connected group member in the same room
     * can be protected.
     */
    void protect(Game.Player player,String target){if(target.isEmpty()){player.protecting="";game.event(player,"Protection stopped.");return;}Game.Player ally=player(target);Game.require(ally!=null&&ally!=player&&ally.connected&&ally.account.room==player.account.room&&together(player,target),"Select a group member here.");player.protecting=ally.account.name;game.event(player,"Protecting "+ally.account.label()+".");}

    void tick(){
        for(Game.Player player:game.players.values()){
            // Protection is dropped as soon as either side disconnects, changes room or leaves the
            // group.
            if(!player.protecting.isEmpty()){Game.Player ally=player(player.protecting);if(!player.connected||ally==null||!ally.connected||ally.account.room!=player.account.room||!together(player,ally.account.name))player.protecting="";}
            // Auto-assist only runs for accounts that enabled it.
            if(player.connected&&player.account.autoAssist&&player.target.isEmpty()&&Magic.effect(player.account,"Stunned",System.currentTimeMillis())<=0)for(Game.Player ally:game.players.values())
                if(ally!=player&&ally.connected&&ally.account.room==player.account.room&&together(player,ally.account.name)&&!ally.target.isEmpty()){if(ally.target.startsWith("player:")){Game.Player foe=game.pvp.target(ally.target);if(game.pvp.automatic(player,foe)){game.pvp.engage(player,foe,false);break;}}Game.Mob mob=game.mobs.get(ally.target);if(mob!=null&&mob.hp>0&&!World.combatSafe(game.world.rooms.get(mob.room))&&!game.tournaments.member(player.account)){engage(player,mob);break;}}
        }
        // Each living, engaged creature is intercepted by at most one guard per tick, the first in
        // game.players order.
        for(Game.Mob mob:game.mobs.values()){
            if(mob.hp<=0||mob.target.isEmpty())continue;
            // A guard must be idle or already fighting this creature, and must protect exactly the
            // creature's current target. The chance defaults to 100 percent.
            for(Game.Player guard:game.players.values())
                if(guard.connected&&guard.account.hp>0&&guard.protecting.equals(mob.target)&&guard.account.room==mob.room&&(guard.target.isEmpty()||guard.target.equals(mob.id))&&!game.tournaments.member(guard.account)&&Magic.effect(guard.account,"Stunned",System.currentTimeMillis())==0&&game.combatSkills.chance(game.testing.number("group.protect.chance.percent",100))){
                    engage(guard,mob);mob.target=guard.account.name;game.event(guard,"You intercept "+mob.label()+" for "+guard.protecting+".");break;}
        }
    }

    /**
     * Collects connected, living group members in the creature's room, sorted by name so the share
     * division is repeatable.
     */
    List<Game.Player> recipients(Game.Player killer,Game.Mob mob){
        List<Game.Player> eligible=new ArrayList<>();
        for(Game.Player member:game.players.values())if(member.connected&&member.account.hp>0&&member.account.room==mob.room&&together(killer,member.account.name))eligible.add(member);
        // The killer always receives a share, even if dead or elsewhere.
        if(!eligible.contains(killer))eligible.add(killer);
        int highest=eligible.stream().mapToInt(p->Math.max(1,p.account.level)).max().orElse(1);
        // Members below half the highest level are dropped. With a highest level of 30, level 14
        // is removed (28 < 30) and level 15 stays (30).
        eligible.removeIf(p->p!=killer&&Math.max(1,p.account.level)*2L<highest);
        eligible.sort(Comparator.comparing(p->p.account.name));return eligible;
    }
    /**
     * A config value of 0 gives every member equal weight; otherwise weight is the level, at least
     * 1.
     */
    long weight(Game.Player player){return game.testing.integer("group.xp.weight.by.level",1)==0?1:Math.max(1,player.account.level);}
    void experience(Game.Player killer,Game.Mob mob){
        List<Game.Player> recipients=recipients(killer,mob);long totalWeight=recipients.stream().mapToLong(this::weight).sum(),base=(long)mob.reward*BonusEvent.multiplier(game);
        // Each share is taken from the remaining base and weight, so the shares add up exactly to
        // the base. With base 100 and weights 1 and 2: 100×1/3 = 33, then 67×2/2 = 67. A 10
        // percent charm turns 67 into round(73.7) = 74, and the familiar's cut is taken from that
        // before XP is added.
        for(Game.Player member:recipients){long share=base*weight(member)/totalWeight;base-=share;totalWeight-=weight(member);double charm=Math.max(QuestBenefits.power(member.account,"Experience Reward"),QuestBenefits.power(member.account,"Divine Reward"));long gained=Math.max(0,Math.round(share*(1.0+charm/100.0)));Familiars.assist(game,member,mob);long companion=Familiars.experience(member,mob,gained);if(companion<gained)game.combatEvent(member,member.account.familiar+" gains "+(gained-companion)+" XP. Train at a Guild of Familiars to level up.");gained=companion;member.account.xp=member.account.xp.add(Amounts.n(gained));Herbalism.hunted(game,member,mob,gained);game.combatEvent(member,"Victory: +"+gained+" XP.");}
    }
}
