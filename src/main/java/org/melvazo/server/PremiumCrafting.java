/*
 * Implements laboratory actions that combine, evaporate, extract, melt and apply item stacks,
 * driven by the player's lab table, which maps item ids to selected quantities. item builds
 * definitions for composite ids of the forms "blueprint~N", "essence~Name~T" and "quint~Name", and
 * use returns false for any id that is neither one of these nor a tool base. use checks carry,
 * room and table availability first, then branches on the tool base. Successful actions generally
 * clear the table, so every action starts from a fresh selection.
 */
package org.melvazo.server;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.melvazo.shared.ArtifactFormula;
import org.melvazo.shared.EssenceArtwork;
import org.melvazo.shared.EssenceFormula;

/** Evaporator, laboratory tool and essence formulas. */
final class PremiumCrafting {
	static final Set<String> TOOLS=Set.of("47640","43233","32778","45896","47687","47688","47641","47271");
	static World.Item item(Object id){
		// Ids that are not strings, have the wrong shape, use an unknown essence name or have a
		// number outside 0..600 for blueprints or 1..5 for essences yield null; non-numeric
		// numbers are caught the same way.
		if(!(id instanceof String s)) return null; String[] p=s.split("~");
		try{ if(p.length==2&&p[0].equals("blueprint")&&Integer.parseInt(p[1])>=0&&Integer.parseInt(p[1])<=600) return new World.Item(s,"Essence Blueprint ["+p[1]+"]","BLUEPRINT",0,-1,0,"item-titan41-032.png");
		 // The grade-name array index equals the tier, and slot 0 is never reached because tiers
		 // start at 1.
		 if(p.length==3&&p[0].equals("essence")&&Arrays.asList(EssenceFormula.NAMES).contains(p[1])&&Integer.parseInt(p[2])>=1&&Integer.parseInt(p[2])<=5) return new World.Item(s,"Essence of "+p[1]+" ("+new String[]{"","Miraculous","Condescend","Fabulous","Attentive","Reign"}[Integer.parseInt(p[2])]+")","ESSENCE",0,-1,0,EssenceArtwork.image(p[1]));
		 if(p.length==2&&p[0].equals("quint")&&Arrays.asList(EssenceFormula.NAMES).contains(p[1])) return new World.Item(s,"Quintessence of "+p[1],"ESSENCE",0,-1,0,EssenceArtwork.image(p[1]));
		}catch(NumberFormatException ignored){}
		return null;
	}

