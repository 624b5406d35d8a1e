/*
 * Runs fights on the default test world: characters move with MOVE frames, start combat with
 * ATTACK, and the game advances through tick until rounds sees an end condition. Assertions check
 * the final room, account values such as xp, gold and item counts, and the last lines of each
 * client's text. The tests cover a creature kill with loot, an automatic retreat, death at a level
 * past beginner protection with the corpse sealed and recovered, and a fight between players in
 * the arena zone.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat on the test world: creatures, death and the corpse, and player combat in the arena. */
class CombatJobsTest {
    /**
     * A fresh temporary directory for each test, used as the save location of its world.
     */
    @TempDir Path dir;

    /** Runs combat rounds until the condition holds; fails if it never does. */
    private static void rounds(TestGame world, java.util.function.BooleanSupplier until) {
        // The cap of 100 ticks stops a fight that never ends from hanging the test; the assertion
        // that follows then fails with the message.
        for (int i = 0; i < 100 && !until.getAsBoolean(); i++) world.game.tick();
        assertTrue(until.getAsBoolean(), "combat did not end");
    }

    @Test
    void killingACreatureGivesExperienceGoldAndLootAndWimpyRetreats() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann");
        // South and then west leads to the rat that the test attacks.
        ann.send("MOVE", "S"); ann.send("MOVE", "W");
        assertEquals("EVENT You engage Test Rat.", TestGame.text(ann.send("ATTACK", "rat-1")));
        rounds(world, () -> world.game.mobs.get("rat-1").hp == 0);
        assertTrue(ann.text().endsWith("EVENT Victory: +12 XP.\nEVENT Loot: +6 gold and a test trophy."), ann.text());
        // Gold of 36 after +6 loot means ann began with 30.
        assertEquals(List.of(BigInteger.valueOf(12), BigInteger.valueOf(36), 1), List.of(ann.account().xp, ann.account().gold, ann.account().count("test_trophy")));
        assertEquals("EVENT Automatic retreat at 50% health.", ann.say("\\wimpy 50"));
        ann.send("MOVE", "E"); ann.send("MOVE", "E");
        // Health is lowered before the boar fight so that the 50% retreat setting is reached
        // during combat.
        ann.account().hp = 40;
        ann.send("ATTACK", "boar-1");
        // Combat stops once ann leaves the boar's room 106, either by retreating or by dying.
        rounds(world, () -> ann.account().room != 106);
        assertEquals(103, ann.account().room);
        assertTrue(ann.text().endsWith("EVENT You escaped."), ann.text());
        // A retreat clears the target and leaves the character alive.
        assertTrue(ann.player().target.isEmpty() && ann.account().hp > 0);
    }

    @Test
    void aDeadCharacterRecoversItsBelongingsFromTheCorpse() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann");
        // Level 11 puts ann past the beginner protection, which the arena test shows lasts through
        // level 10, so dying drops her belongings.
        ann.account().level = 11; ann.account().xp = BigInteger.valueOf(100);
        ann.send("MOVE", "S"); ann.send("MOVE", "E");
        ann.account().hp = 1;
        ann.send("ATTACK", "boar-1");
        rounds(world, () -> ann.account().room != 106);
        assertTrue(ann.text().endsWith("EVENT You died and returned to the star. Your corpse retains dropped belongings. Return there and Recover."), ann.text());
        // After death ann is at the star, room 100, with gold 0, xp halved from 100 to 50 and no
        // potions.
        assertEquals(List.of(100, BigInteger.ZERO, BigInteger.valueOf(50), 0), List.of(ann.account().room, ann.account().gold, ann.account().xp, ann.account().count("test_potion")));
        // LOOK reports where ann died as room id, room name and area.
        assertEquals(List.of("106", "Boar thicket", "Reconstruction test grounds"), ann.send("LOOK").stream().filter(f -> f.op().equals("DEATH_LOCATION")).findFirst().orElseThrow().fields());
        // Recovery fails at the star because the corpse lies elsewhere.
        assertEquals("ERROR None of your unsealed corpses are here.", TestGame.text(ann.send("RECOVER")));
        // Walking south then east returns to the corpse; the two items added are the sealing and
        // unsealing items used below.
        ann.send("MOVE", "S"); ann.send("MOVE", "E"); ann.account().add("11618", 1); ann.account().add("11621", 1);
        // Using the sealing item answers with an ITEM_TARGET frame; its field 2 names the corpse
        // to target.
        String corpse = ann.send("USE", "11618").stream().filter(f -> f.op().equals("ITEM_TARGET")).findFirst().orElseThrow().at(2);
        assertEquals("EVENT The corpse is sealed for 24 hours.", TestGame.text(ann.send("USE_TARGET", "11618", corpse)));
        // Recovery skips a sealed corpse, even in the same room.
        assertEquals("ERROR None of your unsealed corpses are here.", TestGame.text(ann.send("RECOVER")));
        assertEquals("EVENT The seal is removed.", TestGame.text(ann.send("USE_TARGET", "11621", corpse)));
        assertEquals("EVENT Recovered your belongings and half the lost experience.", TestGame.text(ann.send("RECOVER")));
        // Gold is back to 30, xp is 50 plus half of the 50 lost, which gives 75, the 3 potions
        // return, and the corpse list is empty.
        assertEquals(List.of(BigInteger.valueOf(30), BigInteger.valueOf(75), 3, 0), List.of(ann.account().gold, ann.account().xp, ann.account().count("test_potion"), ann.account().corpses.size()));
    }

    @Test
    void playersFightInTheArenaWithoutACrimeButNotAtTheStar() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // Outside an arena, two characters without opposing religions cannot fight.
        assertEquals("ERROR Player combat requires opposing active religions within the level range, or an arena.", TestGame.text(ann.send("ATTACK", "player:bob")));
        // Each character walks south, south, east to reach the arena room 108.
        for (TestGame.Client walker : List.of(ann, bob)) for (String way : List.of("S", "S", "E")) walker.send("MOVE", way);
        assertEquals("WAR", ann.last("ZONE").at(0));
        assertEquals("EVENT You engage bob.", TestGame.text(ann.send("ATTACK", "player:bob")));
        // Takes the last line of bob's text, the notice of being attacked.
        assertEquals("EVENT ann engages you.", bob.text().lines().reduce((a, b) -> b).orElse(""));
        rounds(world, () -> ann.account().room != 108 || bob.account().room != 108);
        // The loser is whichever character was sent back to the star, room 100.
        TestGame.Client loser = ann.account().room == 100 ? ann : bob;
        assertEquals(100, loser.account().room);
        // A new character is within the beginner levels, so the loser keeps its belongings.
        assertTrue(loser.text().endsWith("EVENT You returned to the star. Beginner protection retains belongings through level 10. Recover your corpse to restore some XP."), loser.text());
        assertTrue(!ann.account().buffs.containsKey("Criminal"), "the arena is a war zone");
    }
}
