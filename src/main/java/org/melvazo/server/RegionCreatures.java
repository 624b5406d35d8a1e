/*
 * Describes a region's creatures for the client. movement and description summarize a single mob.
 * show groups the live mobs of a region by name, level, aggressiveness and uniqueness, then sends
 * one frame per group between begin and end frames, followed by the bestiary frames.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.melvazo.net.Wire;

final class RegionCreatures {
  /**
   * A mob with no wander ticks is stationary. In The Crownfall Beastward, only mobs with an
   * assigned territory count as moving.
   */
  static String movement(Game game, Game.Mob mob) {
    return mob.wanderTicks <= 0
            || (mob.region.equals("The Crownfall Beastward")
                && !game.world.mobTerritories.containsKey(mob.region + "/" + mob.name))
        ? "Stationary"
        : game.world.mobTerritories.containsKey(mob.region + "/" + mob.name)
            ? "Moves within its assigned territory"
            : "Moves within " + mob.region;
  }

  static String description(Game game, Game.Mob mob) {
    return movement(game, mob) + ". Respawn: " + duration(mob.respawnTicks) + ".";
  }

  static void show(Game game, Game.Player player, String region) {
    Game.require(
        game.world.rooms.values().stream().anyMatch(room -> room.region().equals(region)),
        "Select an existing region.");
    // The key joins the fields with NUL characters, and the TreeMap returns the groups sorted with
    // name first. Mobs that differ only in level appear as separate rows.
    var grouped = new TreeMap<String, List<Game.Mob>>();
    for (var mob : game.mobs.values()) {
      if (mob.region.equals(region)) {
        grouped
            .computeIfAbsent(
                mob.name + "\0" + mob.level + "\0" + mob.aggressive + "\0" + mob.unique,
                ignored -> new ArrayList<>())
            .add(mob);
      }
    }
    var frames = new ArrayList<Wire.Frame>();
    frames.add(Wire.of("REGION_CREATURES_BEGIN", region));
    for (var group : grouped.values()) {
      var mob = group.get(0);
      // A group counts as moving if any one member wanders, using the same Beastward territory
      // rule as movement.
      var movement =
          group.stream().anyMatch(value -> value.wanderTicks > 0)
                  && (!region.equals("The Crownfall Beastward")
                      || game.world.mobTerritories.containsKey(region + "/" + mob.name))
              ? (game.world.mobTerritories.containsKey(region + "/" + mob.name)
                  ? "Within assigned territory"
                  : "Within region")
              : "Stationary";
      // When respawn times differ, the frame shows a range; for example, 90 and 125 ticks give
      // "1:30–2:05".
      var minimum = group.stream().mapToInt(value -> value.respawnTicks).min().orElse(0);
      var maximum = group.stream().mapToInt(value -> value.respawnTicks).max().orElse(0);
      frames.add(
          Wire.of(
              "REGION_CREATURE",
              region,
              mob.name,
              mob.level,
              mob.aggressive,
              mob.unique,
              movement,
              group.size(),
              duration(minimum) + (minimum == maximum ? "" : "\u2013" + duration(maximum))));
    }
    frames.add(Wire.of("REGION_CREATURES_END", region));
    game.world.bestiary.frames(frames);
    player.peer.send(frames);
  }

  /**
   * Splits ticks into minutes and two-digit seconds, so 125 ticks gives "2:05".
   */
  static String duration(int ticks) {
    return ticks / 60 + ":" + String.format(Locale.ROOT, "%02d", ticks % 60);
  }
}
