/*
 * Adds server-time stamps to chat. sync records the server's epoch milliseconds and time zone with
 * the local monotonic clock, and prefix moves that time forward by the time elapsed since, giving
 * "[HH:mm:ss] ", or an empty string before the first good sync.
 */
package org.melvazo.client;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class ChatServerClock {
    private long millis;
    private long received;
    private ZoneId zone;

    void sync(String serverMillis, String timezone) {
        try {
            // Both values are parsed before any field changes, so a bad number or zone leaves the
            // previous sync fully in place.
            long parsedMillis = Long.parseLong(serverMillis);
            ZoneId parsedZone = ZoneId.of(timezone);
            millis = parsedMillis;
            zone = parsedZone;
            received = System.nanoTime();
        } catch (IllegalArgumentException | DateTimeException ignored) {
        }
    }

    String prefix() {
        if (zone == null) return "";
        long elapsed = Math.max(0, (System.nanoTime() - received) / 1_000_000);
        // Synced at 12:00:00.000 and called 1,500 ms later, this yields "[12:00:01] ".
        return "[" + DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone).format(Instant.ofEpochMilli(millis + elapsed)) + "] ";
    }
}
