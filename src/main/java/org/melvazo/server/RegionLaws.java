/*
 * Loads an optional tab-separated table that maps each region to ORDER, RELIGION or CHAOS, and
 * answers per-room queries, with unlisted regions counting as ORDER.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class RegionLaws {
  final Map<String, String> regions = new TreeMap<>();

  RegionLaws(Path root) throws IOException {
    var file = root.resolve("region-laws.tsv");
    // Without the file the map stays empty, and every region reads as ORDER.
    if (!Files.exists(file)) {
      return;
    }
    for (var line : Files.readAllLines(file)) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      // The -1 limit keeps trailing empty fields, so a line must have exactly three fields. A bad
      // law type or a repeated region aborts the whole load.
      var fields = line.split("\t", -1);
      if (fields.length != 3
          || !Set.of("ORDER", "RELIGION", "CHAOS").contains(fields[1])
          || regions.putIfAbsent(fields[0], fields[1]) != null) {
        throw new IOException("Invalid region law: " + line);
      }
    }
  }

  String type(World.Room room) {
    return regions.getOrDefault(room.region(), "ORDER");
  }

  /**
   * A null room or a combat-safe room is never chaos, whatever its region's law.
   */
  boolean chaos(World.Room room) {
    return room != null && !World.combatSafe(room) && type(room).equals("CHAOS");
  }
}
