/*
 * Tests for public names, portraits, artwork review, personal artifacts and flower boosts, paid in
 * Titanium (the platinum field). Approvals come from a DEALER staff client, either by chat command
 * or by ART_REVIEW_DECIDE, and the test sets the Titanium balance just before each charge. Uploads
 * go through client.upload, and the returned id is used both as the art reference and as the
 * expected portrait value.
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

/** Public names, portraits, artwork review, personal artifacts and flower boosts, through Game. */
class PersonalTest {
    @TempDir Path saves;

    /**
     * Asks for a profile and returns field 1 of the latest PROFILE_BEGIN frame, which the tests
     * compare with the expected portrait.
     */
    static String portrait(TestGame.Client viewer, String name) { viewer.send("PROFILE", name); return viewer.last("PROFILE_BEGIN").at(1); }

    @Test void publicNameAppearanceAndPortrait() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"), bob = world.join("bob"), dealer = StaffTest.staff(world, "dealer", StaffRole.DEALER);
        // A name costs 100 Titanium. Names are matched without regard to case, so bob cannot take
        // "lady ann", and whispers reach ann through her public name.
        assertEquals("ERROR Changing your name costs 100 Titanium.", TestGame.text(ann.send("PERSONAL_NAME", "Lady Ann")));
        ann.account().platinum = BigInteger.valueOf(100); ann.send("PERSONAL_NAME", "Lady Ann");
        assertEquals("Lady Ann", ann.account().label()); assertEquals(BigInteger.ZERO, ann.account().platinum);
        assertEquals("ERROR That name belongs to another character.", TestGame.text(bob.send("PERSONAL_NAME", "lady ann")));
        bob.say("\\tell \"Lady Ann\" hello"); assertEquals("hello", ann.last("WHISPER").at(2));
        ann.send("APPEARANCE", "Female", "2"); assertEquals("portrait-Human-Female-2.png", portrait(bob, "Lady Ann"));
        // Approval needs a pending request, so the cancelled one cannot be approved. After a new
        // request it charges 250 Titanium.
        String art = ann.upload("avatar", 75, 100); ann.say("\\avatar_request " + art);
        assertEquals("EVENT Custom portrait request cancelled.", ann.say("\\avatar_cancel"));
        assertEquals("ERROR That character has no pending portrait request.", dealer.say("\\avatar_approve ann"));
        ann.say("\\avatar_request " + art); ann.account().platinum = BigInteger.valueOf(250); dealer.say("\\avatar_approve ann");
        assertTrue(ann.text().contains("Your custom portrait is active. 250 Titanium paid.")); assertEquals(art, portrait(bob, "Lady Ann"));
        // Ann can switch between the standard portrait and the approved upload, and other players
        // can fetch the art with ART_GET.
        ann.say("\\avatar_standard"); assertEquals("portrait-Human-Female-2.png", portrait(bob, "ann"));
        ann.say("\\avatar_use " + art); assertEquals(art, portrait(bob, "ann"));
        bob.send("ART_GET", art); assertEquals(art, bob.last("ART_DATA").at(0));
    }

    @Test void reviewPortraitAndClanArtwork() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client dealer = StaffTest.staff(world, "dealer", StaffRole.DEALER), ann = world.join("ann"), bob = ClansTest.founder(world, "bob", "Wolves");
        String art = ann.upload("avatar", 75, 100); ann.say("\\avatar_request " + art);
        String logo = bob.upload("clan", 96, 96); assertTrue(bob.text().contains("Artwork submitted for staff review"));
        dealer.send("ART_REVIEW_LIST");
        // The review entry for ann lists owner, name, kind, the art id twice and the price text.
        assertEquals(List.of("ann", "ann", "avatar", art, art, "Portrait — 250 Titanium"), dealer.frames.stream().filter(f -> f.op().equals("ART_REVIEW") && f.at(0).equals("ann")).findFirst().orElseThrow().fields());
        // A denied request has to be made again. Approval then stores the art under avatar.custom
        // and takes the 250 Titanium.
        dealer.send("ART_REVIEW_DECIDE", "avatar", "ann", art, "deny"); assertTrue(ann.text().contains("Your portrait request was denied."));
        ann.say("\\avatar_request " + art); ann.account().platinum = BigInteger.valueOf(250);
        dealer.send("ART_REVIEW_DECIDE", "avatar", "ann", art, "approve"); assertEquals(art, ann.account().premium.get("avatar.custom")); assertEquals(BigInteger.ZERO, ann.account().platinum);
        // Approving bob's clan logo costs 200 Titanium and saves it as the clan's image property.
        bob.account().platinum = BigInteger.valueOf(200); dealer.send("ART_REVIEW_DECIDE", "clan", "bob", logo, "approve");
        assertEquals(logo, world.game.store.clans().getProperty(ClanCommands.prefix(ClansTest.clan(world, bob)) + "image")); assertEquals(BigInteger.ZERO, bob.account().platinum);
    }

    @Test void personalArtifactOrderApprovalAndServices() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client dealer = StaffTest.staff(world, "dealer", StaffRole.DEALER), boss = StaffTest.staff(world, "boss", StaffRole.ADMIN), ann = world.join("ann");
        String art = ann.upload("art", 75, 75), ring = "art~9~7~40~1~2~3~4";
        assertTrue(ann.say("\\personal_order " + ring + " \"Ann's Band\" " + art).startsWith("EVENT Personal artifact requested: Ann's Band. Price: "));
        // The quoted price is read from personal.price, and ann gets 10 more than that, so exactly
        // 10 must remain after delivery.
        int price = Integer.parseInt(ann.account().premium.get("personal.price")); ann.account().platinum = BigInteger.valueOf(price + 10);
        dealer.say("\\personal_approve ann"); assertTrue(ann.text().contains("Your personal artifact Ann's Band has been delivered."));
        String band = ann.account().inventory.keySet().stream().filter(id -> id.startsWith("personal~")).findFirst().orElseThrow();
        assertEquals(BigInteger.TEN, ann.account().platinum); assertTrue(ann.say("\\personal_list").endsWith(": Ann's Band — in your belongings"));
        // The admin edit changes the item id, so the band is looked up again, and its level must
        // now be 10.
        boss.say("\\admin_art_edit ann " + band + " art~9~10~40~1~2~3~4");
        band = ann.account().inventory.keySet().stream().filter(id -> id.startsWith("personal~")).findFirst().orElseThrow(); assertEquals(10, PersonalArtifacts.of(band).artifact().level());
        // Renaming uses up the remaining 10 Titanium and produces another new id.
        ann.say("\\personal_rename " + band + " \"Ring of Ann\""); assertEquals(BigInteger.ZERO, ann.account().platinum);
        String renamed = ann.account().inventory.keySet().stream().filter(id -> id.startsWith("personal~")).findFirst().orElseThrow();
        assertEquals("Ring of Ann", PersonalArtifacts.of(renamed).title());
        // Dissolving refunds half of PersonalArtifactServices.value, using integer division.
        ann.say("\\personal_dissolve " + renamed); assertEquals(BigInteger.valueOf(PersonalArtifactServices.value(PersonalArtifacts.of(renamed)) / 2), ann.account().platinum);
        // A set order of two pieces is charged at the batch price and approved as a single review
        // entry.
        ann.send("PERSONAL_ORDER_SET", ring, "First", art, "art~9~7~40~1~1~1~1", "Second", art);
        ann.account().platinum = new BigInteger(ann.account().premium.get("personal.batch.price"));
        dealer.send("ART_REVIEW_DECIDE", "set", "ann", ann.account().premium.get("personal.batch"), "approve");
        assertEquals(2, ann.account().inventory.keySet().stream().filter(id -> id.startsWith("personal~")).count()); assertEquals(BigInteger.ZERO, ann.account().platinum);
    }

    @Test void flowerBoostQuoteAndBuy() throws IOException {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        // The quote is price 25 followed by 5 and 5. A buy sent with a different price is refused
        // as a changed offer.
        ann.send("FLOWER_QUOTE"); assertEquals(List.of("25", "5", "5"), ann.last("FLOWER_QUOTE").fields());
        ann.account().platinum = BigInteger.valueOf(50); int hp = world.game.maxHp(ann.account());
        assertEquals("ERROR Flower offer changed; request a new price.", TestGame.text(ann.send("FLOWER_BUY", 20, 5, 5, "hp")));
        // Buying the HP boost raises maximum HP by 5 percent, using integer arithmetic, and
        // delivers a Flower gift present. A second boost is refused, so 50 − 25 leaves 25.
        ann.send("FLOWER_BUY", 25, 5, 5, "hp"); assertEquals(hp * 105 / 100, world.game.maxHp(ann.account())); assertEquals("Flower gift", ann.last("PRESENT").at(0));
        assertEquals("ERROR Only one flower boost may be active at a time.", TestGame.text(ann.send("FLOWER_BUY", 25, 5, 5, "strength")));
        assertEquals(BigInteger.valueOf(25), ann.account().platinum);
    }
}
