/*
 * Reads a tab-separated table that maps retired room ids to replacement ids, then rewrites room
 * references in account Properties. Loading rejects a row whose source room still exists, whose
 * target is missing, or whose source repeats. apply returns a rewritten copy.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Maps retired road rooms to their replacement rooms wherever account
 * properties store a room, using {@code room-relocations.tsv}.
 */
final class RoomRelocations {
    final Map<Integer, Integer> destinations;

    /**
     * With no mapping, apply only copies its input.
     */
    RoomRelocations() {
        destinations = Map.of();
    }

    RoomRelocations(Path worlds, World world) throws IOException {
        Map<Integer, Integer> map = new HashMap<>();
        Path file = worlds.resolve("room-relocations.tsv");
        // A missing file gives an empty mapping. Blank lines and lines starting with # are
        // skipped, columns past the second are ignored, and a row with fewer than two fields
        // throws.
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                int from = Integer.parseInt(f[0]), to = Integer.parseInt(f[1]);
                if (world.rooms.containsKey(from) || !world.rooms.containsKey(to)
                        || map.put(from, to) != null) {
                    throw new IOException("Invalid retired road relocation: " + from);
                }
            }
        }
        destinations = Map.copyOf(map);
    }

    /**
     * The input stays unchanged. stringPropertyNames returns a separate set, so values can be set
     * during the loop.
     */
    Properties apply(Properties input) {
        Properties output = new Properties();
        output.putAll(input);
        for (String key : output.stringPropertyNames()) {
            String value = output.getProperty(key);
            // These keys hold a bare room id; a value that isn't an integer is left as it is.
            if (Set.of("room", "birth", "shipDestination",
                    "premium.tournament.return").contains(key)
                    || key.endsWith(".room")) {
                try {
                    int old = Integer.parseInt(value);
                    Integer to = destinations.get(old);
                    if (to != null) {
                        output.setProperty(key, to.toString());
                    }
                } catch (NumberFormatException ignored) {
                    // Not a room location in this serialized integer form.
                }
            } else if (key.startsWith("farm.plot.")) {
                // farm.plot values begin with a room id and a comma. With 512 mapped to 900,
                // "512,3" becomes "900,3".
                int comma = value.indexOf(',');
                if (comma > 0) {
                    int old = Integer.parseInt(value.substring(0, comma));
                    Integer to = destinations.get(old);
                    if (to != null) {
                        output.setProperty(key, to + value.substring(comma));
                    }
                }
            }
        }
        return output;
    }
}
