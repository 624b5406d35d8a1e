/*
 * Maps charged scroll ids of the form scroll~N~K back to their supported base scroll N and derives
 * remaining uses, so item display, recipe lookup and ownership listing treat a charged copy as its
 * base recipe under its own id.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class ChargedScroll {
    static boolean supported(String skill){ return Arrays.stream(PowerUps.SCROLLS).flatMapToInt(Arrays::stream).anyMatch(id->skill.equals(""+id)); }
    static String base(String id){ return id.matches("scroll~[0-9]+~[1-4]")&&supported(id.split("~")[1])?id.split("~")[1]:id; }
    /**
     * For example, scroll~12~3 with 12 supported yields 3, a bare supported id yields 5, and any
     * other id yields 1.
     */
    static int uses(String id){ return !base(id).equals(id)?Integer.parseInt(id.split("~")[2]):supported(id)?5:1; }
    static World.Item item(World world,Object key){return key instanceof String id&&!base(id).equals(id)?Optional.ofNullable(world.items.get(base(id))).map(item->new World.Item(id,item.name()+" ("+uses(id)+" brews left)","RECIPE",0,-1,0,item.avatar())).orElse(null):null;}
    static BuildingServices.Recipe resolve(Map<String,BuildingServices.Recipe>recipes,String id){return Optional.ofNullable(recipes.get(base(id))).map(recipe->base(id).equals(id)?recipe:new BuildingServices.Recipe(id,id,recipe.name(),recipe.product(),recipe.yield(),recipe.ingredients(),recipe.source())).orElse(null);}
    /**
     * Charged inventory ids are appended after recipes whose scroll the account holds, and those
     * without a base recipe are skipped.
     */
    static List<BuildingServices.Recipe> owned(Map<String,BuildingServices.Recipe>recipes,Account account){var result=new ArrayList<>(recipes.values().stream().filter(recipe->account.count(recipe.scroll())>0).toList());for(var id:account.inventory.keySet())if(!base(id).equals(id))Optional.ofNullable(resolve(recipes,id)).ifPresent(result::add);return result;}
}
