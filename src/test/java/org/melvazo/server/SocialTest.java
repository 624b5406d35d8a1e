/*
 * Drives the social features of a Game through TestGame clients, with one test over TestServer
 * connections. Each test builds a fresh world on the JUnit temp folder and signs characters in
 * with join. It then sends commands or chat through send and say. It checks both the EVENT/ERROR
 * text returned to the actor and the frames or account fields that other clients accumulated.
 * Tests share nothing but the temp folder, which JUnit makes anew for each test.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, mail, the online list and profiles, played by signed-in characters through Game. */
class SocialTest {
    /**
     * Saves folder; TestGame keeps accounts in its accounts subfolder, so each test starts with no
     * registered characters.
     */
    @TempDir Path saves;

    @Test void worldRegionTradeAndPrivateChat() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // Plain SAY text reaches others as "name: text"; the check reads everything bob has
        // received, not what say returned to ann.
        ann.send("SAY", "hello all"); assertTrue(bob.text().contains("ann: hello all"));
        // A backslash starts a command, and the quotes keep the spaced message as one argument.
        ann.say("\\world \"to the world\""); assertTrue(bob.text().contains("[World] ann: to the world"));
        // bob is placed in room 104 so he is in the region ann speaks to; the expected prefix
        // names that region.
        bob.account().room = 104; ann.say("\\region \"near here\""); assertTrue(bob.text().contains("[Region: Reconstruction test grounds] ann: near here"));
        ann.say("\\trade_chat \"selling blades\""); assertTrue(bob.text().contains("[Trade] ann: selling blades"));
        // WHISPER fields are sender, recipient and text, and the recipient gets them in that
        // order.
        ann.send("WHISPER", "bob", "psst"); assertEquals(List.of("ann", "bob", "psst"), bob.last("WHISPER").fields());
        // \tell yields the same WHISPER frame, so index 2 holds the text.
        bob.say("\\tell ann \"back at you\""); assertEquals("back at you", ann.last("WHISPER").at(2));
        assertEquals("EVENT Private messages blocked.", bob.say("\\notell"));
        // The block set by bob's \notell is what refuses ann's second tell.
        assertEquals("ERROR This player is not accepting private messages.", ann.say("\\tell bob again"));
        assertEquals("ERROR Staff chat requires a staff role.", ann.say("\\staff_chat hi"));
    }

    @Test void mailCostsATitaniumAndIsReadAndDeleted() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // A new character holds no Titanium, kept in the account field platinum, so the first
        // compose is refused.
        assertEquals("ERROR Sending mail costs one Titanium.", ann.say("\\compose bob hi"));
        ann.account().platinum = BigInteger.TWO;
        assertEquals("EVENT Mail sent to bob. Cost: 1 Titanium.", ann.say("\\compose \"bob\" \"see you at the star\""));
        // Sending took one of the two Titanium: 2 - 1 = 1.
        assertEquals(BigInteger.ONE, ann.account().platinum); assertTrue(bob.text().contains("New mail from ann."));
        String mail = bob.say("\\mail"); assertTrue(mail.endsWith("ann: see you at the star"), mail);
        // Index 2 of the split skips the "EVENT" prefix and the first word of the listing,
        // reaching the token \mail_delete takes.
        assertEquals("EVENT Mail deleted.", bob.say("\\mail_delete " + mail.split(" ")[2]));
        assertEquals("EVENT Your mailbox is empty.", bob.say("\\mail"));
        // bob quits before ann writes, so the mail waits for his next sign-in, which reports the
        // unread count.
        bob.send("QUIT"); ann.say("\\compose bob \"while you were away\"");
        assertTrue(StaffTest.signIn(world, "bob").contains("You have 1 unread mail message(s). Use \\mail."));
    }

    @Test void whisperAndTradeBetweenConnectionsToAServer() throws IOException {
        try (TestServer server = new TestServer(saves); TestServer.Connection ann = server.connect(); TestServer.Connection bob = server.connect()) {
            ann.register("ann@example.test", "ann"); bob.register("bob@example.test", "bob");
            ann.send("WHISPER", "bob", "over the wire"); assertEquals(List.of("ann", "bob", "over the wire"), bob.until("WHISPER").getLast().fields());
            ann.send("TRADE_OPEN", "bob"); assertEquals("ann", bob.until("TRADE_STATE").getLast().at(2));
        }
    }

    @Test void mailToAnUnknownName() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); ann.account().platinum = BigInteger.TWO;
        // The refused compose leaves platinum at 2, so nothing is charged for an unknown
        // recipient.
        assertTrue(ann.say("\\compose nobody hi").startsWith("ERROR"), ann.text()); assertEquals(BigInteger.TWO, ann.account().platinum);
    }

    @Test void whoAndProfileWithDoppelganger() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        assertEquals("EVENT Players: ann, bob", ann.say("\\who"));
        // A profile arrives as a run of frames that opens with PROFILE_BEGIN and closes with
        // PROFILE_END.
        bob.send("PROFILE", "ann"); assertEquals("ann", bob.last("PROFILE_BEGIN").at(0)); assertEquals("PROFILE_END", bob.frames.getLast().op());
        // The 20 Titanium let ann pay for \doppel.
        ann.account().platinum = BigInteger.valueOf(20); ann.say("\\doppel");
        assertEquals("EVENT Players: Doppelganger, bob", bob.say("\\who"));
        // Each returned frame is mapped to "op text"; a one-element list proves that only the
        // refusal came back.
        assertEquals(List.of("ERROR This character's identity is concealed by Doppelganger."), bob.send("PROFILE", "ann").stream().map(f -> f.op() + " " + f.at(0)).toList());
        ann.say("\\show_doppel"); assertEquals("EVENT Players: ann, bob", bob.say("\\who"));
    }
    @Test void groupInviteAssistProtectSharedExperienceAndLoot() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob"), cat = world.join("cat");
        ann.say("\\group_create"); assertEquals("EVENT Joined ann's group.", bob.say("\\group_join ann"));
        ann.say("\\group_invite cat"); assertEquals("EVENT Invitation declined.", cat.say("\\group_decline"));
        // cat declined, so the listing shows only ann and bob.
        ann.say("\\group_options Leader None"); assertEquals("EVENT Group: [ann, bob]", bob.say("\\group"));
        bob.say("\\group_say \"to the cellar\""); assertTrue(ann.text().contains("[Group] bob: to the cellar")); assertFalse(cat.text().contains("to the cellar"));
        ann.say("\\group_invite cat"); cat.say("\\group_accept"); assertTrue(ann.text().contains("cat joined your group."));
        assertEquals("EVENT You left the group.", cat.say("\\group_leave")); assertTrue(bob.text().contains("cat left the group."));
        // Only ann moves, yet bob ends in room 104, so members follow the leader.
        ann.send("MOVE", "S"); ann.send("MOVE", "W"); assertEquals(104, bob.account().room);
        // The potion is put in the rat's inventory so that a loot message can be checked after the
        // kill.
        Game.Mob rat = world.game.mobs.get("rat-1"); rat.inventory.put("test_potion", 1);
        ann.send("ATTACK", "rat-1"); bob.say("\\assist ann"); assertEquals("rat-1", bob.player().target);
        assertEquals("EVENT Protecting ann.", bob.say("\\protect ann"));
        // Ticks until the rat dies, capped at 400 so that a fight which never ends fails the
        // asserts below instead of hanging.
        for (int i = 0; i < 400 && rat.hp > 0; i++) world.game.tick();
        // Both members get a victory line, so experience is shared though bob only assisted.
        assertTrue(ann.text().contains("Victory: +") && bob.text().contains("Victory: +"), bob.text());
        // The drop is reported to ann alone, and no text of bob mentions it.
        assertTrue(ann.text().contains("Loot: 1 x Test Potion.") && !bob.text().contains("Test Potion"));
        ann.say("\\group_leader bob"); assertTrue(ann.text().contains("bob is now group leader."));
        // After the leadership passes, bob as leader can remove ann, who is then left alone in her
        // listing.
        bob.say("\\group_kick ann"); assertEquals("EVENT Group: [ann]", ann.say("\\group"));
    }
    @Test void engagementWeddingUpgradeCertificateAndDivorce() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob"), pastor = StaffTest.staff(world, "pastor", StaffRole.PASTOR), cat = world.join("cat");
        ann.account().add(Engagement.RING, 1); bob.account().add(Engagement.RING, 1);
        ann.send("TRADE_OPEN", "bob"); String id = ann.last("TRADE_STATE").at(0);
        // Each side offers one ring and both accept; the exchange engages them and uses up both
        // rings.
        ann.send("TRADE_ITEM", id, Engagement.RING, 1); bob.send("TRADE_ITEM", id, Engagement.RING, 1); ann.send("TRADE_ACCEPT", id, 3); bob.send("TRADE_ACCEPT", id, 3);
        assertEquals("bob", ann.account().premium.get("engagedTo")); assertEquals(0, ann.account().count(Engagement.RING) + bob.account().count(Engagement.RING));
        pastor.say("\\wedding ann bob"); assertTrue(bob.text().contains("Wedding invitation: ann and bob. Standard (100 Titanium)"));
        // The standard wedding costs exactly 100, so ann's 100 falls to 0 after both accept.
        ann.account().platinum = BigInteger.valueOf(100); ann.say("\\wedding_accept"); bob.say("\\wedding_accept");
        assertTrue(cat.text().contains("ann and bob are now married.")); assertEquals(BigInteger.ZERO, ann.account().platinum);
        // Marriage removes the engagement key from the premium map.
        assertEquals("EVENT Spouse: ann", bob.say("\\spouse")); assertFalse(bob.account().premium.containsKey("engagedTo"));
        // Upgrading, paid by ann, is recorded on bob's account as well.
        ann.account().platinum = BigInteger.valueOf(100); ann.say("\\wedding_upgrade"); assertEquals("elite", bob.account().premium.get("wedding.type"));
        assertEquals("EVENT Wedding invitation delivered. Remaining: 31.", ann.say("\\wedding_invite cat")); assertTrue(cat.say("\\mail").contains("Wedding invitation from ann and bob."));
        // A 75 by 75 image is uploaded, and its stored name becomes the certificate art.
        String art = pastor.upload("certificate", 75, 75); pastor.say("\\wedding_certificate ann \"Ann & Bob\" " + art);
        assertEquals(art, bob.account().premium.get("wedding.image")); assertEquals("Ann & Bob", ann.account().premium.get("wedding.certificate"));
        // The pastor opens the divorce, and bob gets 25 Titanium before he accepts.
        pastor.say("\\divorce bob"); bob.account().platinum = BigInteger.valueOf(25);
        assertEquals("EVENT Your marriage has ended.", bob.say("\\divorce_accept")); assertTrue(ann.text().contains("Your marriage to bob has ended."));
        // Divorce also clears the certificate text from ann's account.
        assertEquals("EVENT Spouse: none", ann.say("\\spouse")); assertFalse(ann.account().premium.containsKey("wedding.certificate"));
    }
}
