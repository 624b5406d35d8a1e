/*
 * Rule values for the game: some features switch on when the cutoff date is at or after a fixed
 * date, and the rest are plain formulas.
 */
package org.melvazo.server;

import java.time.LocalDate;

/** Game rules, some of which depend on the configured cutoff date. */
public record Rules(LocalDate cutoff) {
    /** Length of one game tick in milliseconds. */
    public static final int TICK_MS = 1000;

    public boolean retainEquippedAfterPveDeath() {
        return !cutoff.isBefore(LocalDate.of(2010, 2, 17));
    }

    public boolean dropsCorpseLoot(int level) {
        return level > 10;
    }

    public boolean baseStatEquipmentRequirementsRemoved() {
        return !cutoff.isBefore(LocalDate.of(2011, 1, 27));
    }

    public boolean passiveMirrorAndRenewal() {
        return !cutoff.isBefore(LocalDate.of(2012, 4, 28));
    }

    public int minimumSiegeXp() {
        return cutoff.isBefore(LocalDate.of(2011, 7, 11)) ? 500 : 600;
    }

    /**
     * Gives 0 before the first threshold, 15 between the two thresholds, and 30 from the second
     * threshold on.
     */
    public int maximumMobReligion() {
        return cutoff.isBefore(LocalDate.of(2010, 7, 16)) ? 0
                : cutoff.isBefore(LocalDate.of(2012, 7, 6)) ? 15 : 30;
    }

    /**
     * Level 5 gives 70 experience, and trainingGold gives 28.
     */
    public int trainingXp(int level) {
        return 20 + level * 10;
    }

    public int trainingGold(int level) {
        return 8 + level * 4;
    }

    /**
     * Constitution 10 with no bonus gives 80.
     */
    public int maxHp(Account a) {
        return 40 + a.constitution * 4 + a.bonusHp;
    }

    /**
     * Integer division means strength 10 adds 2, for 5 damage.
     */
    public int damage(Account a) {
        return 3 + a.strength / 4 + a.bonusDamage;
    }
}
