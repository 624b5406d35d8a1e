package org.melvazo.net;

import java.util.Set;

/** The detail text of a skill that is not a spell; the screen adds the skill's live state below it. */
public final class SkillStatus {
    /**
     * These are exact, case-sensitive names; any other skill, unknown ones included, is reported
     * as passive.
     */
    private static final Set<String> ACTIVE = Set.of("Layered Defense", "Backstab", "Stealth", "Attack Focus", "Sleight of Hand");

    public static String ordinary(String skill) {
        return skill + (ACTIVE.contains(skill) ? "\nActive skill: use it from this window." : "\nPassive skill: always in effect once learned.");
    }

    private SkillStatus() {}
}
