/*
 * Runs the religion rules for faiths tied to altar rooms and heart items. It loads tunables from
 * religion.properties, handles adopting and disowning at an altar, restores penalty points with a
 * heart, and gives monsters a random faith and skill. Every player-side combat method reads
 * skills, which returns nothing unless active holds, so inactive followers roll against zero.
 * Monster attacks go through mobPhysical, then resolveMobPhysical and counter, and kills feed
 * reward and heart drops. Adoption and disownment are saved through the store together with the
 * shared conflict state.
 */
package org.melvazo.server;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.melvazo.net.Wire;

final class Religion {
    /**
     * Milliseconds in 24 hours; both the adopt/disown cooldown and the heart cooldown compare
     * elapsed wall-clock time against it.
     */
    static final long DAY = 86_400_000L;
    /**
     * Maps each heart item id to the faith it belongs to; adoption consumes a matching heart and
     * useHeart refuses hearts of another faith.
     */
    static final Map<String, String> HEARTS = Map.of("386", "Sun", "3901", "Order", "387", "Moon", "3900", "Chaos");
    record HeartDrop(String item, String name, String region) {}
    /**
     * Each entry names the monster and region, matched case-insensitively, whose kill can drop
     * that heart item.
     */
    static final List<HeartDrop> DROPS = List.of(
            new HeartDrop("386", "Sinner", "Chapel of the Last Light"),
            new HeartDrop("387", "Zombie", "The Nameless Graves"),
            new HeartDrop("3901", "Repentant one", "Sanctum of the Fallen"),
            new HeartDrop("3900", "Rising Deadman", "The Crownfall Necropolis"));

