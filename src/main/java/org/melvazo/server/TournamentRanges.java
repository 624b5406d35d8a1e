/*
 * Loads score brackets and tournament arena rooms from two optional tab-separated files and
 * decides whether two scores may fight in a room. In an arena, two scores may meet only if one
 * bracket holds both, unless both are 100 or lower; other rooms allow any pairing.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TournamentRanges {
  record Bracket(int min, int max) {
    boolean contains(int score) {
      return score >= min && score <= max;
    }
  }

  final List<Bracket> brackets = new ArrayList<>();
  final Set<Integer> rooms = new HashSet<>();

  TournamentRanges(Path root) throws IOException {
    Path path = root.resolve("tournament-ranges.tsv");
    if (Files.exists(path)) {
      for (String line : Files.readAllLines(path)) {
        if (!line.isBlank() && !line.startsWith("#")) {
          String[] fields = line.split("\t");
          Bracket bracket = new Bracket(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
          // Brackets are inclusive and may not overlap earlier ones; 1–50 followed by 50–80 is
          // rejected because both contain 50.
          if (bracket.min < 1 || bracket.max < bracket.min
              || brackets.stream().anyMatch(value -> bracket.min <= value.max && bracket.max >= value.min)) {
            throw new IOException("Invalid tournament bracket");
          }
          brackets.add(bracket);
        }
      }
    }
    Path arenas = root.resolve("tournament-arenas.tsv");
    if (Files.exists(arenas)) {
      for (String line : Files.readAllLines(arenas)) {
        if (!line.isBlank() && !line.startsWith("#")) {
          rooms.add(Integer.parseInt(line.split("\t")[0]));
        }
      }
    }
  }

  boolean matches(int first, int second) {
    return brackets.stream().anyMatch(value -> value.contains(first) && value.contains(second));
  }

  boolean permits(int room, int first, int second) {
    // && binds tighter than ||, so in an arena, scores 120 and 90 are allowed only when one
    // bracket contains both.
    return !rooms.contains(room) || first <= 100 && second <= 100 || matches(first, second);
  }
}
