/*
 * Counts authentication attempts per key in fixed one-minute windows and rejects attempts beyond
 * the limit until that key's window expires.
 */
package org.melvazo.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Per-key limit on authentication attempts within a one-minute window. */
final class LoginThrottle {
  private static final long PERIOD = TimeUnit.MINUTES.toNanos(1);
  private static final int MAX_ADDRESSES = 4096;

  private static final class Window {
    final long start; int attempts;
    Window(long start) { this.start = start; }
  }

  private final Map<String, Window> windows = new HashMap<>();
  private final int limit;
  private long nextCleanup;

  LoginThrottle(int limit) {
    if (limit < 1 || limit > 1000)
      throw new IllegalArgumentException("Authentication attempt limit must be 1–1000");
    this.limit = limit;
  }

  /**
   * now must be in nanoseconds to match PERIOD. Expired windows are swept when the map is empty or
   * a minute has passed since the last sweep.
   */
  synchronized boolean allow(String address, long now) {
    if (windows.isEmpty() || now >= nextCleanup) {
      windows.values().removeIf(window -> now - window.start >= PERIOD);
      nextCleanup = now + PERIOD;
    }
    Window current = windows.get(address);
    if (current == null || now - current.start >= PERIOD) {
      // Once 4096 keys are tracked, a new key is refused rather than admitted; a tracked key whose
      // window has expired still gets a new window.
      if (current == null && windows.size() >= MAX_ADDRESSES) return false;
      current = new Window(now);
      windows.put(address, current);
    }
    // With a limit of 5, the sixth attempt within one window returns false.
    if (current.attempts >= limit) return false;
    current.attempts++;
    return true;
  }
}
