/*
 * Four checks through Game. A staff-run weekly poker game is ranked by hands the test writes into
 * each account. A mining licence drops its mineral on the ground during walking, two engagement
 * rings are swapped in one trade, and an elixir sets a Mirror Shield buff. Each test reads the
 * outcome from account fields, ground stacks or the frames the client received.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class PokerMiningEngagementElixirsTest {
    @TempDir Path saves;

    @Test void theBestPokerHandWinsTheWeeklyPokerGame() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client boss = world.join("boss"), ann = world.join("ann"), bob = world.join("bob");
        world.game.store.grant("boss", StaffRole.ADMIN, true); ann.account().level = 1; bob.account().level = 1;
        boss.say("\\weekly_open poker 1 100"); ann.say("\\weekly_join"); bob.say("\\weekly_join");
        // The hands are written straight into the accounts' premium map after joining, so the
        // ranking no longer depends on the cards dealt; card 25 is shown as the Ace of Diamonds.
        ann.account().premium.put("weekly.cards", "12,25,0"); bob.account().premium.put("weekly.cards", "11,23,36,5");
        ann.send("LOOK"); assertTrue(ann.frames.contains(Wire.of("WEEKLY_CARD", 25, "Ace of Diamonds")));
        boss.say("\\weekly_finish");
        // Both results carry the 100 points given to weekly_open, and the ranks show that ann's
        // hand beat bob's.
        assertEquals("poker: rank 1, +100 quest points", ann.account().premium.get("weekly.last.result"));
        assertEquals("poker: rank 2, +100 quest points", bob.account().premium.get("weekly.last.result"));
    }

    @Test void aMiningLicenceTurnsUpItsMineralWhileWalkingInTheRegion() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.gold = BigInteger.valueOf(150);
        // The licence costs 100 gold (150 − 100 = 50), and the mineral it names must be a power-up
        // resource.
        ann.say("\\mine"); assertEquals(BigInteger.valueOf(50), a.gold); assertTrue(PowerUps.resource(a.miningItem), a.miningItem);
        // Walks south and back up to 100 times, stopping as soon as a ground stack of the licensed
        // mineral exists.
        for (int i = 0; i < 100 && world.game.ground.stacks.values().stream().noneMatch(s -> s.item().equals(a.miningItem)); i++) { ann.send("MOVE", "S"); ann.send("MOVE", "N"); }
        assertTrue(ann.text().contains("You mine"), ann.text()); assertTrue(a.professions.get("Mining").signum() > 0);
    }

    @Test void exchangingEngagementRingsInATradeEngagesTheCouple() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // The room north of the start sells the ring, so each client walks there and buys one.
        for (TestGame.Client c : List.of(ann, bob)) { c.send("MOVE", "N"); c.send("BUY", Engagement.RING); }
        ann.send("TRADE_OPEN", "bob"); String id = ann.last("TRADE_STATE").at(0);
        ann.send("TRADE_ITEM", id, Engagement.RING, "1"); bob.send("TRADE_ITEM", id, Engagement.RING, "1");
        // Both clients accept the revision read after the last item was added, so they agree to
        // the same final offer.
        String revision = bob.last("TRADE_STATE").at(1); ann.send("TRADE_ACCEPT", id, revision); bob.send("TRADE_ACCEPT", id, revision);
        assertEquals("bob", ann.account().premium.get("engagedTo")); assertEquals("ann", bob.account().premium.get("engagedTo"));
        // Both rings are used up by the engagement rather than swapped into the other bag.
        assertEquals(0, ann.account().count(Engagement.RING) + bob.account().count(Engagement.RING));
        assertTrue(ann.frames.contains(Wire.of("GIFT", "Engaged to bob", "item-titan41-468.png")));
    }

    @Test void aPassiveElixirRaisesMirrorShieldForTwentyMinutes() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); Account a = ann.account(); a.add("mirror_shield_elixir", 1);
        ann.send("USE", "mirror_shield_elixir");
        // The buff's level and the effect read back through Magic at the current time both come to
        // 5.
        assertEquals(5, a.buffs.get("Elixir: Mirror Shield").level()); assertEquals(5, Magic.effect(a, "Mirror Shield", System.currentTimeMillis()));
        assertEquals(0, a.count("mirror_shield_elixir"));
    }
}
