/*
 * Checks that TrainingExperience's BigInteger amounts match Progression's long values for levels 0
 * to 449, and that level 0 gives 5.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.melvazo.shared.TrainingExperience;

class TrainingExperienceTest {
    @Test
    void agreesWithProgressionWhereALongHoldsIt() {
        for (int level = 0; level < 450; level++) {
            assertEquals(BigInteger.valueOf(Progression.experience(level)), TrainingExperience.amount(level), "level " + level);
        }
        assertEquals(BigInteger.valueOf(5), TrainingExperience.amount(0));
    }
}
