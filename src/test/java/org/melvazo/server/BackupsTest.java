/*
 * Exercises backups against a fresh server home that home() builds in a temporary folder for each
 * test, so archives from one test never show up in another. Archives are made by Backups.create
 * into runtime/backups and then checked for schedule timing, staff permission, checksum detection,
 * restore into a new directory, and the restore drill. Account files under runtime/accounts serve
 * as the proof that saved state went into an archive and came back out.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's backups: BackupService on its schedule and the staff command, Backups verify/restore, RestoreDrill. */
class BackupsTest {
    /**
     * One hour in milliseconds, the interval handed to BackupService.
     */
    static final long HOUR = 3_600_000L;
    @TempDir Path home;
    TestGame world;
    TestGame.Client ann;

    /** A server home as the operator runs it: server.properties and data/ beside runtime/, with one character saved. */
    @BeforeEach
    void home() throws IOException {
        Files.copy(Path.of("server.properties"), home.resolve("server.properties"));
        // Files.list is not recursive, so only the top level of data/ is copied.
        try (Stream<Path> data = Files.list(Path.of("data"))) { for (Path file : data.toList()) Files.copy(file, Files.createDirectories(home.resolve("data")).resolve(file.getFileName())); }
        // TestGame keeps its state under runtime/, which create archives and the account checks
        // read.
        world = new TestGame(home.resolve("runtime"));
        ann = world.join("ann");
    }

    List<Path> archives() throws IOException {
        // Only .zip names count, so last-success.txt in the same folder is skipped.
        try (Stream<Path> files = Files.list(home.resolve("runtime/backups"))) { return files.filter(f -> f.toString().endsWith(".zip")).toList(); }
    }

    Path archive() throws IOException { return Backups.create(home, world.game, home.resolve("runtime/backups")); }

    static List<String> files(Path dir) throws IOException {
        // Paths are made relative to dir and sorted, so two trees compare equal whatever order the
        // walk visits them in.
        try (Stream<Path> all = Files.walk(dir)) { return all.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).sorted().toList(); }
    }

    @Test
    void theHourlyScheduleBacksUpAMinuteAfterTheStartThenHourlyAndStaffBackUpAtOnce() throws IOException {
        long start = 1_000_000_000L;
        BackupService service = new BackupService(home, HOUR, start);
        world.game.backups = service;
        // The first run falls due a minute after start: at start + 59,999 ms nothing is written,
        // at start + 60,000 one archive appears and last-success.txt holds that time.
        service.tick(world.game, start + 59_999);
        assertEquals(List.of(), archives());
        service.tick(world.game, start + 60_000);
        assertEquals(1, archives().size());
        assertEquals(Long.toString(start + 60_000), Files.readString(home.resolve("runtime/backups/last-success.txt")));
        try (ZipFile zip = new ZipFile(archives().get(0).toFile())) { assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("runtime/accounts/account-")), "the saved character is in the archive"); }
        // The next run falls due a full hour after the last success, so one millisecond short of
        // it still leaves one archive.
        service.tick(world.game, start + 60_000 + HOUR - 1);
        assertEquals(1, archives().size());
        // A service started at start + 120,000 reads last-success.txt and schedules start + 60,000
        // + HOUR, not a minute after its own start.
        assertEquals(start + 60_000 + HOUR, new BackupService(home, HOUR, start + 120_000).nextAt, "a restart keeps the hour from the last backup");

        // Without a staff role the command is refused; after ADMIN is granted it backs up at once
        // and reports the archive as verified.
        assertEquals("ERROR Your staff role cannot use this action.", ann.say("\\backup"));
        world.game.store.grant("ann", StaffRole.ADMIN, true);
        assertTrue(ann.say("\\backup").startsWith("EVENT Verified backup: backup-"), ann.text());
        assertEquals(2, archives().size());
    }

    @Test
    void verifyPassesOnTheArchiveAndFailsOnAChangedByte() throws IOException {
        Path archive = archive();
        Backups.verify(archive);

        byte[] bytes = Files.readAllBytes(archive);
        // Only the low byte of each two-byte little-endian length is read, which holds while the
        // first name and extra field are each under 256 bytes.
        bytes[30 + bytes[26] + bytes[28]] ^= 1; // the first byte of the first entry's data, after its local header and name (a header byte may go unchecked)
        Path flipped = Files.write(home.resolve("flipped.zip"), bytes);
        assertThrows(IOException.class, () -> Backups.verify(flipped));

        Path changed = home.resolve("changed.zip");
        // Every entry is rewritten as valid zip data with one changed byte in data/test-rooms.tsv,
        // so zip-level checks pass and only the snapshot checksum can catch it.
        try (ZipFile zip = new ZipFile(archive.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(changed))) {
            for (ZipEntry entry : zip.stream().toList()) {
                byte[] content = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("data/test-rooms.tsv")) content[0] ^= 1;
                out.putNextEntry(new ZipEntry(entry.getName())); out.write(content); out.closeEntry();
            }
        }
        assertEquals("Snapshot checksum mismatch", assertThrows(IOException.class, () -> Backups.verify(changed)).getMessage());
    }

    @Test
    void restoreLaysTheArchiveOutInANewDirectoryOnly() throws IOException {
        Path archive = archive(), target = home.resolve("restored");
        Backups.restore(archive, target);
        assertArrayEquals(Files.readAllBytes(Path.of("data/test-rooms.tsv")), Files.readAllBytes(target.resolve("data/test-rooms.tsv")));
        assertEquals(files(home.resolve("runtime/accounts")), files(target.resolve("runtime/accounts")));
        // A fresh AccountStore over the restored folder loads ann, showing the restored saves are
        // readable and not only present.
        assertEquals("ann", new AccountStore(target.resolve("runtime/accounts")).load("ann").name);
        // A second restore into the same target is refused, so restore never writes over an
        // existing directory.
        assertEquals("Restore destination must not already exist", assertThrows(IOException.class, () -> Backups.restore(archive, target)).getMessage());
    }

    @Test
    void theDrillRestoresSignsAProbeInTwiceAndLeavesNoTraceOfIt() throws Exception {
        Path archive = archive();
        RestoreDrill.main(new String[] {archive.toString(), home.resolve("drill").toString()});
        Backups.restore(archive, home.resolve("plain"));
        // Matching a plain restore's account files shows the drill's probe leaves no file behind.
        assertEquals(files(home.resolve("plain/runtime/accounts")), files(home.resolve("drill/runtime/accounts")));
    }
}
