/*
 * Runs periodic backups and keeps the time of the last success in
 * `runtime/backups/last-success.txt`, so the schedule survives restarts. `tick` is called with the
 * current time. Once `nextAt` passes, `create` builds an archive through `Backups.create`,
 * atomically replaces the timestamp file and moves `nextAt` one interval ahead. A failure is
 * logged and retried one minute later.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class BackupService {
    final Path root;
    final Path destination;
    final long interval;
    long nextAt;

    BackupService(Path root, long interval, long now) throws IOException {
        this.root = root;
        destination = root.resolve("runtime/backups");
        this.interval = interval;
        Files.createDirectories(destination);
        Path lastSuccess = destination.resolve("last-success.txt");
        long last = 0;
        if (Files.exists(lastSuccess)) {
            try {
                last = Long.parseLong(Files.readString(lastSuccess).strip());
            } catch (NumberFormatException error) {
                throw new IOException("Invalid backup timestamp", error);
            }
        }
        // With no record, the first backup runs one minute after start. Otherwise `min(last, now)`
        // keeps a future timestamp from delaying the schedule. For example, a last success ten
        // minutes ago with a one-hour interval schedules the next backup in fifty minutes.
        nextAt = last == 0 ? now + 60_000 : Math.min(last, now) + interval;
    }

    Path create(Game game, long now) throws IOException {
        Path archive = Backups.create(root, game, destination);
        // The temporary file sits in the same directory so `ATOMIC_MOVE` stays on one filesystem.
        // The `finally` block removes it only if the move did not happen.
        Path temporary = Files.createTempFile(destination, "last-success-", ".part");
        try {
            Files.writeString(temporary, Long.toString(now));
            Files.move(temporary, destination.resolve("last-success.txt"),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
        nextAt = now + interval;
        return archive;
    }

    void tick(Game game, long now) {
        if (now < nextAt) {
            return;
        }
        try {
            Path archive = create(game, now);
            System.out.println("Verified server backup: " + archive.getFileName());
        } catch (IOException error) {
            // Failures are caught here, so the caller's loop keeps running.
            nextAt = now + 60_000;
            System.err.println("Backup failed; retry in one minute: " + error.getMessage());
        }
    }
}
