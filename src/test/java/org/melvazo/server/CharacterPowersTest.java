/*
 * Plays character features through TestGame clients that send protocol frames and chat commands,
 * then reads the Account fields directly: guild and religion resets, healing and automatic
 * potions, power-up items spent during a kill and the resources a creature drops, a familiar that
 * gains experience and trains, gene potions against a subscription, and a superpower quest with
 * its cure. Tests using historical-world.tsv place the character with harbour(); the others use
 * TestGame's default world. Each test gets its own save folder through @TempDir, and text()
 * collects what a client received for failure messages.
 */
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
        // Room and experience are written straight onto the Account instead of being earned
        // through commands.
        TestGame.Client c = world.join(name); c.account().room = 16001; c.account().xp = BigInteger.valueOf(1_000); return c;
    }

    @Test void aGuildResetMovesLessonsBetweenSchools() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = harbour(world, "ann");
        // North of the harbour, two TRAIN 1 requests are expected to give school 1 two lessons.
        ann.send("MOVE", "N"); ann.send("TRAIN", "1"); ann.send("TRAIN", "1");
        assertEquals(Map.of(1, 2), ann.account().lessons, ann.text());
        ann.account().add("guild_reset", 1); ann.account().add("religion_reset", 1);
        // A religion reset is refused until the account has a religion.
        assertEquals("ERROR Adopt a religion first.", TestGame.text(ann.send("USE", "religion_reset")));
        // Using the guild reset is expected to offer two schools as RESET_SCHOOL frames.
        assertEquals(2, ann.send("USE", "guild_reset").stream().filter(f -> f.op().equals("RESET_SCHOOL")).count());
        // The last field assigns lessons as school:count; 2:1 places one of the two lessons owned
        // and is refused, while 2:2 moves both to school 2.
        assertEquals("ERROR Assign exactly your existing number of lessons.", TestGame.text(ann.send("RESET_APPLY", "guild", "Elf", "Female", 10, 10, 10, 10, "2:1")));
        ann.send("RESET_APPLY", "guild", "Elf", "Female", 10, 10, 10, 10, "2:2");
        assertEquals(Map.of(2, 2), ann.account().lessons, ann.text());
        assertEquals("Elf", ann.account().race);
        assertTrue(ann.text().endsWith("4 reset uses remain."), ann.text());
        // Setting religion directly lets the religion reset run; the fields after the new religion
        // are left empty or zero.
        ann.account().religion = "Order"; ann.send("USE", "religion_reset");
        ann.send("RESET_APPLY", "religion", "Sun", "", 0, 0, 0, 0, "");
        assertEquals("Sun", ann.account().religion, ann.text());
    }

    @Test void potionsHealAndAutomaticPotionsRefillLowHealth() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); Account a = ann.account();
        a.hp = 1; ann.send("USE", "test_potion");
        // From 1 hp the test potion brings health to 26.
        assertEquals(26, a.hp);
        // Automatic potions accept only a restorative item, so the test potion is refused and the
        // elixir is accepted with the same 50 setting.
        assertEquals("ERROR Select a restorative health potion.", ann.say("\\autopotion health test_potion 50"));
        a.add("elixir_small_life", 1); ann.say("\\autopotion health elixir_small_life 50");
        // Two ticks are expected to use the single elixir and fill hp to maxHp.
        world.game.tick(); world.game.tick();
        assertEquals(world.game.maxHp(a), a.hp);
        assertEquals(0, a.count("elixir_small_life"));
    }

    @Test void grindstonesAreSpentOnHitsAndCreaturesDropTheirResources() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = harbour(world, "ann"); Account a = ann.account();
        // The dog's resources are copied before the fight, so the expected counts do not depend on
        // what the mob holds afterwards.
        Map<String, Integer> resources = Map.copyOf(world.game.mobs.get("stray-dog").inventory);
        assertTrue(!resources.isEmpty() && resources.keySet().stream().allMatch(PowerUps::resource), resources.toString());
        // Ten of the item are added and one USE turns it on; after the kill fewer than ten are
        // expected to remain.
        a.add("32628", 10); ann.send("USE", "32628");
        ann.send("MOVE", "E"); MobLootTest.kill(world, ann, "stray-dog");
        assertTrue(a.count("32628") < 10, ann.text());
        resources.forEach((item, count) -> assertEquals(count, a.count(item), ann.text()));
        // The loot line is expected to name the first resource's item with a count of 3.
        assertTrue(ann.text().contains("Loot: 3 x " + world.game.world.items.get(resources.keySet().iterator().next()).name() + "."), ann.text());
        assertEquals("EVENT Grindstones and catalysts disabled.", ann.say("\\powerup"));
    }

    @Test void aFamiliarLearnsFromKillsAndTrainsAtItsGuild() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = harbour(world, "ann"); Account a = ann.account();
        // Using the item is expected to bring a Polar Fox for 90 days.
        a.add("35683", 1); ann.send("USE", "35683");
        assertTrue(ann.text().endsWith("Polar Fox joins you for 90 days."), ann.text());
        ann.send("MOVE", "E"); MobLootTest.kill(world, ann, "stray-dog");
        // One stray dog kill gives the familiar 10 experience.
        assertEquals(BigInteger.TEN, a.familiars.get("Polar Fox").xp);
        ann.say("\\hide_pet"); assertTrue(!a.familiarSummoned);
        ann.say("\\summon_pet"); assertTrue(a.familiarSummoned);
        assertEquals("ERROR Visit the Guild of Familiars in The Crownfall Beastward or Greyhorn Farm.", ann.say("\\pet_train"));
        // Moving the account to room 12029 lets training raise the familiar to level 1.
        a.room = 12029; ann.say("\\pet_train");
        assertEquals(1, a.familiars.get("Polar Fox").level, ann.text());
    }

    @Test void genesChangeByPotionUntilASubscriptionHoldsThem() throws Exception {
        TestGame world = new TestGame(saves); TestGame.Client ann = world.join("ann"); Account a = ann.account();
        a.add("gene_strength", 2); a.add("renewal_soup", 1);
        // The gene level after one potion may read 9 or 11 of 20, so the pattern accepts either.
        assertTrue(ann.send("USE", "gene_strength").toString().matches(".*Gene of Strength: (9|11) / 20.*"), ann.text());
        assertEquals("ERROR Not enough Titanium.", ann.say("\\genetics_subscribe 14"));
        // With 20 platinum, \genetics_subscribe 14 goes through; Strength then reads 20, and
        // neither the gene potion nor renewal soup may change it.
        a.platinum = BigInteger.valueOf(20); ann.say("\\genetics_subscribe 14");
        assertEquals(20, Genetics.value(a, "Strength", System.currentTimeMillis()));
        assertEquals("ERROR Your genetics subscription already supplies level 20 genes.", TestGame.text(ann.send("USE", "gene_strength")));
        assertEquals("ERROR Genetics subscription remains active; soup cannot cancel it.", TestGame.text(ann.send("USE", "renewal_soup")));
    }

    @Test void aSuperpowerIsBoughtWithResourcesAtTheWellAndCured() throws Exception {
        TestGame world = new TestGame(saves, "historical-world.tsv"); TestGame.Client ann = world.join("ann"); Account a = ann.account();
        a.level = 50; a.add("32586", 25); a.add("aspen_cross", 1);
        assertEquals("ERROR Visit Travelers Well for this quest.", ann.say("\\superpower \"Lycanthropy\""));
        // walk moves the client to Superpowers.QUEST_ROOM, the only place the quest is offered.
        ann.walk(Superpowers.QUEST_ROOM);
        assertEquals("ERROR This quest requires 25 Rust.", ann.say("\\superpower \"Obsession\""));
        // Lycanthropy takes the whole 25 of the added stack and sets stage 2; the aspen cross
        // resets the stage to 0.
        ann.say("\\superpower \"Lycanthropy\"");
        assertEquals(2, a.superpowerStage, ann.text());
        assertEquals(0, a.count("32586"));
        ann.send("USE", "aspen_cross");
        assertEquals(0, a.superpowerStage, ann.text());
    }
}
