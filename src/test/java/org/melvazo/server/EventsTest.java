/*
 * Tests for scheduled and staff-opened tournaments, the weekly poker game and double rewards, each
 * driven through TestGame clients that send commands and read back the text and frames the server
 * pushed to them. Time is never read from the clock inside the tournament checks: each call to
 * tournaments.tick or pvp.tick gets an explicit epoch-millisecond time, so registration, the
 * round's phases and its end happen at known minutes. Staff clients come from StaffTest.staff, and
 * the staff commands are typed as backslash chat lines.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tournaments, the weekly games and double rewards, opened by the schedule or staff and played by signed-in characters through Game. */
class EventsTest {
    /**
     * JUnit supplies a fresh directory for each test, so every TestGame starts from empty saves.
     */
    @TempDir Path saves;

    @Test void tournamentOpensOnScheduleJoinFightAndReward() throws IOException {
        // Registration is announced to every signed-in client, so boss, ann and bob are all
        // created before the first tick.
        TestGame world = new TestGame(saves); TestGame.Client boss = StaffTest.staff(world, "boss", StaffRole.ADMIN), ann = world.join("ann"), bob = world.join("bob");
        // The slot time falls in a scheduled hour, so this single tick opens registration for the
        // 1–20 bracket.
        world.game.tournaments.tick(slot()); assertTrue(ann.text().contains("Tournament registration: levels 1–20."), ann.text());
        // Both levels are set to 1 so they fit the 1–20 bracket. Ann registers by command and bob
        // by using a ticket item, covering both ways in.
        ann.account().level = bob.account().level = 1; BigInteger gold = ann.account().gold; ann.say("\\tournament_join"); bob.account().add(AutomaticTournaments.TICKET, 1); bob.send("USE", AutomaticTournaments.TICKET);
        assertEquals(AutomaticTournaments.WAITING, bob.account().room); assertTrue(ann.account().gold.compareTo(gold) < 0);
        // Joining by command must both cost gold and send ann an ITEM frame for the ticket.
        assertTrue(ann.frames.stream().anyMatch(f -> f.op().equals("ITEM") && f.at(0).equals(AutomaticTournaments.TICKET)));
        // Exactly one round is open at this point, so the first value in rounds is the one just
        // registered; its start time anchors every later tick.
        long start = world.game.tournaments.rounds.values().iterator().next().start, minute = AutomaticTournaments.MINUTE;
        // At 23 minutes past the start the round announces its random-movement phase. At 28
        // minutes both fighters must stand in the same room.
        world.game.tournaments.tick(start + 23 * minute); assertTrue(bob.text().contains("Tournament: Random movement."));
        world.game.tournaments.tick(start + 28 * minute); assertEquals(ann.account().room, bob.account().room);
        bob.account().hp = 1; ann.send("ATTACK", "player:bob");
        // The loop is capped at 100 ticks so a fight that never ends fails the next assertion
        // instead of hanging. The fixed time keeps every tick inside the round.
        for (int i = 0; i < 100 && world.game.tournaments.member(bob.account()); i++) world.game.pvp.tick(ann.player(), start + 28 * minute);
        assertTrue(boss.text().contains("ann defeated bob in the tournament.")); assertEquals(100, bob.account().room);
        // One minute later, with only ann left, the round ends. The winner is sent back to room
        // 100, as the loser already was.
        world.game.tournaments.tick(start + 29 * minute);
        assertTrue(ann.text().contains("Tournament victory!")); assertEquals(100, ann.account().room);
        // The round's season holds the registration and victory points; the kill's count at the real clock's time.
        String season = world.game.tournaments.season(start); assertEquals(List.of(1L, 2L), List.of(world.game.tournaments.points(season, "bob"), world.game.tournaments.points(season, "ann")));
    }

    /** 03:05 on the first Monday of next month, an hour when the schedule opens the brackets up to level 100. */
    private static long slot() { return LocalDate.now(AutomaticTournaments.ZONE).plusMonths(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY)).atTime(3, 5).atZone(AutomaticTournaments.ZONE).toInstant().toEpochMilli(); }

    /**
     * A staff round is opened for levels 1–10 at the same slot. The scheduled 1–20 bracket
     * overlaps it, so the tick must announce 21–40 instead.
     */
    @Test void aScheduledBracketWaitsWhileAStaffRoundHoldsItsLevels() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        world.game.tournaments.open(1, 10, slot()); world.game.tournaments.tick(slot());
        assertTrue(ann.text().contains("levels 21–40.") && !ann.text().contains("levels 1–20."), ann.text());
    }

    /**
     * The first join happens before any level is set and must fail the bracket check. All three
     * then join at level 1, and cat leaves, forfeiting any result.
     */
    @Test void weeklyPokerJoinActAndFinish() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client boss = StaffTest.staff(world, "boss", StaffRole.ADMIN), ann = world.join("ann"), bob = world.join("bob"), cat = world.join("cat");
        boss.say("\\weekly_open poker 1 10"); assertTrue(ann.text().contains("Weekly poker is open for levels 1–10."));
        assertEquals("ERROR Your level is outside this event bracket.", ann.say("\\weekly_join"));
        for (TestGame.Client c : new TestGame.Client[] {ann, bob, cat}) { c.account().level = 1; c.say("\\weekly_join"); }
        assertEquals("EVENT Left the weekly game; participation rewards forfeited.", cat.say("\\weekly_leave"));
        // The asserted position after one upward move is 84 + 169.
        ann.say("\\weekly_action move U"); assertEquals(84 + 169, world.game.weekly.position(ann.account()));
        // Hands are written straight into premium as comma-separated card numbers. Dropping card 5
        // removes it from the list and leaves "0,13,26".
        ann.account().premium.put("weekly.cards", "0,13,26,5"); bob.account().premium.put("weekly.cards", "12,24");
        ann.say("\\weekly_action drop_card 5"); assertEquals("0,13,26", ann.account().premium.get("weekly.cards"));
        // On finish, ann ranks first and bob second, each getting 100 quest points. Cat left
        // early, so no weekly.last.result key is written for cat.
        boss.say("\\weekly_finish"); assertTrue(bob.text().contains("Weekly poker ended."));
        assertEquals("poker: rank 1, +100 quest points", ann.account().premium.get("weekly.last.result"));
        assertEquals("poker: rank 2, +100 quest points", bob.account().premium.get("weekly.last.result"));
        assertFalse(cat.account().premium.containsKey("weekly.last.result"));
    }

    /**
     * A 30-minute double-reward window is opened, then bob fights rat-1 in room 104 for at most
     * 400 ticks. The victory line must show 24 XP under the window.
     */
    @Test void doubleRewardsDoubleTheExperienceOfAKill() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client boss = StaffTest.staff(world, "boss", StaffRole.ADMIN), bob = world.join("bob");
        boss.say("\\double_rewards 30"); assertTrue(bob.text().contains("Double rewards! Combat experience, monster gold and earned religion experience are doubled for 30 minutes."));
        bob.account().room = 104; bob.send("ATTACK", "rat-1");
        for (int i = 0; i < 400 && world.game.mobs.get("rat-1").hp > 0; i++) world.game.tick();
        assertTrue(bob.text().contains("Victory: +24 XP."), bob.text());
        // A duration of 0 ends the event, announces the end and puts BonusEvent.multiplier back to
        // 1.
        boss.say("\\double_rewards 0"); assertTrue(bob.text().contains("Double rewards have ended.")); assertEquals(1, BonusEvent.multiplier(world.game));
    }
}
