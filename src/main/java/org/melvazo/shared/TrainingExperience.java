package org.melvazo.shared;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Experience to train a level: the formula of Progression.experience, without its long bound. */
public final class TrainingExperience {
    public static BigInteger amount(int level) {
        // Level 100: 105 × 101 × 0.25 + 5 = 2656.25.
        double value = level < 300 ? (5.0 + level) * (level + 1) * (level * 0.0025) + 5.0
                : (5.0 + level) * (level + 1) * (1.0 + (level - 299) * 0.25);
        // Above level 380 the exponent grows by 0.025 per level.
        if (level > 380) value = Math.pow(value, 1.0 + (level - 380) * 0.025);
        // toBigInteger truncates the fraction: 2656.25 becomes 2656.
        return new BigDecimal(value).toBigInteger();
    }

    private TrainingExperience() {}
}
