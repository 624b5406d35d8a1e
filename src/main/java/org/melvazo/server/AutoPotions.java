/*
 * Drinks a chosen restorative potion automatically when health or mana falls to a set percentage.
 * configure checks a \autopotion command and stores "item:percent" under autoPotion.health or
 * autoPotion.mana in the account's premium map. tick reads those entries back and drinks the item
 * through game.use. The entry is removed by a setting of 0 in configure, or in tick by an empty
 * stack or a use that fails.
 */
package org.melvazo.server;

import java.io.IOException;
import java.util.List;

final class AutoPotions {
    static boolean eligible(String item, boolean mana) {
        // Accepts the single fixed potion id for each resource, or an elixir of the five listed
        // sizes ending in _life or _mana.
        return item.equals(mana ? "11632" : "11631")
                || item.matches("elixir_(small|medium|large|perfect|creator)_" + (mana ? "mana" : "life"));
    }

    static void configure(Game game, Game.Player player, List<String> p) {
        Game.require(p.size() == 3, "Use \\autopotion health|mana item-id percentage (0 disables).");
        String resource = p.get(0).toLowerCase();
        Game.require(resource.equals("health") || resource.equals("mana"), "Choose health or mana.");
        int percent;
        boolean inRange;
        try {
            percent = Integer.parseInt(p.get(2));
            // 0 passes this range check because it means disable, so stored values are 1 to 90.
            inRange = percent >= 0 && percent <= 90;
        } catch (NumberFormatException e) { throw new IllegalArgumentException("Percentage must be 0–90."); }
        Game.require(inRange, "Percentage must be 0–90.");
        String key = "autoPotion." + resource;
        if (percent == 0) {
            player.account.premium.remove(key);
            game.event(player, "Automatic " + resource + " potions disabled."); return;
        }
        // The item must exist, suit the chosen resource and be in the inventory at the time it is
        // set.
        Game.require(game.world.items.containsKey(p.get(1)) && eligible(p.get(1), resource.equals("mana")),
                "Select a restorative " + resource + " potion.");
        Game.require(player.account.count(p.get(1)) > 0, "Carry the selected potion first.");
        player.account.premium.put(key, p.get(1) + ":" + percent);
        game.event(player, "Automatic " + resource + " potion: " + percent
                + "% or less. Only the selected item will be consumed.");
    }

    static void tick(Game game, Game.Player player) throws IOException {
        // Runs only on even ticks and skips disconnected or dead characters.
        if (!player.connected || player.account.hp <= 0 || game.ticks % 2 != 0) return;
        for (String resource : List.of("health", "mana")) {
            String configured = player.account.premium.get("autoPotion." + resource);
            if (configured == null) continue;
            // Stored entries are checked again on each run, and malformed or out-of-range ones are
            // skipped without being removed.
            String[] parts = configured.split(":"); int percent;
            if (parts.length != 2) continue;
            try { percent = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) { continue; }
            boolean mana = resource.equals("mana");
            if (percent < 1 || percent > 90 || !eligible(parts[0], mana)) continue;
            int max = mana ? game.magic.maxMana(player.account) : game.maxHp(player.account);
            int current = mana ? player.account.mana : player.account.hp;
            // Fires when current/max is at or below the percentage, compared as current*100 <=
            // max*percent in long so the product cannot overflow; with max 2000 and 30%, 600 fires
            // and 601 does not.
            if (current * 100L > (long) max * percent) continue;
            if (player.account.count(parts[0]) == 0) {
                player.account.premium.remove("autoPotion." + resource);
                game.event(player, "Automatic " + resource + " potions stopped: selected potion is empty.");
                continue;
            }
            // A use rejected with IllegalArgumentException turns the setting off and passes on the
            // reason.
            try { game.use(player, parts[0]); }
            catch (IllegalArgumentException e) {
                player.account.premium.remove("autoPotion." + resource);
                game.event(player, "Automatic " + resource + " potions stopped: " + e.getMessage());
            }
        }
    }
}
