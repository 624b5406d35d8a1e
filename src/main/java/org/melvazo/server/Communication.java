package org.melvazo.server;

import java.util.List;

import org.melvazo.net.Wire;

/** Private, world, region, trade and staff chat, with the mute and tell gates they require. */
final class Communication{
    /** Whispers to another player while honoring mutes, blocked tells and the 240-character limit. */
    static void whisper(Game g,Game.Player sender,String target,String text){Game.require(sender.account.mutedUntil<=System.currentTimeMillis(),sender.account.silenceMessage());Game.require(!text.isBlank()&&text.length()<=240&&text.codePoints().noneMatch(Character::isISOControl),"Private messages must contain 1–240 characters without control characters.");var r=StaffCommands.player(g,target);Game.require(!r.account.noTell,"This player is not accepting private messages.");var m=Wire.of("WHISPER",sender.account.name,r.account.name,text);r.peer.send(List.of(m));if(sender!=r)sender.peer.send(List.of(m));}
    /** Sends world chat, or region chat to connected players in the sender's region, after applying the silence gate. */
    static void channel(Game g,Game.Player p,String text,boolean region){Game.require(p.account.mutedUntil<=System.currentTimeMillis(),p.account.silenceMessage());Game.require(!text.isBlank()&&text.length()<=240&&text.codePoints().noneMatch(Character::isISOControl),"Chat must contain 1–240 characters without control characters.");var r=g.world.rooms.get(p.account.room).region();for(var t:g.players.values())if(t.connected&&(!region||g.world.rooms.get(t.account.room).region().equals(r)))g.event(t,(region?"[Region: "+r+"] ":"[World] ")+p.account.label()+": "+text);}
    /**
     * Sends trade chat to every connected player, or staff chat only to connected players holding
     * at least one role. Any role counts as staff, so a player with only DEALER can send and read
     * staff chat. The mute check runs first, so a silenced player gets the silence message
     * whatever the text is. noTell flips the block on private messages and reports the new state.
     */
    static void special(Game g,Game.Player sender,String text,boolean staff){Game.require(sender.account.mutedUntil<=System.currentTimeMillis(),sender.account.silenceMessage());Game.require(!text.isBlank()&&text.length()<=240&&text.codePoints().noneMatch(Character::isISOControl),"Chat must contain 1–240 characters.");Game.require(!staff||staff(sender),"Staff chat requires a staff role.");for(var r:g.players.values())if(r.connected&&(!staff||staff(r)))g.event(r,(staff?"[Staff] ":"[Trade] ")+sender.account.label()+": "+text);} static boolean staff(Game.Player p){return !p.roles.isEmpty();} static void noTell(Game g,Game.Player p){p.account.noTell=!p.account.noTell;g.event(p,"Private messages "+(p.account.noTell?"blocked.":"enabled."));}
}
