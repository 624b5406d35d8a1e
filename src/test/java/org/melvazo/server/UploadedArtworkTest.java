/*
 * Sends artwork as Base64 pieces in ART_PUT frames. It follows a clan logo from upload through the
 * admin review list and ART_GET back to approval on the clan record. It also checks that a wrong
 * size or an undecodable piece is refused and nothing is stored in the artwork folder.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

class UploadedArtworkTest {
    @TempDir Path saves;

    /** A PNG of random pixels, large enough to travel in several 6000-byte parts. */
    static byte[] png(int width, int height) throws Exception {
        // The fixed seed 5 gives the same bytes on each run, and random pixels keep PNG
        // compression low, so 96 by 96 (27648 raw bytes) stays above 12000.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); Random random = new Random(5);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out); return out.toByteArray();
    }

    static List<Wire.Frame> upload(TestGame.Client client, String kind, byte[] bytes) {
        // Ceiling division, for example (27000 + 5999) / 6000 = 5 parts.
        int total = (bytes.length + 5999) / 6000; List<Wire.Frame> frames = List.of();
        // Each frame carries the kind, the part index, the total and one slice; only the answer to
        // the last part is kept, which is where the tests look for ART_UPLOADED or an error.
        for (int part = 0; part < total; part++) frames = client.send("ART_PUT", kind, part, total, Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, part * 6000, Math.min(bytes.length, (part + 1) * 6000))));
        return frames;
    }

    @Test void aClanLogoIsUploadedListedForReviewFetchedBackAndApproved() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client boss = world.join("boss"), ann = world.join("ann");
        world.game.store.grant("boss", StaffRole.ADMIN, true); ann.account().platinum = BigInteger.valueOf(1200); ann.say("\\clan_create \"Owls\"");
        byte[] logo = png(96, 96); assertTrue(logo.length > 12_000);
        String name = upload(ann, "clan", logo).stream().filter(f -> f.op().equals("ART_UPLOADED")).findFirst().orElseThrow(() -> new AssertionError(ann.text())).at(1);
        // The stored name is built from the kind and the content's fingerprint, so identical bytes
        // give the same name.
        assertEquals("upload-clan-" + org.melvazo.net.TransportSecurity.fingerprint(logo) + ".png", name);
        Wire.Frame review = boss.send("ART_REVIEW_LIST").stream().filter(f -> f.op().equals("ART_REVIEW")).findFirst().orElseThrow();
        // Fields 0, 2 and 3 of ART_REVIEW are the uploader, the kind and the stored name.
        assertEquals(List.of("ann", "clan", name), List.of(review.at(0), review.at(2), review.at(3)));
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        // Field 3 of each ART_DATA is a Base64 piece; joined in arrival order, the pieces must
        // rebuild the upload exactly.
        for (Wire.Frame f : boss.send("ART_GET", name)) if (f.op().equals("ART_DATA")) fetched.write(Base64.getDecoder().decode(f.at(3)));
        assertArrayEquals(logo, fetched.toByteArray());
        boss.send("ART_REVIEW_DECIDE", "clan", "ann", name, "approve");
        // Approval records the name under the clan's property prefix followed by "image".
        var clans = world.game.store.clans(); assertEquals(name, clans.getProperty(ClanCommands.prefix(ClanCommands.clan(clans, "ann")) + "image"));
    }

    @Test void aMalformedUploadIsRefusedAndNothingIsStored() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann");
        // A 40 by 40 image fails the size check.
        assertEquals("ERROR Artwork must be a 75 by 100 PNG image.", TestGame.text(upload(ann, "avatar", png(40, 40))));
        assertEquals("ERROR Malformed artwork upload.", TestGame.text(ann.send("ART_PUT", "avatar", 0, 1, "not base64!")));
        // Passes if the artwork folder is missing or empty.
        assertFalse(Files.exists(world.game.artworkDirectory) && Files.list(world.game.artworkDirectory).findAny().isPresent());
    }
}
