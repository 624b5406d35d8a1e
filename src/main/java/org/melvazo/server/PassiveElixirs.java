package org.melvazo.server;

import java.util.Map;

/** Elixirs of the passive skills Mirror Shield and Aura of Renewal: their level (item power, 1-10) counts for 20:00 where it beats the learned one. */
final class PassiveElixirs {
    static final Map<String, String> ELIXIRS = Map.of("mirror_shield_elixir", "Mirror Shield", "aura_of_renewal_elixir", "Aura of Renewal");
    static boolean use(Game g, Game.Player p, String item) {
        String effect = ELIXIRS.get(item); if (effect == null) return false;
        Account a = p.account; World.Item definition = g.world.items.get(item); Game.require(definition != null && a.count(item) > 0, "You do not carry that elixir.");
        long now = System.currentTimeMillis(); String key = g.magic.passive(effect) ? "Elixir: " + effect : effect; int level = Math.max(1, Math.min(10, definition.power()));
        Game.require(Magic.effect(a, key, now) <= level, "A stronger " + effect + " is already active.");
        a.buffs.put(key, new Account.Buff(level, now + 1_200_000, 0)); a.add(item, -1); g.magic.normalize(a, now);
        g.event(p, definition.name() + ": " + effect + " level " + level + " for 20:00."); return true;
    }
}
