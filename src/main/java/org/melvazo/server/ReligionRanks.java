/*
 * Keeps religion rankings in a shared Properties object under the keys rank.<key>.name, label,
 * faith, range, kills and deaths. record and reset write those keys and mark the cache dirty, and
 * rank rebuilds the in-memory rank map before answering. rebuild gives ranks 2–5 to at most four
 * followers per range value, in kill order. title, gain and bounty all derive from rank, and
 * command serves the \r broadcast and the \religion_ranking listing.
 */
package org.melvazo.server;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class ReligionRanks {
    /**
     * Six titles per faith, indexed by rank 0–5.
     */
    static final Map<String, List<String>> TITLES = Map.of(
            "Sun", List.of("Dawn Sovereign","Solar Hierophant","Sunforged Justicar","Ashlight Prelate","Ember Votary","Dawn Initiate"),
            "Moon", List.of("Eclipse Sovereign","Moonveil Hierophant","Nightbound Oracle","Dusk Prelate","Lunar Votary","Veil Initiate"),
            "Order", List.of("Oath Sovereign","Iron Hierophant","Lawbound Justicar","Bastion Marshal","Oathwarden","Iron Initiate"),
            "Chaos", List.of("Rift Sovereign","Void Hierophant","Ruin Harbinger","Dread Reaver","Riftbound","Ruin Initiate"));
    /**
     * ranks caches name-to-rank for all faiths; dirty starts true so the first lookup builds it.
     */
    final Game game; final Properties state; final Map<String, Integer> ranks = new HashMap<>(); boolean dirty = true;
    ReligionRanks(Game game, Properties state){ this.game=game; this.state=state; }
    /**
     * Prefix for all of one player's rank properties; the part name is appended after the trailing
     * dot.
     */
    static String key(String name){ return "rank."+ClanCommands.key(name)+"."; }
    BigInteger value(String name,String part){ return new BigInteger(state.getProperty(key(name)+part,"0")); }
    /**
     * A range is the minimum of the first tournament bracket containing the level; otherwise the
     * level is rounded down to a hundred, so 257 gives 200.
     */
    int range(int level){ return game.tournamentRanges.brackets.stream().filter(b->b.contains(level)).mapToInt(TournamentRanges.Bracket::min).findFirst().orElse(level/100*100); }
    /**
     * Stores the player's current faith and range at each result, so a later change of faith or
     * range takes effect from the next fight.
     */
    void record(Account account,boolean win){ String k=key(account.name); state.setProperty(k+"name",account.name); state.setProperty(k+"label",account.label()); state.setProperty(k+"faith",account.religion); state.setProperty(k+"range",Integer.toString(range(account.level))); String part=win?"kills":"deaths"; state.setProperty(k+part,value(account.name,part).add(BigInteger.ONE).toString()); dirty=true; }
    /**
     * Drops every property for the player, including kills and deaths.
     */
    void reset(Account account){ String k=key(account.name); state.keySet().removeIf(name->name.toString().startsWith(k)); dirty=true; }
    /**
     * Lists followers of faith with at least one kill: most kills first, then fewer deaths, then
     * name.
     */
    List<String> ordered(String faith){ return state.stringPropertyNames().stream().filter(k->k.startsWith("rank.")&&k.endsWith(".name")).map(state::getProperty).filter(name->state.getProperty(key(name)+"faith","").equals(faith)&&value(name,"kills").signum()>0).sorted(Comparator.comparing((String name)->value(name,"kills")).reversed().thenComparing(name->value(name,"deaths")).thenComparing(name->name)).toList(); }
    // Rank 0 goes to the best follower without defeats, rank 1 to the best remaining one, ranks 2-5 to the next four per level range.
    void rebuild(){ if(!dirty)return; ranks.clear(); for(String faith:TITLES.keySet()){ List<String> rest=new ArrayList<>(ordered(faith)); String flawless=rest.stream().filter(name->value(name,"deaths").signum()==0).findFirst().orElse(""); if(!flawless.isEmpty()){ranks.put(flawless,0);rest.remove(flawless);} if(!rest.isEmpty())ranks.put(rest.remove(0),1); Map<String,Integer> counts=new HashMap<>(); for(String name:rest){ int count=counts.merge(state.getProperty(key(name)+"range","0"),1,Integer::sum); if(count<=4)ranks.put(name,count+1); } } dirty=false; }
    /**
     * Returns -1 when the player is unranked or the stored faith differs from the account's
     * current faith.
     */
    int rank(Account a){ rebuild(); return a.religion.equals(state.getProperty(key(a.name)+"faith","")) ? ranks.getOrDefault(a.name,-1) : -1; }
    String title(Account a){ int r=rank(a); return r<0?"":TITLES.getOrDefault(a.religion,List.of()).get(r); }
    /**
     * gain and bounty give fixed values for rank 0, rank 1, ranks 2–5 and unranked players.
     */
    int gain(Account a){ return switch(rank(a)){case 0->8;case 1->6;case 2,3,4,5->4;default->2;}; }
    int bounty(Account a){ return switch(rank(a)){case 0->20;case 1->10;case 2,3,4,5->6;default->2;}; }
    /**
     * Handles only "\r" and "\religion_ranking"; any other command returns false so the caller can
     * try other handlers. The broadcast needs exactly one non-blank argument, a rank and no active
     * mute, and it reaches every active follower of the same faith, the sender included. The
     * listing shows each follower with kills, using the stored label and "Follower" for unranked
     * names.
     */
    boolean command(Game.Player player,String text){ List<String> parts=ChatArguments.parse(text); String command=parts.get(0); if(!Set.of("\\r","\\religion_ranking").contains(command))return false; Game.require(game.religion.active(player.account),"An active religion is required."); if(command.equals("\\r")){ Game.require(parts.size()==2&&!parts.get(1).isBlank(),"Use \\r \"message\"."); Game.require(rank(player.account)>=0,"A religion status is required to address all followers."); Game.require(player.account.mutedUntil<=System.currentTimeMillis(),player.account.silenceMessage()); for(Game.Player other:game.players.values()) if(game.religion.active(other.account)&&other.account.religion.equals(player.account.religion)) game.event(other,"["+player.account.religion+"] "+player.account.label()+": "+parts.get(1)); } else { Game.require(parts.size()==1,"Use \\religion_ranking."); rebuild(); for(String name:ordered(player.account.religion)){ int r=ranks.getOrDefault(name,-1); game.event(player,state.getProperty(key(name)+"label",name)+": "+(r<0?"Follower":TITLES.get(player.account.religion).get(r))+" — "+value(name,"kills")+" victories, "+value(name,"deaths")+" defeats."); } } return true; }
}
