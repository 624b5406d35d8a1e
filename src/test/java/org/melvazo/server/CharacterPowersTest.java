package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharacterPowersTest {
    @TempDir Path saves;

    /** A historical-world character at Crownfall harbour with enough experience for a few lessons. */
    static TestGame.Client harbour(TestGame world, String name) {
        TestGame.Client c = world.join(name); c.account().room = 16001; c.account().xp = BigInteger.valueOf(1_000); return c;
    }

    @Test void aGuildResetMovesLessonsBetweenSchools() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = harbour(world, "ann");
        ann.send("MOVE", "N"); ann.send("TRAIN", "1"); ann.send("TRAIN", "1");
        assertEquals(Map.of(1, 2), ann.account().lessons, ann.text());
        ann.account().add("guild_reset", 1); ann.account().add("religion_reset", 1);
        assertEquals("ERROR Adopt a religion first.", TestGame.text(ann.send("USE", "religion_reset")));
        assertEquals(2, ann.send("USE", "guild_reset").stream().filter(f -> f.op().equals("RESET_SCHOOL")).count());
        assertEquals("ERROR Assign exactly your existing number of lessons.", TestGame.text(ann.send("RESET_APPLY", "guild", "Elf", "Female", 10, 10, 10, 10, "2:1")));
        ann.send("RESET_APPLY", "guild", "Elf", "Female", 10, 10, 10, 10, "2:2");
        assertEquals(Map.of(2, 2), ann.account().lessons, ann.text());
        assertEquals("Elf", ann.account().race);
        assertTrue(ann.text().endsWith("4 reset uses remain."), ann.text());
    }
}
