/*
 * Tracks tool wear by encoding it in inventory ids of the form tool~base~serial~remaining~maximum,
 * so each carried tool has its own use count. parse validates such ids, item turns one into a
 * displayable tool item, and spend takes one use off by replacing the id with one whose count is
 * one lower, or removing it on the last use.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.require;

import java.util.UUID;

import org.melvazo.server.Game.Player;

final class ToolInstances {
  record Tool(String base, String serial, int remaining, int maximum) {
    String id() {
      return "tool~" + base + "~" + serial + "~" + remaining + "~" + maximum;
    }
  }

  static Tool parse(Object raw) {
    // Returns null for anything that is not a well-formed tool id, which lets base() return plain
    // item ids as they are.
    if (!(raw instanceof String id) || id.length() > 160 || !id.startsWith("tool~")) {
      return null;
    }
    String[] parts = id.split("~");
    if (parts.length != 5 || !parts[1].matches("(?:[1-9][0-9]*|farm_[a-z]+)")
        || !parts[2].matches("[a-f0-9]{32}")) {
      return null;
    }
    try {
      int remaining = Integer.parseInt(parts[3]);
      int maximum = Integer.parseInt(parts[4]);
      // Remaining must lie in 1..maximum and maximum must be at most 1,000,000;
      // tool~42~<serial>~3~10 gives a tool with 3 of 10 uses.
      if (remaining <= 0 || remaining > maximum || maximum > 1_000_000) {
        return null;
      }
      return new Tool(parts[1], parts[2], remaining, maximum);
    } catch (NumberFormatException malformed) {
      return null;
    }
  }

  static String base(String id) {
    Tool tool = parse(id);
    return tool == null ? id : tool.base;
  }

  static String carried(Account account, String base) {
    return account.inventory.keySet().stream().filter(id -> base(id).equals(base)).findFirst()
        .orElse("");
  }

  static World.Item item(World world, Object raw) {
    Tool tool = parse(raw);
    if (tool == null) {
      return null;
    }
    World.Item prototype = world.items.get(tool.base);
    if (prototype == null || !prototype.type().equals("TOOL")) {
      return null;
    }
    return new World.Item((String) raw, prototype.name() + " (" + tool.remaining + " uses)",
        prototype.type(), prototype.buy(), prototype.sell(), tool.remaining, prototype.avatar());
  }

  static void spend(Game game, Player player, String base, int maximum) {
    String carried = carried(player.account, base);
    require(!carried.isEmpty(), "You do not carry the required tool.");
    Tool tool = parse(carried);
    // A plain base id gets a fresh 32-hex serial, and its remaining uses come from toolUses or
    // else the full maximum.
    if (tool == null) {
      tool = new Tool(base, UUID.randomUUID().toString().replace("-", ""),
          player.account.toolUses.getOrDefault(base, maximum), maximum);
    }
    player.account.add(carried, -1);
    player.account.toolUses.remove(base);
    // A tool with 3 uses is replaced by one with 2; a tool with 1 use is removed and reported worn
    // out.
    if (tool.remaining > 1) {
      player.account.add(new Tool(base, tool.serial, tool.remaining - 1, tool.maximum).id(), 1);
    } else {
      game.event(player, game.world.items.get(base).name() + " is worn out.");
    }
  }
}
