/*
 * Manages spell hotkey bindings and the per-tick automatic casting of an account's chosen attack
 * spell. configure writes the bindings and the AUTO spell onto the account, and key casts a bound
 * spell on demand. tick fires the AUTO spell whenever timers, mana and status allow, and state
 * reports all bindings to the client. configure and tick check spells against known, which
 * combines familiar, racial and learned spells.
 */
package org.melvazo.server;

import java.util.List;

import org.melvazo.net.Wire;

final class SpellControls {
    /**
     * Accepts F1 through F12 and a fixed list of other keys. The pattern rejects F0 and F13, and
     * matching is case-sensitive.
     */
    static boolean validKey(String key) {
        return key.matches("F([1-9]|1[0-2])") ||
                List.of("6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME").contains(key);
    }
    final Game game;
    SpellControls(Game game) { this.game = game; }

    /**
     * Familiar spells count only while the account has a familiar. Otherwise a spell must be
     * racial, or both learned and one of the attack, buff or listed utility spells.
     */
    boolean known(Account account, String spell) {
        return !account.familiars.isEmpty() && List.of("Call Familiar", "Dismiss Familiar").contains(spell)
                || game.advanced.racial(account, spell)
                || game.magic.learned(account, spell) > 0 && (Magic.ATTACKS.containsKey(spell)
                || Magic.BUFFS.contains(spell) || spell.equals("Layered Defense")
                || List.of("Cure", "Heal", "Web", "Distracted Gaze", "Dispel Magic").contains(spell));
    }

    void configure(Game.Player player, String key, String spell) {
        if (key.equals("AUTO")) {
            Game.require(spell.isEmpty() || Magic.ATTACKS.containsKey(spell) && known(player.account, spell), "AUTO requires a learned attack spell.");
            player.autoCastPaused = false;
            player.account.autoSpell = spell;
            // Area combat stays on only for a tier 2 attack spell, and clearing AUTO also stops
            // magic combat.
            if (spell.isEmpty() || Magic.ATTACKS.get(spell).tier() != 2) player.areaCombat = false;
            if (spell.isEmpty()) { player.magicCombat = false; player.areaCombat = false; }
        } else {
            Game.require(validKey(key), "Select a spell key or AUTO.");
            Game.require(spell.isEmpty() || known(player.account, spell), "Learn that spell before binding it.");
            if (spell.isEmpty()) player.account.spellKeys.remove(key);
            else player.account.spellKeys.put(key, spell);
        }
        game.event(player, spell.isEmpty() ? key + " cleared." : key + " bound to " + spell + ".");
    }

    void key(Game.Player player, String key, String target, long now) {
        String spell = player.account.spellKeys.get(key);
        Game.require(spell != null, "No spell assigned to " + key + ".");
        game.magic.cast(player, spell, target, now);
    }

    /**
     * When area combat is on and the room is not combat-safe, a tier 2 AUTO spell may pick its own
     * target through areaTarget.
     */
    void tick(Game.Player player, long now) {
        Account account = player.account;
        if (player.connected && player.areaCombat && player.target.isEmpty()
                && Magic.ATTACKS.containsKey(account.autoSpell)
                && Magic.ATTACKS.get(account.autoSpell).tier() == 2
                && !World.combatSafe(game.world.rooms.get(account.room)))
            player.target = game.magic.areaTarget(player);
        if (player.autoCastPaused || !player.connected || player.target.isEmpty()
                || account.autoSpell.isEmpty() || !known(account, account.autoSpell)
                || Magic.effect(account, "Stunned", now) > 0
                || Magic.effect(account, "Impregnability", now) > 0) return;
        // Running short of mana ends magic combat rather than only skipping this cast.
        if (account.mana < game.magic.cost(account, account.autoSpell, now)) {
            player.magicCombat = false; return;
        }
        // The cast may fire up to 25 ms early but is stamped with the ready time. Example: at now
        // 1000, ready 1020 casts at 1020, while ready 1030 waits for a later tick.
        long ready = Math.max(account.castReadyAt, account.battleReadyAt);
        if (now + 25 < ready) return;
        long actionAt = Math.max(now, ready);
        // A rejected cast is ignored so the tick continues.
        try { game.magic.cast(player, account.autoSpell, player.target, actionAt); }
        catch (IllegalArgumentException ignored) {}
    }

    void state(Game.Player player, List<Wire.Frame> out) {
        // AUTO is sent first, even when empty, followed by each key binding.
        out.add(Wire.of("SPELL_BINDING", "AUTO", player.account.autoSpell));
        player.account.spellKeys.forEach((key, spell) -> out.add(Wire.of("SPELL_BINDING", key, spell)));
    }
}
