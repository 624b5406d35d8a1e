/*
 * Defines four level tiers of attack amplifiers in parallel arrays indexed by tier: a grindstone
 * for physical damage, a catalyst for magical damage, four crafting resources and two recipe
 * scrolls. install registers these item definitions and must run before recipes, which reads
 * scroll names back from world.items. A "powerups" flag in the account's premium map gates
 * amplifier use; toggle flips it and use only sets it. boost spends one amplifier per damaging
 * hit, and spawn adds tier resources and scrolls to mob loot.
 */
package org.melvazo.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Grindstones, catalysts, their resources and recipe scrolls for four character level tiers. */
final class PowerUps {
	static final String[] TIERS = {"Simple", "Usual", "Heavy", "Perfect"};
	static final int[][] RESOURCES = {{32586,32591,32595,32599},{32587,32592,32596,32600},{32589,32593,32597,32601},{32590,32594,32598,32602}};
	static final String[][] NAMES = {{"Basalt","Light Gem","Rust","Rag"},{"Granite","Green Gem","Bright Steel","Cotton"},{"Quartz","Blue Gem","Carbon Steel","Silk"},{"Meteor","Bloody Gem","Alloy Steel","Yarn"}};
	static final int[][] SCROLLS = {{32741,32745},{32742,32747},{32743,32749},{32744,32750}};

	/**
	 * Grindstone ids start at 32628 and catalyst ids at 32632, offset by tier, so the tier 2
	 * catalyst is 32634.
	 */
	static String item(int tier, boolean catalyst){ return Integer.toString((catalyst?32632:32628)+tier); }
	static boolean resource(String id){ return Arrays.stream(RESOURCES).flatMapToInt(Arrays::stream).mapToObj(Integer::toString).anyMatch(id::equals); }
	/**
	 * Accepts exactly the eight ids item can produce; non-numeric ids return false instead of
	 * throwing.
	 */
	static boolean isItem(String id){ try{int i=Integer.parseInt(id); return i>=32628&&i<=32635;} catch(NumberFormatException ignored){return false;} }

	static void install(World world){
		for(int tier=0; tier<4; tier++){
			for(int slot=0; slot<4; slot++){ String id=""+RESOURCES[tier][slot]; world.items.put(id,new World.Item(id,NAMES[tier][slot],"MATERIAL",0,-1,0,"item-"+id+".gif")); }
			for(boolean catalyst:List.of(false,true)){
				String item=item(tier,catalyst), name=TIERS[tier]+(catalyst?" Catalyst":" Grindstone"), scroll=""+SCROLLS[tier][catalyst?1:0];
				world.items.put(item,new World.Item(item,name,"POWERUP",0,-1,0,"item-"+item+".gif"));
				world.items.put(scroll,new World.Item(scroll,"Make 500 "+name+"s","RECIPE",0,-1,0,"item-"+scroll+".gif"));
				world.itemDescriptions.put(scroll,"Five brews per scroll; each brew produces 500 amplifiers. Remaining uses stay with the scroll when traded or stored.");
				// The level cap is tier*100+99, so tier 1 reads "up to 199"; tier 3 has no cap.
				world.itemDescriptions.put(item,"Doubles "+(catalyst?"magical":"physical")+" damage against monsters; one consumed per damaging hit. "+(tier==3?"Any character level.":"Character level up to "+(tier*100+99)+".")+" Toggle use with E or Power Up.");
			}
		}
	}

	static void recipes(BuildingServices s, World world){
		for(int tier=0; tier<4; tier++) for(boolean catalyst:List.of(false,true)){
			String scroll=""+SCROLLS[tier][catalyst?1:0];
			// Each slot's quantity comes from a rule keyed by slot index (default 25), clamped to
			// 1..999; LinkedHashMap keeps slot order.
			Map<String,Integer> r=new LinkedHashMap<>(); for(int i=0;i<4;i++) r.put(""+RESOURCES[tier][i], Math.max(1, Math.min(999, world.itemRules.integer("powerup.recipe.resource."+i+".quantity", 25))));
			s.recipes.put(scroll,new BuildingServices.Recipe(scroll,scroll,world.items.get(scroll).name(),item(tier,catalyst),500,Collections.unmodifiableMap(r),"Official powerup guide identities/output; adjustable reconstructed resource quantities"));
		}
	}

	static void toggle(Game g, Game.Player p){ boolean enabled=!Boolean.parseBoolean(p.account.premium.getOrDefault("powerups","false")); p.account.premium.put("powerups",Boolean.toString(enabled)); g.event(p,"Grindstones and catalysts "+(enabled?"enabled":"disabled")+"."); }
	/**
	 * The search starts at the tier for the character level, capped at 3, and only moves upward:
	 * level 250 checks tiers 2 then 3 and returns the first one carried. Returns "" when the flag
	 * is off or nothing matches.
	 */
	static String available(Account a, boolean catalyst){ if(!Boolean.parseBoolean(a.premium.getOrDefault("powerups","false"))) return ""; for(int t=Math.min(3,Math.max(0,a.level/100));t<4;t++) if(a.count(item(t,catalyst))>0) return item(t,catalyst); return ""; }
	static boolean consume(Account a, boolean catalyst){ String item=available(a,catalyst); if(item.isEmpty()) return false; a.add(item,-1); return true; }
	/**
	 * Nonpositive damage short-circuits before consume, so misses spend nothing; doubling in long
	 * avoids int overflow before Magic.bounded.
	 */
	static int boost(Account a, int base, boolean catalyst){ return base>0&&consume(a,catalyst)?Magic.bounded(base*2L):base; }

	static boolean use(Game g, Game.Player p, String id){
		if(!isItem(id)) return false;
		Game.require(p.account.count(id)>0,"You do not carry this attack amplifier.");
		p.account.premium.put("powerups","true");
		g.event(p,"Grindstones and catalysts enabled. Compatible amplifiers are consumed only when you damage monsters.");
		return true;
	}

	static void spawn(Game g, Game.Mob m){
		if(m.level < 0 || m.trophy || World.combatSafe(g.world.rooms.get(m.home))) return;
		int tier=Math.min(3,m.level/100);
		// The tier's four resources roll independently; the quantity is clamped to 1..999 and
		// merged into any existing stack.
		for(int item:RESOURCES[tier]) if(g.combatSkills.chance(g.testing.number("powerup.resource.drop.percent", 50))) m.inventory.merge(""+item, Math.max(1, Math.min(999, g.testing.integer("powerup.resource.drop.quantity", 3))), Integer::sum);
		if(m.unique && g.combatSkills.chance(g.testing.number("powerup.scroll.drop.percent", 50))) m.inventory.put(""+SCROLLS[tier][g.random.nextInt(2)],1);
		// tier>0 is required because nextInt(tier) picks a strictly lower tier and throws for
		// zero.
		if(m.unique && tier>0 && g.combatSkills.chance(g.testing.number("powerup.scroll.extra.lower.percent", 25))) m.inventory.put(""+SCROLLS[g.random.nextInt(tier)][g.random.nextInt(2)],1);
	}
}
