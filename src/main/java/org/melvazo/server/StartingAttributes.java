/*
 * Validates and applies the four starting attributes sent in a registration frame; a registration
 * without attributes yields null instead of a record.
 */
package org.melvazo.server;

import java.util.Set;

import org.melvazo.net.Wire;

record StartingAttributes(int strength,int constitution,int dexterity,int intelligence){
    /**
     * Each attribute must be within 8..16 and the four must sum to 40, e.g. 12,10,10,8 passes
     * while 16,16,8,8 (sum 48) fails.
     */
    StartingAttributes{Game.require(strength>=8&&strength<=16&&constitution>=8&&constitution<=16&&dexterity>=8&&dexterity<=16&&intelligence>=8&&intelligence<=16,"Starting attributes must each be between 8 and 16.");Game.require(strength+constitution+dexterity+intelligence==40,"Distribute exactly eight additional attribute points (total 40).");}
    static StartingAttributes registration(Wire.Frame frame){
        // Accepted field counts are 3 (no attributes), 7 (attributes), 8 (adds avatar gender) and
        // 9 (adds portrait 1-3).
        Game.require(frame.fields().size()==3||frame.fields().size()==7||frame.fields().size()==8||frame.fields().size()==9,"Registration requires name, password, race and optionally four starting attributes.");
        if(frame.fields().size()>=8)Game.require(Set.of("Male","Female").contains(frame.at(7)),"Choose Male or Female avatar.");
        if(frame.fields().size()==9)Game.require(Set.of("1","2","3").contains(frame.at(8)),"Choose portrait 1, 2 or 3.");
        // Null signals that no starting attributes were supplied, so callers must handle it.
        if(frame.fields().size()==3)return null;
        try{
            // Fields 3..6 hold the attributes; a non-numeric value becomes an
            // IllegalArgumentException with a player-facing message.
            return new StartingAttributes(Integer.parseInt(frame.at(3)),Integer.parseInt(frame.at(4)),
            Integer.parseInt(frame.at(5)),Integer.parseInt(frame.at(6)));
        }catch(NumberFormatException e){throw new IllegalArgumentException("Starting attributes must be whole numbers.");}
    }
    void apply(Account account){account.strength=strength;account.constitution=constitution;account.dexterity=dexterity;account.intelligence=intelligence;}
}
