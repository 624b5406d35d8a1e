/*
 * Rebuilds an Account.Buff from a saved "level,until,power" string and throws
 * IllegalArgumentException if the name is unknown, the text is malformed or a value is out of
 * range. Accepted names come from several effect catalogues plus ADDITIONAL.
 */
package org.melvazo.server;

import java.util.Set;

final class SavedEffects {
    static final Set<String> ADDITIONAL = Set.of("Criminal", "Layered Defense", "Improved jig",
            "Amphora of Life", "Amphora of Mana", "Detect Stealth", "Tranquilization", "Antilocator", "Gloom", "Trap",
            "Familiar: Dead Grip", "Familiar: Blindness", "Familiar: Topple", "Joy",
            "Elixir: Mirror Shield", "Elixir: Aura of Renewal");

    static Account.Buff parse(String name, String stored) {
        if (!Magic.BUFFS.contains(name) && !AdvancedMagic.EXTRA_EFFECTS.contains(name)
                && !QuestBenefits.EFFECTS.containsValue(name) && !ADDITIONAL.contains(name)
                && !TitanLottery.INFECTIONS.contains(name)
                && TitanLottery.PRIZES.stream().noneMatch(prize -> prize.effect().equals(name)))
            throw new IllegalArgumentException("Unknown saved effect: " + name);
        // The -1 limit keeps trailing empty fields, so "3,100," has three parts and then fails in
        // parseInt.
        String[] part = stored.split(",", -1);
        if (part.length != 3) throw new IllegalArgumentException("Malformed saved effect: " + name);
        Account.Buff buff;
        try {
            buff = new Account.Buff(Integer.parseInt(part[0]), Long.parseLong(part[1]),
                    Integer.parseInt(part[2]));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Malformed saved effect: " + name, exception);
        }
        // Level caps are checked in order: Sanctuary 1, extra effects 20, Iron Skin, Colossal
        // Endurance and "Protection from ..." effects 15, everything else 10.
        int maxLevel = name.equals("Sanctuary") ? 1
                : AdvancedMagic.EXTRA_EFFECTS.contains(name) ? 20
                : name.equals("Iron Skin") || name.equals("Colossal Endurance")
                || name.startsWith("Protection from ") ? 15 : 10;
        // Burning allows any non-negative power; quest effects allow up to 1000, Joy up to 100,
        // and all others 5.
        int maxPower = name.equals("Burning") ? Integer.MAX_VALUE
                : QuestBenefits.EFFECTS.containsValue(name) ? 1000 : name.equals("Joy") ? 100 : 5;
        if (buff.level() < 1 || buff.level() > maxLevel || buff.until() < 0
                || buff.power() < 0 || buff.power() > maxPower)
            throw new IllegalArgumentException("Invalid saved effect values: " + name);
        return buff;
    }
}
