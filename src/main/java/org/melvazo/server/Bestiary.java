/*
 * Replaces creature names and artwork for display, using `data/bestiary.tsv` to map original names
 * to a replacement name and image. Lookups fall back to the original name or the supplied artwork
 * for unlisted creatures. `text` rewrites whole-word mentions in free text using one regex built
 * from all originals. `frame` applies the lookups to chosen fields of outgoing wire frames, and
 * `apply` sets a mob's display name.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.melvazo.net.Wire;

final class Bestiary {
    record Entry(String original, String name, String artwork) {
    }

    final Map<String, Entry> entries = new LinkedHashMap<>();
    final Pattern references;

    Bestiary(Path data) throws IOException {
        Path path = data.resolve("bestiary.tsv");
        Set<String> namesSeen = new HashSet<>();
        // A missing file leaves the bestiary empty. Each line needs exactly three tab-separated
        // fields: a non-blank original, a non-blank name, and artwork matching `mob-titan43-` plus
        // three digits and `.png`. Originals and replacement names must both be unique. Any bad
        // line aborts loading and reports that line.
        if (Files.exists(path)) for (String line : Files.readAllLines(path)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            if (fields.length != 3 || fields[0].isBlank() || fields[1].isBlank()
                    || !fields[2].matches("mob-titan43-[0-9]{3}\\.png")
                    || entries.putIfAbsent(fields[0], new Entry(fields[0], fields[1], fields[2])) != null
                    || !namesSeen.add(fields[1])) {
                throw new IOException("Invalid bestiary identity: " + line);
            }
        }
        // An empty bestiary uses `(?!)`, which never matches, so `text` returns its input
        // unchanged. Otherwise longer originals come first in the alternation, so "Cave Rat" wins
        // over "Rat" at the same position. The lookarounds forbid a letter, digit or underscore on
        // either side, so "Rats" is left alone.
        references = entries.isEmpty() ? Pattern.compile("(?!)")
                : Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + entries.keySet().stream()
                .sorted(Comparator.<String>comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|")) + ")(?![\\p{L}\\p{N}_])");
    }

    String name(String original) {
        Entry entry = entries.get(original);
        return entry == null ? original : entry.name;
    }

    String artwork(String original, String fallback) {
        Entry entry = entries.get(original);
        return entry == null ? fallback : entry.artwork;
    }

    String text(String source) {
        Matcher match = references.matcher(source);
        StringBuilder pseudonymized = new StringBuilder();
        // `quoteReplacement` makes `$` and `\` in replacement names literal.
        while (match.find()) match.appendReplacement(
                pseudonymized, Matcher.quoteReplacement(name(match.group())));
        match.appendTail(pseudonymized);
        return pseudonymized.toString();
    }

    void apply(Game.Mob mob) {
        mob.displayName = name(mob.name);
    }

    /**
     * For MOB frames, field 1 is renamed and field 7's artwork is replaced only for listed
     * creatures. A `quest:` tag in field 0 is rebuilt from the new name. QUEST fields 2 and 16 are
     * exact names, while 1 and 10 are free text; each index is bounds-checked. Frames with other
     * ops are returned as the same object, while changed frames are copied.
     */
    Wire.Frame frame(Wire.Frame source) {
        ArrayList<String> fields = new ArrayList<>(source.fields());
        switch (source.op()) {
            case "MOB" -> {
                String original = fields.get(1);
                fields.set(1, name(original));
                fields.set(7, artwork(original, fields.get(7)));
                String quest = fields.get(0);
                if (quest.startsWith("quest:")) fields.set(0, "quest:" + name(original));
            }
            case "QUEST" -> {
                for (int index : new int[] {1, 2, 10, 16}) if (index < fields.size()) {
                    fields.set(index, index == 2 || index == 16 ? name(fields.get(index))
                            : text(fields.get(index)));
                }
            }
            case "REGION_CREATURE" -> fields.set(1, name(fields.get(1)));
            case "WORLD_EVENT" -> fields.set(2, name(fields.get(2)));
            default -> {
                return source;
            }
        }
        return new Wire.Frame(source.op(), fields);
    }

    /**
     * `replaceAll` needs a mutable list.
     */
    void frames(List<Wire.Frame> frames) {
        frames.replaceAll(this::frame);
    }
}
