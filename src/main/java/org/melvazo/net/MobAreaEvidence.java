/*
 * Reads the evidence table into an immutable list of rows, taking every non-blank line that does
 * not start with '#'. A line must split into exactly three tab-separated columns with a non-blank
 * region and creature; any other line aborts the whole load with an IOException.
 */
package org.melvazo.net;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A row of mob-area-evidence.tsv: which creature is recorded in which catalogued region, and the source. */
public record MobAreaEvidence(String region, String creature, String source) {
    public static List<MobAreaEvidence> load(Path file) throws IOException {
        List<MobAreaEvidence> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The limit of -1 keeps trailing empty fields, so a row with an empty source column
            // still has three values.
            String[] values = line.split("\t", -1);
            if (values.length != 3 || values[0].isBlank() || values[1].isBlank()) {
                throw new IOException("Invalid mob area evidence: " + line);
            }
            rows.add(new MobAreaEvidence(values[0], values[1], values[2]));
        }
        return List.copyOf(rows);
    }
}
