/*
 * Parses a tab-separated creature table into Definition records and rejects the whole file at the
 * first bad row with an IOException. The world is only read, to confirm that each creature's home
 * room exists and lies in the region its row names. Ids must be unique within the file.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The creature tables of the town and historical worlds: one creature a row, the columns in Definition order. */
final class NpcCatalog {
    /**
     * Components follow the fifteen columns in file order; home is a room id.
     */
    record Definition(String id, String name, int home, int hp, int damage, int xp, int level, int gold,
                      int respawn, int wander, String region, boolean aggressive, String evidence,
                      String avatar, boolean unique) {}

    /** Reads the table; every creature lives in an existing room of its own region. */
    static List<Definition> load(Path file, World world) throws IOException {
        // ids catches duplicate creature ids. flags accepts only the exact lowercase "true" and
        // "false", since parseBoolean would silently read any other text as false.
        List<Definition> all = new ArrayList<>(); Set<String> ids = new HashSet<>(), flags = Set.of("true", "false");
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1); Definition d;
            // Missing columns or non-numeric fields raise index or number errors, rethrown as an
            // IOException that carries the row.
            try { d = new Definition(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                    Integer.parseInt(f[8]), Integer.parseInt(f[9]), f[10], Boolean.parseBoolean(f[11]), f[12], f[13], Boolean.parseBoolean(f[14])); }
            catch (RuntimeException e) { throw new IOException("Invalid creature row: " + line, e); }
            World.Room home = world.rooms.get(d.home());
            // The checks reject extra columns, duplicate ids, a home outside the stated region, a
            // level below -1 and a respawn below 1; damage, xp, gold and wander may be 0.
            if (f.length != 15 || d.id().isBlank() || !ids.add(d.id()) || d.name().isBlank() || home == null || !home.region().equals(d.region())
                    || d.hp() < 1 || d.damage() < 0 || d.xp() < 0 || d.level() < -1 || d.gold() < 0 || d.respawn() < 1 || d.wander() < 0 || !flags.contains(f[11]) || !flags.contains(f[14]))
                throw new IOException("Invalid creature row: " + line);
            all.add(d);
        }
        return all;
    }

    private NpcCatalog() { }
}
