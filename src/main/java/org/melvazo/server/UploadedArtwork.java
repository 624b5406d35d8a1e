/*
 * Assembles player artwork from a numbered run of base64 chunks, holding the partial upload on the
 * player. The assembled bytes are checked as a PNG of the exact size their kind requires, then
 * stored under a name built from the bytes' fingerprint, so identical uploads share one file. Clan
 * and pet uploads also record a review request on the account and save it. fetch sends a stored
 * upload back in chunks of the same size, and serves only names that match the upload pattern.
 */
package org.melvazo.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/** Player artwork: ART_PUT(kind, part, total, base64) chunks in, ART_UPLOADED(kind, name) out; ART_GET(name) gives ART_DATA chunks or ART_MISSING. */
final class UploadedArtwork {
    /**
     * Decoded bytes per chunk, cap on the assembled image, and cap on the chunk count. Twenty-four
     * chunks of 6000 could hold 144,000 bytes, so MAX_BYTES is the tighter bound.
     */
    static final int CHUNK = 6000, MAX_BYTES = 131_072, MAX_PARTS = 24;
    /** PNG size of each kind, as the client scales it. */
    static final Map<String, List<Integer>> SIZES = Map.of("avatar", List.of(75, 100), "pet", List.of(75, 100), "clanavatar", List.of(75, 100), "clan", List.of(96, 96), "art", List.of(75, 75), "certificate", List.of(75, 75));
    /**
     * Matches exactly the names receive produces: a kind followed by 64 lowercase hex digits.
     */
    static boolean name(String file) { return file.matches("upload-(avatar|art|clan|clanavatar|pet|certificate)-[a-f0-9]{64}\\.png"); }
    /**
     * Only plain file names with an approved extension pass, so the result is a direct child of
     * the artwork directory.
     */
    static Path resolve(Game g, String file) { Game.require(file.matches("[A-Za-z0-9_-]+\\.(png|gif|jpg|bmp)"), "Choose an approved artwork filename."); return g.artworkDirectory.resolve(file); }
    static Path path(Game g, String assetId) { return resolve(g, assetId); }

    static void receive(Game g, Game.Player p, Wire.Frame f) throws IOException {
        Game.count(f, 4); String kind = f.at(0); int part, total; byte[] bytes;
        // A bad number or bad base64 abandons any upload in progress before the error is reported.
        try { part = Integer.parseInt(f.at(1)); total = Integer.parseInt(f.at(2)); bytes = Base64.getDecoder().decode(f.at(3)); } catch (IllegalArgumentException e) { p.artworkUpload = null; throw new IllegalArgumentException("Malformed artwork upload."); }
        Game.require(SIZES.containsKey(kind) && total >= 1 && total <= MAX_PARTS && part >= 0 && part < total && bytes.length <= CHUNK, "Malformed artwork upload.");
        // Part 0 always starts a fresh buffer and discards an unfinished one, but only 5 seconds
        // or more after the last finished upload.
        if (part == 0) { Game.require(System.currentTimeMillis() - p.lastArtworkUpload >= 5_000, "Wait a few seconds before uploading more artwork."); p.artworkUpload = new ByteArrayOutputStream(); p.artworkKind = kind; p.artworkPart = 0; p.artworkParts = total; }
        // Each chunk must continue the same kind and total, in order, within the byte cap. A gap,
        // repeat, change or overflow drops the buffer, so the client has to restart from part 0.
        if (p.artworkUpload == null || !kind.equals(p.artworkKind) || part != p.artworkPart || total != p.artworkParts || p.artworkUpload.size() + bytes.length > MAX_BYTES) { p.artworkUpload = null; throw new IllegalArgumentException("Artwork upload out of sequence; choose the image again."); }
        // Returns until the last part has arrived.
        p.artworkUpload.write(bytes); p.artworkPart++; if (p.artworkPart < total) return;
        byte[] image = p.artworkUpload.toByteArray(); p.artworkUpload = null;
        // Arrays.copyOf pads with zeros, so an image shorter than 24 bytes fails the checks below
        // instead of throwing.
        ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(image, 24));
        // Checks the 8-byte PNG signature, then the IHDR width and height stored at offsets 16 and
        // 20, before decoding; for an avatar these must read 75 and 100. ImageIO.read gives null
        // for data it cannot decode.
        BufferedImage picture = Arrays.equals(Arrays.copyOf(image, 8), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}) && header.getInt(16) == SIZES.get(kind).get(0) && header.getInt(20) == SIZES.get(kind).get(1) ? ImageIO.read(new ByteArrayInputStream(image)) : null;
        // The decoded size is checked again, so the header alone cannot pass.
        Game.require(picture != null && picture.getWidth() == SIZES.get(kind).get(0) && picture.getHeight() == SIZES.get(kind).get(1), "Artwork must be a " + SIZES.get(kind).get(0) + " by " + SIZES.get(kind).get(1) + " PNG image.");
        Account a = p.account; Properties clans = kind.startsWith("clan") ? g.store.clans() : null; String clan = clans == null ? "" : ClanCommands.clan(clans, a.name);
        if (clans != null) Game.require(!clan.isEmpty() && ClanCommands.rank(clans, a.name).equals("Leader"), "Only a clan leader can submit clan artwork.");
        if (kind.equals("pet")) Game.require(a.familiars.containsKey(a.familiar), "Choose the familiar for this portrait first.");
        String file = "upload-" + kind + "-" + TransportSecurity.fingerprint(image) + ".png"; Path target = resolve(g, file);
        // A file that already has this name was built from the same fingerprint, so it is not
        // rewritten.
        if (!Files.isRegularFile(target)) { Files.createDirectories(g.artworkDirectory); AccountStore.write(target, image); }
        // Set only after a successful upload, so failed attempts do not start the 5-second wait.
        p.lastArtworkUpload = System.currentTimeMillis();
        // Clan and familiar images have no request command: the upload itself is the request that ArtworkReview lists.
        if (clans != null) { a.premium.put(kind + ".art.request", file); a.premium.put(kind + ".art.clan", clan); }
        if (kind.equals("pet")) { a.premium.put("pet.art.request", file); a.premium.put("pet.art.target", a.familiar); }
        // Only review requests change the account, so only they save it.
        if (clans != null || kind.equals("pet")) { g.store.save(a); g.event(p, "Artwork submitted for staff review; Titanium is charged only on approval."); }
        p.peer.send(List.of(Wire.of("ART_UPLOADED", kind, file)));
    }

    static void fetch(Game g, Game.Player p, String name) throws IOException {
        Path file = name(name) ? resolve(g, name) : null;
        if (file == null || !Files.isRegularFile(file)) { p.peer.send(List.of(Wire.of("ART_MISSING", name))); return; }
        // The chunk count rounds up and is at least 1: 13,000 bytes give 3 chunks of 6000, 6000
        // and 1000, and an empty file gives one empty chunk.
        byte[] image = Files.readAllBytes(file); int total = Math.max(1, (image.length + CHUNK - 1) / CHUNK); List<Wire.Frame> frames = new ArrayList<>();
        for (int part = 0; part < total; part++) frames.add(Wire.of("ART_DATA", name, part, total, Base64.getEncoder().encodeToString(Arrays.copyOfRange(image, part * CHUNK, Math.min(image.length, (part + 1) * CHUNK)))));
        p.peer.send(frames);
    }
}