	static boolean use(Game g, Game.Player p, String id){
		if(id.startsWith("quint~")||ToolInstances.base(id).equals("43233")) throw new IllegalArgumentException("Quintessence upgrades are disabled; use basic essences.");
		String base=ToolInstances.base(id); if(!TOOLS.contains(base)&&item(id)==null) return false;
		if(base.startsWith("blueprint~")){g.event(p,"Keep this blueprint in your bag when applying an essence to equipment of its level.");return true;}
		Account a=p.account; long now=System.currentTimeMillis();
		Game.require(a.count(id)>0,"You do not carry that item.");
		Game.require(g.world.rooms.get(a.room).kind().equals("LAB")&&p.target.isEmpty(),"Use this item in a laboratory outside combat.");
		// Each selected quantity must be covered by unequipped copies: count minus equippedCount.
		for(var e:p.lab.entrySet()) Game.require(a.count(e.getKey())-a.equippedCount(e.getKey())>=e.getValue(),"A selected laboratory item is no longer available.");
		// All selected traps must share the first one's base. Duration adds 30 per plain trap or
		// the third ~ field of a combined one, multiplied by quantity: two plain traps plus one
		// "trap~X~90" give 150, shown as 2:30. The cap and stack checks run before any removal.
		if(base.equals("47271")){List<String> t=p.lab.keySet().stream().filter(x->PremiumDevices.TRAPS.contains(PremiumDevices.trapBase(x))).toList();Game.require(!t.isEmpty(),"Select traps of one type on the laboratory table.");String b=PremiumDevices.trapBase(t.get(0));long d=0;for(String s:t){Game.require(PremiumDevices.trapBase(s).equals(b),"Combine only matching trap types.");d+=(PremiumDevices.combined(s)==null?30:Long.parseLong(s.split("~")[2]))*p.lab.get(s);}Game.require(d<=2147483,"Combined duration is too large.");String nid="trap~"+b+"~"+d;Game.require(a.count(nid)<999,"Combined trap stack is full.");for(String s:t)a.add(s,-p.lab.get(s));a.add(id,-1);a.add(nid,1);p.lab.clear();g.event(p,"Combined traps: "+d/60+":"+String.format("%02d",d%60)+" duration."); return true;}
		// These three tools only print guidance and consume nothing.
		if(Set.of("47687","47688","32778").contains(base)){g.event(p,base.equals("32778")?"Place the Titanium Bar and equipment on the table, then use an essence from your bag.":"Select an artifact recipe of the matching grade, then PREPARE and BREW. The ethalon is consumed by that recipe."); return true;}
		if(base.equals("43233")){String src=p.lab.keySet().stream().filter(x->x.startsWith("essence~")&&x.endsWith("~5")&&p.lab.get(x)>=2).findFirst().orElseThrow(()->new IllegalArgumentException("Place two matching Reign (tier 5) essences on the table."));String q="quint~"+src.split("~")[1];Game.require(a.count(q)<999,"Quintessence stack is full.");a.add(src,-2);a.add(q,1);ToolInstances.spend(g,p,base,30);Professions.award(g,p,"Extraction",1);p.lab.clear();g.event(p,"Evaporated two Reign essences into a quintessence.");return true;}
		// Exactly one table entry other than the tool itself is allowed, and its whole selected
		// quantity is passed to melting.
		if(base.equals("47641")){List<String> sources=p.lab.keySet().stream().filter(x->!ToolInstances.base(x).equals(base)).toList();Game.require(sources.size()==1,"Select one equipment stack to melt.");String source=sources.get(0);Furnace.melt(g,p,source,p.lab.get(source),base);return true;}
		// With no equipment on the table, this tool merges two essences of one tier into one of
		// the next tier, for example two "essence~X~3" into one "essence~X~4".
		if(base.equals("47640") && p.lab.keySet().stream().noneMatch(x->g.world.equipment.definitions.containsKey(x))){String src=p.lab.keySet().stream().filter(x->x.startsWith("essence~")&&p.lab.get(x)>=2).findFirst().orElseThrow(()->new IllegalArgumentException("Place modified equipment, or two matching basic essences, on the table."));String[] parts=src.split("~");int tier=Integer.parseInt(parts[2]);Game.require(tier<5,"Reign is the highest basic essence tier. Quintessences are disabled.");String next="essence~"+parts[1]+"~"+(tier+1);Game.require(a.count(next)<999,"Essence stack is full.");a.add(src,-2);a.add(next,1);p.lab.clear();g.event(p,"Combined two essences into "+g.world.items.get(next).name()+"."); return true;}
		// The first table entry that has an equipment definition becomes the target; later
		// branches may still find no instance data for it and check inst for null.
		String target=p.lab.keySet().stream().filter(g.world.equipment.definitions::containsKey).findFirst().orElseThrow(()->new IllegalArgumentException("Place one unequipped equipment item on the laboratory table."));
		ItemInstances.Instance inst=ItemInstances.parse(target);
		if(base.equals("47640")){
			// Every tier from the item's tier up to 5 must have room, because the success roll may
			// raise the output up to tier 5. The chance is min(100, durability/divisor + skill):
			// durability 3120 with divisor 156 and skill 5 gives 25. Experience is awarded before
			// the roll, so it is granted even on failure.
			Game.require(PersonalArtifacts.of(target)==null,"Personal artifacts cannot be destroyed by extraction.");Game.require(inst!=null&&inst.tier()>0,"Extraction requires modified equipment.");String kind=inst.kind().equals("Life")?"Health":inst.kind();Game.require(a.count("essence~"+kind+"~"+inst.tier())<999,"Essence stack is full.");for(int t=inst.tier(); t<=5; t++) Game.require(a.count("essence~"+kind+"~"+t)<999,"Make room for possible upgraded essences first.");int skill=Professions.level(g,a,"Extraction");double chance=Math.min(100,inst.durability()/g.testing.number("extraction.durability.divisor", 156)+skill);Professions.tool(g,p,base,3000,"Extraction");Professions.award(g,p,"Extraction",Math.max(1,Professions.value(g,inst.base())));
			// On failure the item is still destroyed, HP drops by a fraction of max HP but never
			// below 1, and a knockdown lasts the configured seconds from now.
			if(!g.combatSkills.chance(chance)){a.add(target,-1);p.lab.clear();a.hp=Math.max(1,a.hp-Magic.bounded(g.maxHp(a)*g.testing.number("extraction.failure.hp.fraction", .1)));a.buffs.put("Knocked Down",new Account.Buff(1,now+1000L*g.testing.integer("extraction.failure.seconds", 5),0));g.event(p,"Extraction failed: the item exploded, injured you and knocked you down.");return true;}
				// A skill-percent roll adds one tier; a separate roll, possible only with skill
				// above 0, jumps straight to tier 5.
				int tier=inst.tier(); if(tier<5&&g.combatSkills.chance(skill)) tier++; if(skill>0&&g.combatSkills.chance(g.testing.number("extraction.reign.percent", 1))) tier=5; String out="essence~"+kind+"~"+tier; Game.require(a.count(out)<999,"Essence stack is full."); a.add(target,-1); a.add(out,1); p.lab.clear(); g.event(p,"Extracted "+g.world.items.get(out).name()+"; equipment destroyed."); return true;
		}
		// The new kind comes from the first essence on the table; tier, durability and maximum are
		// kept and the seventh field is reset to 0. Only the tool is consumed, not the sample.
		if(base.equals("45896")){Game.require(inst!=null&&inst.tier()>0,"Choose modified equipment.");String type=p.lab.keySet().stream().filter(k->k.startsWith("essence~")).findFirst().orElseThrow(()->new IllegalArgumentException("Place an essence sample on the table.")).split("~")[1];ItemInstances.replace(a,target,new ItemInstances.Instance(inst.base(),inst.serial(),type,inst.tier(),inst.durability(),inst.maximum(),0,inst.boosted()).id());a.add(id,-1);p.lab.clear();g.event(p,"Essence type changed; sample preserved.");return true;}
		String[] parts=id.split("~"); String type=parts[1];
		if(parts[0].equals("quint")){
			Game.require(inst!=null&&inst.tier()>0&&inst.kind().replace("Life","Health").equals(type),"Choose equipment with the matching essence type.");Game.require(inst.quint()<25,"Maximum quintessence enhancement reached.");a.add(id,-1);boolean hit=g.combatSkills.chance(g.testing.number("quintessence.success.percent", 100));if(hit)ItemInstances.replace(a,target,new ItemInstances.Instance(inst.base(),inst.serial(),inst.kind(),inst.tier(),inst.durability(),inst.maximum(),inst.quint()+1).id());p.lab.clear();g.event(p,hit?"Quintessence applied.":"Quintessence failed.");return true;
		}
		// Applying an essence needs a blueprint whose level equals the target's minLevel.
		// Enhancement needs an artifact spec plus the titanium bar both on the table and in the
		// bag.
		int recipeTier=Integer.parseInt(parts[2]); ArtifactFormula.Spec spec=Artifacts.spec(ItemInstances.base(target)); int need=g.world.equipment.definitions.get(target).value("minLevel"); String book="blueprint~"+need;Game.require(a.count(book)>0,"Keep an Essence Blueprint ["+need+"] in your bag; buy it at a scribe shop."); boolean enhanced=spec!=null&&p.lab.getOrDefault("32778",0)>0&&a.count("32778")>0;
		// The freshly created instance is rebuilt so the seventh field is 0 and the enhanced flag
		// is set.
		ItemInstances.Instance created=ItemInstances.create(g,target,type,recipeTier),applied=new ItemInstances.Instance(created.base(),created.serial(),created.kind(),created.tier(),created.durability(),created.maximum(),0,enhanced);
		a.add(id,-1);a.add(book,-1); if(enhanced)a.add("32778",-1); ItemInstances.replace(a,target,applied.id());p.lab.clear(); g.event(p,"Essence applied"+(enhanced?" with Titanium Bar enhancement.":"."));return true;
	}
}
