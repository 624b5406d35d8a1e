/*
 * Checks for a newer client release on one daemon thread, first two seconds after construction and
 * then sixty seconds after each check ends, passing progress and the outcome to a status callback
 * on the Swing event thread.
 */
package org.melvazo.client;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;

import org.melvazo.update.Releases;

/** Periodically checks for client releases and reports progress and status. */
final class ClientUpdates implements AutoCloseable {
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(work -> {
        var thread = new Thread(work, "client-updater"); thread.setDaemon(true); return thread; });
    ClientUpdates(Path installation, String updateUrl, long running, BiConsumer<Integer, String> status) {
        // With a blank URL nothing is scheduled and one status message is reported.
        if (updateUrl.isBlank()) { status.accept(0, "Client updates are not configured"); return; }
        worker.scheduleWithFixedDelay(() -> {
            // Exceptions are caught inside the task because one escaping it would cancel every
            // later run.
            try {
                long version = Releases.check(installation, updateUrl, running, (progress, note) -> SwingUtilities.invokeLater(() -> status.accept(progress, note + " — " + progress + "%")));
                SwingUtilities.invokeLater(() -> status.accept(version > running ? 100 : 0, version > running ? "Update ready — please get safe and restart the game" : "Client is up to date"));
            } catch (Exception reason) { SwingUtilities.invokeLater(() -> status.accept(0, "Update check unavailable — retrying shortly")); System.err.println("Update check: " + reason.getMessage()); }
        }, 2, 60, TimeUnit.SECONDS);
    }
    /**
     * shutdownNow also interrupts a check in progress.
     */
    public void close() { worker.shutdownNow(); }
}
