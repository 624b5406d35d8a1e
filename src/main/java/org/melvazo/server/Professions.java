/*
 * Keeps per-account experience for ten fixed professions, turns it into a level from 0 to 25 by
 * walking thresholds, and awards experience while announcing level-ups. At the top level,
 * experience is also passed to the player's clan. The tool, teleport and trap actions roll a
 * level-based chance to decide whether the item survives use. state reports each profession's
 * level, experience, next threshold and tier.
 */
package org.melvazo.server;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import org.melvazo.net.Wire;

/// Profession levels, experience awards and the level-based chances that preserve tools, teleports and traps.
final class Professions {
	/**
	 * Fixed list that award checks against; its order is the order of the PROFESSION frames sent
	 * by state.
	 */
	static final List<String> NAMES=List.of("Extraction","Melting","Fishing","Alchemy","Herbalism",
			"Mining","Hunting","Aeronautics","Agriculture","Harvesting");
	/**
	 * A testing override for this exact level wins; otherwise the default is scale times level
	 * squared, with the scale at least 1. With the default scale of 100, level 3 needs 900
	 * experience.
	 */
	static BigInteger threshold(Game game, int level){
		return BigInteger.valueOf(game.testing.integer("profession.threshold."+level,
				Math.max(1,game.testing.integer("profession.xp.scale",100))*level*level));
	}
	/**
	 * Raises the level while experience meets the next threshold, stopping at 25. With the default
	 * thresholds, 950 experience passes 100, 400 and 900 but not 1600, giving level 3.
	 */
	static int level(Game game, Account account, String profession){
		BigInteger xp=account.professions.getOrDefault(profession,BigInteger.ZERO);
		int level=0;
		while(level<25&&xp.compareTo(threshold(game,level+1))>=0)level++;
		return level;
	}
	static void award(Game game, Game.Player player, String profession, long experience){
		Game.require(NAMES.contains(profession)&&experience>=0,"Invalid profession experience.");
		// The level is read before adding, so only experience earned while already at 25 goes to
		// the clan. An award that first reaches 25 is not forwarded.
		int before=level(game,player.account,profession);
		player.account.professions.merge(profession,BigInteger.valueOf(experience),BigInteger::add);
		// Experience earned at the maximum level is forwarded to the clan.
		if(before==25)ClanProgression.pending(player.account,ClanCommands.clan(game.diplomacy.state,player.account.name),experience);
		// Herbalism experience is also copied into its own account field after every award.
		if(profession.equals("Herbalism"))player.account.herbalismXp=player.account.professions.get(profession);
		int after=level(game,player.account,profession);
		if(after>before)game.event(player,profession+" has reached level "+after+".");
	}
	static void tool(Game game, Game.Player player, String tool, int amount, String profession){
		Game.require(!ToolInstances.carried(player.account,tool).isEmpty(),"You do not carry the required tool.");
		// A successful roll at the profession level spares the tool; a failed roll spends the
		// amount. Carrying the tool is required either way.
		if(!game.combatSkills.chance(level(game,player.account,profession))){
			ToolInstances.spend(game,player,tool,amount);
		}
	}
	static void teleport(Game game, Game.Player player, String item){
		// Experience equals the cheapest shop buy price of the item's base across all locations,
		// with a minimum of 1. It is awarded before the roll, so a level-up from this award
		// already improves the preservation chance.
		award(game,player,"Aeronautics",Math.max(1,game.world.shops.locations.values().stream()
				.map(offers->offers.get(QuestPointRewards.base(item))).filter(Objects::nonNull)
				.mapToLong(ShopStock.Offer::buy).min().orElse(1)));
		if(game.combatSkills.chance(level(game,player.account,"Aeronautics")))game.event(player,"Aeronautics preserved your teleport.");
		else player.account.add(item,-1);
	}
	static long value(Game game, String item){
		// Cheapest buy price across all shop locations, at least 1; an item no shop offers is
		// worth 1.
		return Math.max(1,game.world.shops.locations.values().stream().map(offers->offers.get(item)).filter(Objects::nonNull)
				.mapToLong(ShopStock.Offer::buy).min().orElse(1));
	}
	static void hunt(Game game, Game.Player player, String trap, int count){
		int level=level(game,player.account,"Hunting"),lost=0;
		// One roll per trap; each failed roll loses one trap. With count 3 and two failures, two
		// traps are removed and one is reported as preserved.
		for(int i=0;i<count;i++)if(!game.combatSkills.chance(level))lost++;
		if(lost>0)player.account.add(trap,-lost);
		// multiplyExact throws ArithmeticException if value times count overflows a long; the lost
		// traps are already removed by then.
		award(game,player,"Hunting",Math.multiplyExact(value(game,PremiumDevices.trapBase(trap)),count));
		if(lost<count)game.event(player,"Hunting preserved "+(count-lost)+" device(s).");
	}
	static void state(Game game, Game.Player player, List<Wire.Frame> output){
		for(String profession:NAMES){
			int level=level(game,player.account,profession);
			// Sends "MAX" in place of the next threshold at level 25. The last field is the
			// five-level tier, so level 12 gives 2.
			output.add(Wire.of("PROFESSION",profession,level,player.account.professions.getOrDefault(profession,BigInteger.ZERO),
					level==25?"MAX":threshold(game,level+1),level/5));
		}
	}
}
