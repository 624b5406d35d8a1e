/*
 * Finds a character by account name or label among online players, falling back to the store, and
 * sends the viewer a profile. The profile is a PROFILE_BEGIN summary, one PROFILE_ITEM per worn
 * item known to the world, and PROFILE_END, all in one send.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.melvazo.net.Wire;

/** Sends character profiles. */
final class CharacterProfile {
  static void send(Game game, Game.Player viewer, String subject) throws IOException {
    // Any staff role counts as administrator for this view.
    boolean administrator = !game.staffRoles(viewer.account.name).isEmpty();
    Game.Player online = null;
    for (var player : game.players.values()) {
      if (player.account.name.equalsIgnoreCase(subject) || player.account.label().equalsIgnoreCase(subject)) {
        online = player;
        break;
      }
    }
    // The offline lookup uses subject as given; label matching applies only to online players.
    Account account = online == null ? game.store.load(subject) : online.account;
    Game.require(account != null, "Character not found.");
    // Doppelganger hides the profile from everyone except staff and the character itself.
    Game.require(administrator || account == viewer.account
        || account.doppelUntil <= System.currentTimeMillis(), "This character's identity is concealed by Doppelganger.");

    Properties clans = game.store.clans();
    String clanId = ClanCommands.clan(clans, account.name);
    String prefix = ClanCommands.prefix(clanId);
    List<Wire.Frame> frames = new ArrayList<>();
    // Clan fields are empty for clanless characters. The final flag is true for a connected player
    // who is visible or viewed by staff, and always true for the viewer's own profile.
    frames.add(Wire.of("PROFILE_BEGIN", account.label(), PersonalServices.image(game, account),
        account.race, account.gender, account.level, account.religion, account.religionLevel,
        clanId.isEmpty() ? "" : clans.getProperty(prefix + "name", ""),
        clanId.isEmpty() ? "" : ClanCommands.rank(clans, account.name),
        clanId.isEmpty() ? "" : clans.getProperty(prefix + "image", ""),
        online != null && online.connected && (!online.invisible || administrator) || account == viewer.account));
    // Worn entries whose item id is missing from world.items are left out.
    for (var equipped : account.worn().entrySet()) {
      var item = game.world.items.get(equipped.getValue());
      if (item != null) frames.add(Wire.of("PROFILE_ITEM", equipped.getKey(), item.name(),
          item.avatar(), ItemInstances.description(game, item.id())));
    }
    frames.add(Wire.of("PROFILE_END"));
    viewer.peer.send(frames);
  }
}
