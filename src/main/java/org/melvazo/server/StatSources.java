/*
 * Emits one STAT_ATTRIBUTE frame per attribute, splitting its value into base, quest, gear and
 * magic parts plus the equipment total for that attribute.
 */
package org.melvazo.server;

import java.util.List;

import org.melvazo.net.Wire;

final class StatSources {
    static void state(Game game,Game.Player player,List<Wire.Frame> out){
        Account account=player.account;long now=System.currentTimeMillis();
        for(String attribute:List.of("constitution","strength","dexterity","intelligence")){
            int base=switch(attribute){case "constitution"->account.constitution;case "strength"->account.strength;case "dexterity"->account.dexterity;default->account.intelligence;};
            // Progression bonuses are keyed by the capitalized name, e.g. "strength" becomes
            // "Strength".
            int questBonus=game.world.progression.bonus(account,Character.toUpperCase(attribute.charAt(0))+attribute.substring(1));
            int gearBonus=game.world.equipment.bonus(account,attribute);
            // The magic bonus is computed from base plus quest bonus only, bounded, so gear never
            // feeds into it.
            int magicBonus=Magic.attributeBonus(account,attribute,Magic.bounded((long)base+questBonus),now);
            out.add(Wire.of("STAT_ATTRIBUTE",switch(attribute){case "constitution"->"CON";case "strength"->"STR";case "dexterity"->"DEX";default->"INT";},base,questBonus,gearBonus,magicBonus,game.world.equipment.attribute(account,attribute)));
        }
    }
}
