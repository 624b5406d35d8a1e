/*
 * Holds jail sentences as "jail."-prefixed entries in an account's premium map and keeps a jailed
 * account pinned to the cell room. sentence writes the entries and moves the account in. enforce
 * and guard check the deadline on later activity, and release restores the saved room and deletes
 * every jail entry. guard filters each incoming frame of a jailed player: it allows a short list
 * of operations and handles the labour command, where each task lowers the work count and the last
 * one ends the sentence early.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/** Jail sentences served in the Iron Reckoning cell, with optional labour to shorten them. */
final class Jail {
  /**
   * Room id that install registers; sentence and enforce move jailed accounts here.
   */
  static final int CELL = 1900061;
  final Game g;

  Jail(Game game) {
    g = game;
    install(g.world);
  }

  void install(World w) {
    w.rooms.put(CELL, new World.Room(CELL, "The Iron Reckoning", "SAFE", 0, 0,
        Map.of(), "The Iron Reckoning", 0, -1, 0, true, true));
  }

  /**
   * An account counts as jailed exactly while the deadline entry exists, so release must remove
   * it.
   */
  boolean jailed(Account a) { return a.premium.containsKey("jail.until"); }

  void sentence(Game.Player sender, Account a, int minutes, int labor, String why) throws IOException {
    Game.require(!why.isBlank(), "Enter a reason.");
    // The return room is saved only on the first sentence, so re-sentencing a jailed player keeps
    // the room they came from rather than the cell.
    if (!jailed(a)) a.premium.put("jail.return", "" + a.room);
    // The minutes are multiplied as a long to avoid int overflow; 5 minutes gives a deadline
    // 300000 ms from now.
    a.premium.put("jail.until", "" + (System.currentTimeMillis() + minutes * 60_000L));
    a.premium.put("jail.work", "" + labor);
    a.premium.put("jail.reason", why);
    a.room = CELL;
    for (Game.Player p : g.players.values())
      if (p.account == a) { g.clearCombat(p); p.route.clear(); }
    g.store.save(a);
    g.announcement(a.label() + " was sentenced to the Iron Reckoning for " + minutes + " minutes: " + why);
  }

  void release(Account a, String why) throws IOException {
    Game.require(jailed(a), "Player is not jailed.");
    // With no saved room this falls back to the world's birth room, and so does a saved room that
    // no longer exists.
    int room = Integer.parseInt(a.premium.getOrDefault("jail.return", "" + g.world.birth));
    a.room = g.world.rooms.containsKey(room) ? room : g.world.birth;
    // This also clears the labour count and its cooldown, so a later sentence starts fresh.
    a.premium.keySet().removeIf(k -> k.startsWith("jail."));
    g.store.save(a);
    g.announcement(a.label() + " was released from the Iron Reckoning: " + why);
  }

  void enforce(Account a, long now) throws IOException {
    if (!jailed(a)) return;
    // Once the time is served the account is released; otherwise its room is reset to the cell,
    // which undoes any move.
    if (now >= Long.parseLong(a.premium.get("jail.until"))) { release(a, "sentence served"); return; }
    a.room = CELL;
  }

  void guard(Game.Player p, Wire.Frame f) throws IOException {
    enforce(p.account, System.currentTimeMillis());
    if (!jailed(p.account)) return;
    g.clearCombat(p); p.route.clear();
    String op = f.op();
    if (op.equals("SAY") && f.at(0).equalsIgnoreCase("\\jail_work")) {
      long now = System.currentTimeMillis();
      // Labour is limited to one task per 10 seconds, tracked by the jail.next timestamp.
      Game.require(now >= Long.parseLong(p.account.premium.getOrDefault("jail.next", "0")), "Wait before working again.");
      int remaining = Integer.parseInt(p.account.premium.getOrDefault("jail.work", "0"));
      Game.require(remaining > 0, "This sentence has no labour alternative.");
      p.account.premium.put("jail.next", "" + (now + 10_000));
      p.account.premium.put("jail.work", "" + (remaining - 1));
      // A remaining count of 1 means this was the last task, so release does the saving and
      // announcing instead of the progress message.
      if (remaining == 1) release(p.account, "labour completed");
      else {
        g.store.save(p.account);
        g.event(p, "Iron Reckoning: " + (remaining - 1) + " tasks remaining.");
      }
      // Every labour case exits by exception, so the command never goes on as a chat message.
      throw new IllegalArgumentException("Sentence updated.");
    }
    Game.require(Set.of("LOOK", "QUIT", "MAP", "PROFILE", "ART_GET", "WHISPER", "SAY")
        .contains(op), "You are serving a sentence in the Iron Reckoning. Use \\jail_work if labour was assigned.");
    if (op.equals("SAY"))
      Game.require(!f.at(0).startsWith("\\") && !f.at(0).startsWith("/"), "Only ordinary chat is available while jailed.");
  }
}