    /**
     * Set once in the constructor from religion.properties; percentages are 0–100 and a zero
     * chance disables the roll.
     */
    final Game game; final boolean mobEnabled; final int mobChance, heartChance, heartGuarantee, maxMobLevel;
    Religion(Game game, Path data) throws IOException {
        this.game = game; Properties p = new Properties(); Path file = data.resolve("religion.properties");
        // A missing file is allowed and leaves every property at its default: monster faiths off,
        // chances 0, no guarantee, level cap 15. A non-numeric value throws NumberFormatException
        // from the parse calls below.
        if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        mobEnabled = Boolean.parseBoolean(p.getProperty("mob.enabled", "false"));
        mobChance = percent(p, "mob.chance.percent"); heartChance = percent(p, "heart.drop.chance.percent");
        heartGuarantee = Integer.parseInt(p.getProperty("heart.guarantee.after.kills", "0"));
        if (heartGuarantee < 0 || heartGuarantee > 10_000) throw new IOException("Heart guarantee must be 0–10000 kills");
        int max = Integer.parseInt(p.getProperty("mob.maximum.level", "15"));
        if (max < 1 || max > 30) throw new IOException("Religion monster level must be 1–30");
        // The configured cap is limited by the game rule, but that limit is never below 15; a file
        // value of 30 with a rule value of 10 gives min(30, max(15, 10)) = 15.
        maxMobLevel = Math.min(max, Math.max(15, game.rules.maximumMobReligion()));
    }
    private static int percent(Properties p, String k) throws IOException {
        // Rejects values outside 0–100 so rolls against nextInt(100) behave as percentages; absent
        // keys read as 0.
        int v = Integer.parseInt(p.getProperty(k, "0")); if (v < 0 || v > 100) throw new IOException("Invalid probability " + k); return v;
    }
    String altar(World.Room r) {
        // Two fixed room ids are treated as the Order and Chaos altars; any other room yields an
        // empty string, which the set check rejects, so the room name decides.
        String explicit = r.id() == 4304 ? "Order" : r.id() == 2655 ? "Chaos" : "";
        if (Set.of("Sun", "Moon", "Order", "Chaos").contains(explicit)) return explicit;
        // Returns the empty string for every non-altar room, which callers treat as "no altar
        // here".
        return r.name().equals("Altar of the Sun") ? "Sun" : r.name().equals("Altar of the Moon") ? "Moon" : "";
    }
    /**
     * A follower is active only with a faith, fewer than 3 penalty points, and when Amounts.has
     * accepts their experience against the negated requirement of the level below their current
     * one.
     */
    boolean active(Account a){ return !a.religion.isEmpty()&&a.religionPenalties<3&&Amounts.has(a.religionXp,-Progression.religionXp(Math.max(0,a.religionLevel-1)));}
    boolean execute(Game.Player player, Wire.Frame frame) throws IOException {
        // Returns false for other ops so the caller can route the frame elsewhere; both handled
        // ops expect exactly one field equal to the player's current room id.
        if(!Set.of("RELIGION_ADOPT","RELIGION_DISOWN").contains(frame.op())) return false;
        Game.require(frame.fields().size()==1&&Integer.toString(player.account.room).equals(frame.at(0)),"Visit this altar first.");
        String faith=altar(game.world.rooms.get(player.account.room)); Game.require(!faith.isEmpty(),"Visit a religion altar."); Game.require(player.target.isEmpty(),"Finish combat first.");
        // A zero timestamp means the faith was never changed, so the first adoption is not
        // delayed; otherwise 24 hours must pass since the last adopt or disown.
        Account a=player.account; long now=System.currentTimeMillis(); Game.require(a.religionChangedAt==0||now-a.religionChangedAt>=DAY,"You may adopt or disown once every 24 hours.");
        // Heart ids are sorted as strings and the first one of this faith that the player carries
        // is consumed; if none is carried, the thrown message names the needed heart.
        if(frame.op().equals("RELIGION_ADOPT")){Game.require(a.religion.isEmpty(),"Disown your current religion before adopting another."); Game.require(a.level>=15,"Religion adoption requires combat level 15."); a.add(HEARTS.keySet().stream().sorted().filter(i->HEARTS.get(i).equals(faith)&&a.count(i)>0).findFirst().orElseThrow(()->new IllegalArgumentException("Bring a "+switch(faith){case "Sun"->"Sinner";case "Moon"->"Zombie";case "Order"->"Repentant";default->"Deadman";}+" Heart.")),-1); a.religion=faith; a.religionChangedAt=now; game.event(player,"You adopted the religion of the "+faith+".");}
        else{Game.require(a.religion.equals(faith),"Visit your own religion's altar."); Game.require(a.religionPenalties==0,"Restore your penalty points before disowning."); game.religiousConflict.ranks.reset(a); a.religion=""; a.religionLevel=0; a.religionXp=BigInteger.ZERO; a.cults.clear(); a.religionChangedAt=now; game.event(player,"Religion disowned. Religious levels, experience and cult lessons were lost.");}
        // Runs after either branch, so a new faith, or a disowning's cleared ranks, level,
        // experience and cult lessons, are saved together with the conflict state.
        game.store.saveReligiousConflict(game.religiousConflict.state,a); return true;
    }
    /**
     * Returns false for items that are not hearts so other item handlers can run. Only a use that
     * passes every check spends the heart, clears all penalty points at once and starts its own
     * 24-hour cooldown, separate from the adopt/disown one.
     */
    boolean useHeart(Game.Player player,String item){if(!HEARTS.containsKey(item))return false;Account a=player.account;Game.require(a.count(item)>0,"You do not carry that heart.");Game.require(a.religion.equals(HEARTS.get(item)),"This heart belongs to the other religion. Use Adopt at an altar to join first.");Game.require(a.religionPenalties>0,"There are no religion penalty points to restore.");Game.require(player.target.isEmpty(),"Finish combat before restoring religion.");long now=System.currentTimeMillis();Game.require(a.heartUsedAt==0||now-a.heartUsedAt>=DAY,"Regular religion hearts can be used once every 24 hours.");a.add(item,-1);a.religionPenalties=0;a.heartUsedAt=now;game.event(player,"Religion penalty points restored.");return true;}
    /**
     * Clears the previous roll first so a re-rolled monster never keeps an old faith. Trophy
     * monsters and those whose home room is combat-safe are skipped. Religion level grows by one
     * per 40 monster levels up to maxMobLevel, so level 200 gives 200/40+1 = 6. Magic skills and
     * Mental Strike mark the monster as a caster.
     */
    void roll(Game.Mob mob){mob.religion="";mob.religionLevel=0;mob.religionSkill="";if(!mobEnabled||mob.trophy||World.combatSafe(game.world.rooms.get(mob.home))||game.random.nextInt(100)>=mobChance)return;mob.religion=List.of("Sun","Moon","Order","Chaos").get(game.random.nextInt(4));mob.religionLevel=Math.min(maxMobLevel,mob.level/40+1);mob.religionSkill=List.of("Critical hit","Double hit","Triple hit","Sudden hit","Critical Magic","Double Magic","Triple Magic","Mental Strike").get(game.random.nextInt(8));if(mob.religionSkill.endsWith("Magic")||mob.religionSkill.equals("Mental Strike"))mob.caster=true;}
    /**
     * Pays only an active follower fighting a monster of another faith with a higher religion
     * level; monster level 6 against follower level 3 gives (6*3+1)/3+1 = 7. victory multiplies
     * this by the bonus-event multiplier before adding it to religion experience.
     */
    long reward(Account a,Game.Mob mob){return active(a)&&!mob.religion.isEmpty()&&!a.religion.equals(mob.religion)&&a.religionLevel<mob.religionLevel?((long)mob.religionLevel*a.religionLevel+1)/3+1:0;}
    // Heart drops keep a per-item miss counter so a drop is guaranteed after heartGuarantee misses.
    void victory(Game.Player player,Game.Mob mob){long award=reward(player.account,mob)*BonusEvent.multiplier(game);if(award>0){player.account.religionXp=player.account.religionXp.add(Amounts.n(award));game.combatEvent(player,"Religion experience +"+award+".");}for(HeartDrop drop:DROPS){if(mob.name.equalsIgnoreCase(drop.name)&&mob.region.equalsIgnoreCase(drop.region)&&heartChance>0){Game.Player receiver=game.social.lootRecipient(game,player,mob);String key="religion.heart.misses."+drop.item; int misses=Math.min(10_000,Integer.parseInt(receiver.account.premium.getOrDefault(key,"0")))+1;if(game.random.nextInt(100)<heartChance||(heartGuarantee>0&&misses>=heartGuarantee)){game.loot.award(receiver,mob.room,drop.item,1);receiver.account.premium.remove(key);}else receiver.account.premium.put(key,Integer.toString(misses));break;}}}
    /**
     * Inactive followers get an empty map, so every skill lookup below defaults to 0 and their
     * rolls never fire.
     */
    Map<String,Integer> skills(Account a){return active(a)?game.world.progression.skills(a,true):Map.of();}
    /**
     * Active followers of level 1 or more get a fifth extra, doubled in chaos rooms: 100 gold
     * becomes 120, or 140 under chaos. The sum is capped at Integer.MAX_VALUE.
     */
    int goldReward(Account account,int gold){long bonus=active(account)&&account.religionLevel>=1?gold*(game.world.laws.chaos(game.world.rooms.get(account.room))?2L:1L)/5:0;return(int)Math.min(Integer.MAX_VALUE,gold+bonus);}
    /**
     * Percentage roll; values of 0 or less never fire and values of 100 or more always fire.
     */
    private boolean chance(int p){return p>0&&game.random.nextInt(100)<Math.min(100,p);}
    /**
     * The testing value religion.testament.formula chooses between scaling amount by a percentage
     * (value 0) and adding a flat per-level bonus, whose default rate depends on the faith. With
     * the default rate, a level-50 follower with Testament of Life at 2 adds floor(50*2.4)*2 =
     * 240.
     */
    int boost(Account a,String faith,int amount){int level=skills(a).getOrDefault("Testament of "+faith,0);String path="religion.testament."+faith.toLowerCase(Locale.ROOT);if(game.testing.integer("religion.testament.formula",1)==0)return Magic.bounded(amount*(1+level*game.testing.number(path+".percent",1)/100));double inherit=switch(faith){case"Life"->2.4;case"Wind","Elements"->.6;case"Violence","Precision","Knowledge"->.2;case"Hatred"->.1;default->0;};return Magic.bounded(amount+(long)Math.floor(a.level*game.testing.number(path+".per.level",inherit))*level);}
    /**
     * Maps the monster's attack to the defensive skill that cancels it; an unknown attack maps to
     * an empty name, whose level is 0.
     */
    boolean counter(Account a,String attack){String needed=switch(attack){case"Critical hit"->"Critical Defense";case"Double hit"->"Double Defense";case"Triple hit"->"Tripple Defense";case"Sudden hit"->"Precognition";case"Critical Magic"->"Critical Resist";case"Double Magic"->"Double Resist";case"Triple Magic"->"Tripple Resist";case"Mental Strike"->"Mental Defense";default->"";};return game.combatSkills.chance(skills(a).getOrDefault(needed,0)*game.testing.number("religion.counter.chance.per.level",1));}
    /**
     * Triple is tried before Double, so at most one multiplier applies. A critical doubles the
     * product and Sudden hit adds one more base damage; 10 damage with a double and a critical
     * gives 40, and a sudden hit makes it 50.
     */
    int physical(Account a,int damage){Map<String,Integer>s=skills(a);long total=(long)damage*(chance(s.getOrDefault("Triple hit",0))?3:chance(s.getOrDefault("Double hit",0))?2:1);if(damage>0&&chance(s.getOrDefault("Critical hit",0))){total*=2L;criticalEvent(a,"Critical hit");}if(chance(s.getOrDefault("Sudden hit",0)))total+=damage;return (int)Math.min(Integer.MAX_VALUE,total);}
    /**
     * Returns how many times a spell is cast; Triple is rolled before Double.
     */
    int spellCount(Account a){Map<String,Integer>s=skills(a);return chance(s.getOrDefault("Triple Magic",0))?3:chance(s.getOrDefault("Double Magic",0))?2:1;}
    /**
     * Notifies every connected player whose session holds this same account object.
     */
    void criticalEvent(Account a,String message){for(Game.Player p:game.players.values())if(p.account==a)game.event(p,message+"!");}
    int magic(Account a,int amount){if(amount>0&&chance(skills(a).getOrDefault("Critical Magic",0))){criticalEvent(a,"Critical Magic");return Magic.bounded(2L*amount);}return amount;}
    /**
     * On a Mental Strike roll the damage is the account's intelligence times the tunable
     * per-intelligence rate; otherwise it is 0.
     */
    int mental(Account a){return chance(skills(a).getOrDefault("Mental Strike",0))?Magic.bounded(game.stats.stat(a,"intelligence")*game.testing.number("religion.mental.damage.per.int",1)):0;}
    /**
     * Double hit and Sudden hit trigger at twice the monster's religion level in percent, other
     * skills at the level itself; a monster without a faith never triggers.
     */
    int mobPhysical(Game.Mob mob,Account a,int damage){int chance=mob.religionSkill.equals("Double hit")||mob.religionSkill.equals("Sudden hit")?mob.religionLevel*2:mob.religionLevel;return resolveMobPhysical(mob,a,damage,!mob.religion.isEmpty()&&chance(chance));}
    /**
     * A countered attack becomes a plain hit. Equipment mitigates each hit separately, a critical
     * doubles damage before mitigation, and Sudden hit adds the raw damage without mitigation.
     */
    int resolveMobPhysical(Game.Mob mob,Account a,int damage,boolean trigger){String skill=trigger&&!counter(a,mob.religionSkill)?mob.religionSkill:"";int hits=skill.equals("Triple hit")?3:skill.equals("Double hit")?2:1;damage=skill.equals("Critical hit")?(int)Math.min(Integer.MAX_VALUE,2L*damage):damage;long total=0;for(int i=0;i<hits;i++)total+=game.world.equipment.mitigate(a,damage,game.random);if(skill.equals("Sudden hit"))total+=damage;return (int)Math.min(Integer.MAX_VALUE,total);}
    /**
     * week is called with the current time before the soul counts are read. Skills follow as
     * separate frames, and there are none when the follower is inactive.
     */
    void state(Game.Player player,List<Wire.Frame>out){Account a=player.account;String altar=altar(game.world.rooms.get(a.room));game.religiousConflict.week(System.currentTimeMillis());out.add(Wire.of("RELIGION",a.religion,a.religionLevel,a.religionXp,a.religionPenalties,active(a),a.religionChangedAt,a.heartUsedAt,Progression.religionXp(a.religionLevel),Progression.religionGold(a.religionLevel),altar,game.religiousConflict.souls("Sun"),game.religiousConflict.souls("Moon"),game.religiousConflict.souls("Order"),game.religiousConflict.souls("Chaos"),game.religiousConflict.ranks.title(a),game.religiousConflict.ranks.value(a.name,"kills"),game.religiousConflict.ranks.value(a.name,"deaths")));for(var e:skills(a).entrySet())out.add(Wire.of("RELIGION_SKILL",e.getKey(),e.getValue()));}
}
