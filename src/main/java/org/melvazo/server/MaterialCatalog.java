/*
 * Reads material definitions from a tab-separated file into a map keyed by source id, in file
 * order. Each one is registered as a MATERIAL item in the caller's items map unless an item with
 * that id already exists, in which case the existing item must agree. Any malformed or conflicting
 * row aborts the whole load with an IOException naming the line. A missing file yields an empty
 * map.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Historical materials loaded from a tab-separated catalog file. */
final class MaterialCatalog {
    /**
     * One catalog row: item id, display name, numeric source id, artwork filename, reference
     * amount and source line number.
     */
    record Entry(String id, String name, String sourceId, String artwork,
                 int referenceAmount, int sourceLine) {}

    static Map<String, Entry> load(Path source, Map<String, World.Item> items)
            throws IOException {
        Map<String, Entry> materials = new LinkedHashMap<>();
        Set<String> generated = new HashSet<>();
        // The missing-file result is the plain modifiable map, unlike the unmodifiable view
        // returned after a load.
        if (!Files.exists(source)) return materials;
        for (String line : Files.readAllLines(source)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so the count of six is exact. For example,
            // p[2] of "17" requires p[3] to be "item-17.gif".
            String[] p = line.split("\t", -1);
            try {
                if (p.length != 6 || !p[0].matches("[a-z0-9_]+") || p[1].isBlank()
                        || !p[2].matches("[1-9][0-9]*") ||
                        !p[3].equals("item-" + p[2] + ".gif")) {
                    throw new IllegalArgumentException();
                }
                Entry entry = new Entry(p[0], p[1], p[2], p[3],
                        Integer.parseInt(p[4]), Integer.parseInt(p[5]));
                // Item ids must be unique across rows (tracked in generated), and source ids are
                // kept unique by putIfAbsent.
                if (entry.sourceLine < 1 || entry.referenceAmount < 0
                        || !generated.add(entry.id)
                        || materials.putIfAbsent(entry.sourceId, entry) != null) {
                    throw new IllegalArgumentException();
                }
                World.Item item = items.get(entry.id);
                if (item != null) {
                    // An existing item must already be a MATERIAL with the same name and artwork.
                    if (!item.type().equals("MATERIAL")
                            || !item.name().equals(entry.name)
                            || !item.avatar().equals(entry.artwork)) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    items.put(entry.id, new World.Item(entry.id, entry.name,
                            "MATERIAL", 0, -1, 0, entry.artwork));
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid historical material definition: "
                        + line, e);
            }
        }
        return Collections.unmodifiableMap(materials);
    }
}
