package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

/** Validates and persists currency transfers between players. */
final class CurrencyTransfers{
    /** Sends gold from a bank or Platinum to another player, applies the fee, and disconnects both players if saving fails. */
    static void send(Game g,Game.Player sender,String target,String amountText,boolean platinum)throws IOException{var transfer=Amounts.positive(amountText);Game.require(Amounts.has(transfer,platinum?1:20000),"Gold transfers require at least 20000 gold.");var recipient=StaffCommands.player(g,target);Game.require(recipient!=sender,"Choose another character.");Game.require(!recipient.invisible,"This character is hidden from the player list.");if(!platinum)Game.require(g.world.rooms.get(sender.account.room).kind().equals("BANK"),"Gold can only be sent from a bank.");int fee=platinum&&!sender.roles.contains(StaffRole.DEALER)?1:0;var from=sender.account;var to=recipient.account;Game.require(Amounts.has(platinum?from.platinum:from.gold,transfer.add(Amounts.n(fee))),"Insufficient balance, including the transfer fee.");if(platinum){from.platinum=from.platinum.subtract(transfer.add(Amounts.n(fee)));to.platinum=to.platinum.add(transfer);}else{from.gold=from.gold.subtract(transfer);to.gold=to.gold.add(transfer);}try{g.store.saveAccounts(from,to);}catch(IOException exception){for(var player:List.of(sender,recipient)){g.clearCombat(player);player.connected=false;g.players.remove(player.peer);player.peer.close();}throw exception;}String unit=platinum?"Titanium":"gold";g.event(sender,"Sent "+transfer+" "+unit+" to "+to.name+". Fee: "+fee+".");g.event(recipient,"Received "+transfer+" "+unit+" from "+from.name+".");}
}
