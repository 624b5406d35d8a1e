/*
 * Runs a timed double-rewards window stored as a millisecond timestamp under `bonus.until` in the
 * treasure state. `multiplier` returns 2 while that time is in the future. `set` starts a window,
 * or ends it when minutes is zero, then persists and announces the change. `tick` ends an expired
 * window.
 */
package org.melvazo.server;

import java.io.IOException;

final class BonusEvent {
    static int multiplier(Game game) {
        return until(game) > System.currentTimeMillis() ? 2 : 1;
    }

    static long until(Game game) {
        return Long.parseLong(game.treasure.state.getProperty("bonus.until", "0"));
    }

    static void set(Game game, int minutes) throws IOException {
        game.treasure.state.setProperty("bonus.until", Long.toString(minutes == 0 ? 0
                : System.currentTimeMillis() + minutes * 60_000L));
        game.store.saveEvents(game.treasure.state);
        game.announcement(minutes == 0 ? "Double rewards have ended."
                : "Double rewards! Combat experience, monster gold and earned religion experience are doubled for " + minutes + " minutes.");
    }

    static void tick(Game game, long now) throws IOException {
        // The `until > 0` test stops an already-ended window from being reset and announced on
        // every tick.
        if (until(game) > 0 && until(game) <= now) set(game, 0);
    }
}
