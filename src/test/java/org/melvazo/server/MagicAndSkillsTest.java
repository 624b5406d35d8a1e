/*
 * Tests for spells and combat skills on the historical world, starting from a character placed by
 * CharacterPowersTest.harbour. Rooms reached by MOVE decide what TRAIN teaches, and the stray dog
 * to the east is the target. The tests reset castReadyAt and battleReadyAt directly, so each cast
 * that follows is not blocked by the cooldown of the one before.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MagicAndSkillsTest {
    @TempDir Path saves;

    /**
     * Training twice to the north teaches Fire Ball but not Ice Arrow, so only Fire Ball can be
     * bound to a key.
     */
    @Test void learnedSpellsAreCastByKeyAndMacroAndNeedMana() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = CharacterPowersTest.harbour(world, "ann");
        ann.send("MOVE", "N"); ann.send("TRAIN", "1"); ann.send("TRAIN", "1");
        assertEquals("ERROR Learn that spell before binding it.", TestGame.text(ann.send("SPELL_BIND", "F1", "Ice Arrow")));
        ann.send("SPELL_BIND", "F1", "Fire Ball");
        assertEquals(List.of("F1", "Fire Ball"), ann.last("SPELL_BINDING").fields());
        ann.send("MOVE", "S"); ann.send("MOVE", "E");
        Account a = ann.account(); int mana = a.mana;
        // Casting through a bound key uses mana and also makes the dog the player's target.
        ann.send("SPELL_KEY", "F1", "stray-dog");
        assertTrue(a.mana < mana && ann.player().target.equals("stray-dog"), ann.text());
        // The first macro cast comes right after the key cast and reports RETRY. Zeroing
        // castReadyAt lets the second attempt succeed and gives Pathos an effect of 1.
        ann.send("MACRO_CAST", "m1", "Pathos", "");
        assertEquals("RETRY", ann.last("MACRO_RESULT").at(1));
        a.castReadyAt = 0;
        ann.send("MACRO_CAST", "m1", "Pathos", "");
        assertEquals(List.of("m1", "OK", ""), ann.last("MACRO_RESULT").fields());
        assertEquals(1, Magic.effect(a, "Pathos", System.currentTimeMillis()));
        // Binding Fire Ball to AUTO makes one game tick cast it with no command, provided both
        // cooldowns are clear.
        ann.send("SPELL_BIND", "AUTO", "Fire Ball"); a.castReadyAt = 0; a.battleReadyAt = 0; mana = a.mana;
        world.game.tick();
        assertTrue(a.mana < mana, ann.text());
        mana = a.mana; a.castReadyAt = 0;
        // Wisdom of the Owl needs 120 mana. A refused cast leaves the mana unchanged and adds no
        // effect.
        assertEquals("ERROR Not enough mana: need 120, have " + mana + ".", TestGame.text(ann.send("CAST", "Wisdom of the Owl", "")));
        assertEquals(mana, a.mana);
        assertEquals(0, Magic.effect(a, "Wisdom of the Owl", System.currentTimeMillis()));
    }

    /**
     * Skills are learned by training twice to the south. Stealth and Backstab switch flags on, and
     * Layered Defense sets a power of twice the maximum HP.
     */
    @Test void combatSkillsToggleAndPrepare() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = CharacterPowersTest.harbour(world, "ann");
        assertEquals("ERROR Learn Backstab first.", TestGame.text(ann.send("SKILL", "Backstab")));
        ann.send("MOVE", "S"); ann.send("TRAIN", "2"); ann.send("TRAIN", "2");
        ann.send("SKILL", "Stealth"); assertTrue(ann.account().stealth);
        ann.send("SKILL", "Backstab"); assertTrue(ann.account().backstab);
        ann.send("SKILL", "Layered Defense");
        assertEquals(2 * world.game.maxHp(ann.account()), ann.account().layeredPower, ann.text());
        ann.send("MOVE", "N"); ann.send("MOVE", "E");
        // Attack Focus is refused outside a fight. Once ann attacks the dog it sets focused and
        // costs exactly 10 mana.
        assertEquals("ERROR Attack Focus requires combat.", TestGame.text(ann.send("SKILL", "Attack Focus")));
        ann.send("ATTACK", "stray-dog");
        int mana = ann.account().mana;
        ann.send("SKILL", "Attack Focus");
        assertTrue(ann.account().focused && ann.account().mana == mana - 10, ann.text());
    }
}
