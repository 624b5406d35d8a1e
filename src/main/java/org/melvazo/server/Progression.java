/*
 * Loads a tree of guilds with 15 lessons each from a tab-separated file and prices training by
 * level. Costs come from the character formulas, or from separate religion formulas for guilds
 * named as cults. train and untrain add or remove one lesson and one level after checking the
 * room, combat, prerequisite, cap and cost rules. skills sums the bonuses of learned lessons
 * behind a per-account cache. state builds the client's guild, lesson, skill and progress frames
 * from the same data.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.melvazo.net.Wire;
import org.melvazo.shared.TrainingExperience;

final class Progression{
	static final int LEVEL_CAP=540,RELIGION_LEVEL_CAP=150;
	static BigInteger experienceAmount(int level){return TrainingExperience.amount(level);}
	/**
	 * Returns zero up to level 5 and uses three formula bands split at 300 and 360, with an
	 * exponent growing past 380. Level 100 gives (105*101+5)*10*0.25 = 26525.
	 */
	static BigInteger goldAmount(int level){
		if(level<=5)return BigInteger.ZERO;
		double value=level<300?((5.0+level)*(level+1)+5.0)*10.0*(level*0.0025)
				:level<=360?(5.0+level)*(level+1)*(5.0+(level-299)*(level/85.0))
				:(5.0+level)*(level+1)*(5.0+(level-299)*5.0);
		if(level>380)value=Math.pow(value,1+(level-380)*0.005);
		return BigDecimal.valueOf(value).toBigInteger();
	}
	/**
	 * A guild counts as religious purely by the "Cult of " prefix on its name. Each lesson is a
	 * map from skill name to bonus.
	 */
	record Guild(int id,String name,int parent,List<Map<String,Integer>> lessons){
		boolean religious(){return name.startsWith("Cult of ");}
	}
	/**
	 * Holds a copy of the lesson counts used to compute the skills, so the cache can spot a
	 * change.
	 */
	record Learned(Map<Integer,Integer> lessons,Map<String,Integer> skills){}
	/**
	 * WeakHashMap lets entries disappear once an Account is no longer strongly reachable. Normal
	 * and religious skills are cached separately.
	 */
	final Map<Account,Learned> normalCache=new WeakHashMap<>(),religiousCache=new WeakHashMap<>();
	/**
	 * Insertion order is the order of each guild's first line in the file, which sets the order of
	 * state's frames.
	 */
	final Map<Integer,Guild> guilds=new LinkedHashMap<>();

	Progression(Path directory) throws IOException{
		var file=directory.resolve("guild-lessons.tsv");
		// With no file, there are no guilds and every guild lookup finds nothing.
		if(!Files.exists(file))return;
		for(var line:Files.readAllLines(file)){
			if(line.isBlank()||line.startsWith("#"))continue;
			// The -1 limit keeps trailing empty fields, so a line with an empty bonus column still
			// has five fields.
			var fields=line.split("\t",-1);
			if(fields.length!=5)throw new IOException("Invalid guild lesson");
			var id=Integer.parseInt(fields[0]);
			var parent=Integer.parseInt(fields[2]);
			var level=Integer.parseInt(fields[3]);
			var guild=guilds.computeIfAbsent(id,key->new Guild(id,fields[1],parent,new ArrayList<>()));
			// A guild's later lines must repeat its first name and parent. Lesson numbers must run
			// 1, 2, 3 in file order, but lines of different guilds may interleave.
			if(!guild.name.equals(fields[1])||guild.parent!=parent||guild.lessons.size()+1!=level)
				throw new IOException("Invalid guild lesson order");
			var bonuses=new LinkedHashMap<String,Integer>();
			for(var assignment:fields[4].split(",")){
				if(assignment.isEmpty())continue;
				// Splitting at the last colon lets a skill name itself contain colons.
				var separator=assignment.lastIndexOf(':');
				bonuses.put(assignment.substring(0,separator),Integer.parseInt(assignment.substring(separator+1)));
			}
			guild.lessons.add(Map.copyOf(bonuses));
		}
		for(var guild:guilds.values()){
			// Runs after all lines are read, so a parent may appear later in the file than its
			// child.
			if(guild.lessons.size()!=15||(guild.parent!=0&&!guilds.containsKey(guild.parent)))
				throw new IOException("Incomplete guild tree");
		}
	}
	/**
	 * Level 100 gives 105*101*0.25+5 = 2656.25, truncated to 2656. bounded rejects results that do
	 * not fit in a long.
	 */
	static long experience(int level){
		double value=level<300?(5.0+level)*(level+1)*(level*0.0025)+5.0
				:(5.0+level)*(level+1)*(1.0+(level-299)*0.25);
		if(level>380)value=Math.pow(value,1.0+(level-380)*0.025);
		return bounded(value);
	}
	static long gold(int level){
		if(level<=5)return 0;
		double value=level<300?((5.0+level)*(level+1)+5.0)*10.0*(level*0.0025)
			:level<=360?(5.0+level)*(level+1)*(5.0+(level-299)*(level/85.0))
			:(5.0+level)*(level+1)*(5.0+(level-299)*5.0);
		return bounded(level<=380?value:Math.pow(value,1+(level-380)*0.005));
	}
	private static long bounded(double value){
		// Values that are not finite or reach 2^63 do not fit in a long.
		if(!Double.isFinite(value)||value>=0x1p63)throw new IllegalArgumentException(
				"This level exceeds the recovered calculator's numeric range.");
		return (long)value;
	}
	static long religionXp(int level){
		var value=(10L+(long)level*2L*(level<60?1:level-58))*(level+1);
		// Level 10 gives (10+20)*11 = 330. From level 96 the value is scaled by (level-91)/4 with
		// long division: level 100 gives 849410*9/4 = 1911172.
		return level<96?value:value*(4+level-95)/4;
	}
	/**
	 * Level 0 gives 10*100*10 = 10000, and level 15 gives 40*200*10 = 80000.
	 */
	static long religionGold(int level){return (10L+level*2)*(100L*(level+15)/15)*10L;}
	Guild at(World.Room room){
		// Two room names are rewritten before an exact name match; returns null when no guild
		// matches.
		var name=room.name().replace("Die Hochschule der Vernunft","High School of Mind")
				.replace("Die Realschule der Vernunft","Middle School of Mind");
		return guilds.values().stream().filter(g->g.name.equals(name)).findFirst().orElse(null);
	}
	Map<String,Integer> skills(Account account,boolean religion){
		var lessons=religion?account.cults:account.lessons;var cache=religion?religiousCache:normalCache;
		// The cache is reused only while the stored lesson copy equals the current counts. Any
		// training or untraining forces a rebuild.
		var cached=cache.get(account);if(cached!=null&&cached.lessons.equals(lessons))return cached.skills;
		var skills=new TreeMap<String,Integer>();
		for(var entry:lessons.entrySet()){
			var guild=guilds.get(entry.getKey());if(guild==null||guild.religious()!=religion)continue;
			// Sums bonuses of the first learned lessons of each guild of the requested kind;
			// counts above the lesson list are capped. Guild ids missing from the tree are
			// skipped.
			for(int level=0;level<Math.min(entry.getValue(),guild.lessons.size());level++)
				guild.lessons.get(level).forEach((skill,value)->skills.merge(skill,value,Integer::sum));
		}
		var result=Collections.unmodifiableMap(skills);
		cache.put(account,new Learned(Map.copyOf(lessons),result));
		return result;
	}
	int bonus(Account account,String skill){return skills(account,false).getOrDefault(skill,0);}
	String describe(Guild guild,int level){
		return String.join("; ",guild.lessons.get(level).entrySet().stream()
			.map(entry->"+"+entry.getValue()+" "+entry.getKey()).toList());
	}
	void train(Game game,Game.Player player,String value){
		var room=game.world.rooms.get(player.account.room);
		// In the Universal Guild Hall, any guild can be trained by id, and a non-numeric value
		// throws NumberFormatException. Elsewhere, only the current room's guild can, and its id
		// must match the value.
		var guild=room.name().equals("Universal Guild Hall")?guilds.get(Integer.parseInt(value))
				:at(game.world.rooms.get(player.account.room));
		Game.require(guild!=null&&Integer.toString(guild.id).equals(value),"Visit the selected guild first.");
		Game.require(player.target.isEmpty(),"Finish combat before training.");
		var account=player.account;var lessons=guild.religious()?account.cults:account.lessons;
		int learned=lessons.getOrDefault(guild.id,0);
		Game.require(learned<15,"All 15 lessons in this guild are learned.");
		Game.require(guild.parent==0||lessons.getOrDefault(guild.parent,0)>=15,
			"Complete all 15 lessons in the prerequisite guild first.");
		if(guild.religious())Game.require(game.religion.active(account),
			"Adopt and activate a religion before studying cults.");
		int level=guild.religious()?account.religionLevel:account.level;
		Game.require(level<(guild.religious()?RELIGION_LEVEL_CAP:LEVEL_CAP),guild.religious()
			?"Maximum religion level is 150.":"Maximum character level is 540.");
		// Costs are priced at the current level, before the increment below. Each lesson raises
		// exactly one level, of the religion or the character.
		var experienceNeed=guild.religious()?Amounts.n(religionXp(level)):experienceAmount(level);
		var goldNeed=guild.religious()?Amounts.n(religionGold(level)):goldAmount(level);
		var experience=guild.religious()?account.religionXp:account.xp;
		Game.require(experience.compareTo(experienceNeed)>=0&&account.gold.compareTo(goldNeed)>=0,
			"Training requires "+experienceNeed+" "+(guild.religious()?"religion XP":"XP")
			+" and "+goldNeed+" gold.");
		// Every check runs before this point, so a refused request changes nothing.
		account.gold=account.gold.subtract(goldNeed);
		if(guild.religious()){account.religionXp=account.religionXp.subtract(experienceNeed);account.religionLevel++;}
		else{account.xp=account.xp.subtract(experienceNeed);account.level++;}
		lessons.put(guild.id,learned+1);
		game.event(player,guild.name+" lesson "+(learned+1)+": "+describe(guild,learned));
	}
	void untrain(Game game,Game.Player player,String value){
		// Unlike train, this has no Universal Guild Hall path; the player must stand in the
		// guild's own room.
		var guild=at(game.world.rooms.get(player.account.room));
		Game.require(guild!=null&&Integer.toString(guild.id).equals(value),"Visit the selected guild first.");
		Game.require(player.target.isEmpty(),"Finish combat first.");
		var account=player.account;var lessons=guild.religious()?account.cults:account.lessons;
		int learned=lessons.getOrDefault(guild.id,0);
		Game.require(learned>0,"You have not learned a lesson here.");
		// Blocks removal while any child guild of the same lessons map has a lesson, which keeps
		// the prerequisite chain intact.
		Game.require(guilds.values().stream().noneMatch(next->next.parent==guild.id&&
			lessons.getOrDefault(next.id,0)>0),
			"This guild is a prerequisite for a school you have already started.");
		long now=System.currentTimeMillis();
		Game.require(now>=account.levelDownReadyAt,"You can remove another lesson in "
			+Math.max(1,(account.levelDownReadyAt-now+999)/1000)+" seconds.");
		Game.require((guild.religious()?account.religionLevel:account.level)>0,
			"Your character has no level to remove.");
		if(learned==1)lessons.remove(guild.id);else lessons.put(guild.id,learned-1);
		if(guild.religious())account.religionLevel--;else account.level--;
		// Each removal starts a 24-hour cooldown (86,400,000 ms) shared by all guilds.
		account.levelDownReadyAt=now+86_400_000L;
		game.event(player,"Removed one lesson in "+guild.name
			+". Spent gold and experience are not refunded.");
	}
	void state(Game game,Game.Player player,List<Wire.Frame> output){
		var account=player.account;
		// In the hall, every guild is listed with costs at the player's current level. The parent
		// lookup relies on the constructor having checked that each parent exists.
		if(game.world.rooms.get(account.room).name().equals("Universal Guild Hall"))
			for(var guild:guilds.values()){
				var learned=(guild.religious()?account.cults:account.lessons).getOrDefault(guild.id,0);
				var guildLevel=guild.religious()?account.religionLevel:account.level;
				output.add(Wire.of("ESTATE_GUILD",guild.id,guild.name,guild.religious(),learned,
					guild.religious()?religionXp(guildLevel):experienceAmount(guildLevel),
					guild.religious()?religionGold(guildLevel):goldAmount(guildLevel),
					learned<15?describe(guild,learned):"Complete",guild.parent==0?"None":guilds.get(guild.parent).name));
			}
		var guild=at(game.world.rooms.get(account.room));
		if(guild!=null){
			int learned=(guild.religious()?account.cults:account.lessons).getOrDefault(guild.id,0);
			var baseLevel=guild.religious()?account.religionLevel:account.level;
			var prerequisite=guild.parent!=0&&(guild.religious()?account.cults:account.lessons)
				.getOrDefault(guild.parent,0)<15?"Requires 15 lessons in "+guilds.get(guild.parent).name:"";
			output.add(Wire.of("GUILD_INFO",guild.id,guild.name,guild.religious(),learned,15,prerequisite));
			for(int level=0;level<15;level++){
				// Assumes each unlearned lesson before this row adds one level. With base 10, 4
				// learned, row 6 is priced at level 12 and shown as reaching 13.
				int estimatedLevel=baseLevel+Math.max(0,level-learned);
				var reason=prerequisite;
				if(guild.religious()&&!game.religion.active(account))
					reason="Adopt and activate a religion before studying cults.";
				if(guild.religious()&&estimatedLevel>=RELIGION_LEVEL_CAP)
					reason="Maximum religion level is 150.";
				BigInteger xpCost=BigInteger.ZERO,goldCost=BigInteger.ZERO;
				try{
					xpCost=guild.religious()?Amounts.n(religionXp(estimatedLevel)):experienceAmount(estimatedLevel);
					goldCost=guild.religious()?Amounts.n(religionGold(estimatedLevel)):goldAmount(estimatedLevel);
					if(!guild.religious()&&estimatedLevel>=LEVEL_CAP)
						reason="Maximum character level is 540.";
				}catch(IllegalArgumentException error){
					reason=error.getMessage();
				}
				// Precedence is LEARNED, then BLOCKED for any reason, then FUTURE, then XP, GOLD,
				// and READY; only the next lesson can be XP, GOLD or READY.
				var status=level<learned?"LEARNED":!reason.isEmpty()?"BLOCKED"
					:level>learned?"FUTURE"
					:(guild.religious()?account.religionXp:account.xp).compareTo(xpCost)<0?"XP"
					:account.gold.compareTo(goldCost)<0?"GOLD":"READY";
				output.add(Wire.of("LESSON",guild.id,describe(guild,level),xpCost,goldCost,
					level,15,guild.religious(),reason,status,
					level<learned?"":Integer.toString(estimatedLevel+1)));
			}
		}
		// Only non-religious skill bonuses are reported here, matching bonus.
		for(var entry:skills(account,false).entrySet())
			output.add(Wire.of("LEARNED_SKILL",entry.getKey(),entry.getValue()));
		for(var guildProgress:guilds.values()){
			int count=(guildProgress.religious()?account.cults:account.lessons)
					.getOrDefault(guildProgress.id,0);
			if(count>0)output.add(Wire.of("GUILD_PROGRESS",guildProgress.id,guildProgress.name,
					count,15,guildProgress.religious(),
					guildProgress.parent==0?"":guilds.get(guildProgress.parent).name));
		}
	}
}
