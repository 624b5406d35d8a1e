/*
 * Loads locked passages from a tab-separated file and checks a player's keys when they move
 * between two rooms. Each active row becomes a Gate keyed by "from:to". cross looks up the
 * player's current room and destination and requires allowed. It then either uses the gate's own
 * key, consumed only if the row says so, or spends one use of the lottery key counter kept in the
 * account's premium map.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Locked passages; room/exit/key/consumption rows are loaded and validated. */
final class KeyGates {
  record Gate(int from, int to, String key, boolean consume) {}
  final Map<String, Gate> gates = new HashMap<>();
  final World world;

  KeyGates(World world, Path dir) throws IOException {
    this.world = world;
    Path file = dir.resolve("key-gates.tsv");
    if (!Files.exists(file)) return;
    for (String line : Files.readAllLines(file)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split("\t", -1);
      if (f.length < 5) throw new IOException("Invalid key gate row");
      // The fields are source room, destination room, key item, active flag and consume flag;
      // extra fields are ignored, and the -1 split limit keeps trailing empty fields so the length
      // check counts them.
      int src = Integer.parseInt(f[0]), dst = Integer.parseInt(f[1]); boolean consume = f[4].equals("1");
      // Rows for rooms that are not in this world are skipped
      if (!world.rooms.containsKey(src) || !world.rooms.containsKey(dst)) continue;
      if (!world.rooms.get(src).exits().containsValue(dst)
          || !world.items.containsKey(f[2]) || !world.items.get(f[2]).type().equals("KEY"))
        throw new IOException("Invalid key gate edge or item");
      // Only rows whose fourth field is "1" become gates; other rows are validated and then
      // dropped. A second active row for the same room pair is an error.
      if (f[3].equals("1") && gates.put(src + ":" + dst, new Gate(src, dst, f[2], consume)) != null)
        throw new IOException("Duplicate key gate");
    }
  }

  Gate gate(Game.Player p, int destination) { return gates.get(p.account.room + ":" + destination); }
  boolean allowed(Game.Player p, int destination) {
    Gate gate = gate(p, destination);
    // Only unequipped keys count. Outside clan estate rooms, remaining lottery uses or a spare
    // lot48_key also open the gate.
    return gate == null || p.account.count(gate.key) > p.account.equippedCount(gate.key)
        || (!ClanEstates.estateRoom(destination)
        && (PremiumDevices.number(p.account, "lottery.keys") > 0
        || p.account.count("lot48_key") > p.account.equippedCount("lot48_key")));
  }

  void cross(Game g, Game.Player p, int destination) {
    Gate gate = gate(p, destination); if (gate == null) return;
    Game.require(allowed(p, destination), "The entrance requires " + world.items.get(gate.key).name()
        + ". Obtain its recipe at a scribe and make it in a laboratory.");
    if (p.account.count(gate.key) <= p.account.equippedCount(gate.key)) {
      // With no uses left, one lot48_key is spent to refill 30 uses, and the decrement below then
      // leaves 29.
      if (PremiumDevices.number(p.account, "lottery.keys") == 0) {
        p.account.add("lot48_key", -1);
        p.account.premium.put("lottery.keys", "30");
      }
      p.account.premium.put("lottery.keys", "" + (PremiumDevices.number(p.account, "lottery.keys") - 1));
      g.event(p, "Blessed Key opens the gate; " + PremiumDevices.number(p.account, "lottery.keys")
          + " uses remain.");
    }
    else {
      if (gate.consume) p.account.add(gate.key, -1);
      g.event(p, "You unlock the entrance with " + world.items.get(gate.key).name() + ".");
    }
  }
}
