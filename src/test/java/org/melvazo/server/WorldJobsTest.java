/*
 * Builds TestGame instances over the shipped data, or over a copy in the temporary folder when a
 * test edits files. Each check sends client frames and reads the answers, which ops flattens to
 * '|'-joined field strings for matching. The tests cover loading the three worlds and rejecting
 * bad creature rows, a live data refresh that is refused when it would drop an item, the character
 * sheet and chat commands, movement, the town star's birthplace and blessing, and guild training
 * up to the level cap.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;

/** World jobs of the shipped data: the three worlds, reloading, the character sheet, moving, the town star and the guild. */
class WorldJobsTest {
    @TempDir Path dir;

    /**
     * Copies only the top level of data/; Files.copy on a subfolder would create it empty.
     */
    private Path copyOfData() throws IOException {
        Path data = Files.createDirectories(dir.resolve("data"));
        try (var files = Files.list(Path.of("data"))) { for (Path file : files.toList()) Files.copy(file, data.resolve(file.getFileName())); }
        return data;
    }

    /**
     * Each frame of the given op becomes its fields joined by '|', so tests can match prefixes
     * such as "1998|Crownfall star|...".
     */
    private static List<String> ops(List<Wire.Frame> frames, String op) { return frames.stream().filter(f -> f.op().equals(op)).map(f -> String.join("|", f.fields())).toList(); }

    @Test
    void eachShippedWorldLoadsWithItsCreatures() throws IOException {
        // The one-argument TestGame uses the default test world, and the assertion relies on mobs
        // keeping this order.
        assertEquals(List.of("rat-1", "rat-2", "boar-1"), List.copyOf(new TestGame(dir.resolve("test")).game.mobs.keySet()));
        for (String world : List.of("reconstructed-towns.tsv", "historical-world.tsv")) {
            // Each world gets its own save folder, named after it, so the characters called ann do
            // not collide.
            TestGame.Client ann = new TestGame(dir.resolve(world), world).join("ann");
            List<Wire.Frame> look = ann.send("LOOK");
            assertTrue(ops(look, "ROOM").get(0).startsWith("1998|Crownfall star|STAR|Crownfall"), world);
            assertTrue(ops(look, "MOB").stream().anyMatch(mob -> mob.startsWith("town-crier|Town Crier|20|20")), world);
        }
        Account bob = new TestGame(dir.resolve("again"), "historical-world.tsv").join("bob").account();
        // A new historical character gets 3 small life elixirs and item "9" equipped.
        assertEquals(List.of(3, "9"), List.of(bob.count("elixir_small_life"), bob.equipped), "a new historical character gets its elixirs and the weapon of its highest attribute");
    }

    @Test
    void aWorldWhoseCreatureLivesOutsideItDoesNotStart() throws IOException {
        Path data = copyOfData();
        // The appended creature is placed in a room the world does not have, so loading the
        // reconstructed towns fails.
        Files.writeString(data.resolve("town-npcs.tsv"), "ghost\tGhost\t4242\t20\t0\t0\t1\t0\t10\t0\tCrownfall\tfalse\tTest\t\tfalse\n", StandardOpenOption.APPEND);
        assertTrue(assertThrows(IOException.class, () -> new TestGame(dir, data, "reconstructed-towns.tsv")).getMessage().startsWith("Invalid creature row"));
        // The historical world also checks mob evidence, and "Nowhere" is not one of its areas.
        Files.writeString(data.resolve("mob-area-evidence.tsv"), "Nowhere\tGhost\tTest\n", StandardOpenOption.APPEND);
        assertTrue(assertThrows(IOException.class, () -> new TestGame(dir, data, "historical-world.tsv")).getMessage().startsWith("Mob evidence references excluded area"));
    }

    @Test
    void serverRefreshLoadsChangedDataButKeepsItWhenItWouldDropAnItem() throws IOException {
        Path data = copyOfData();
        TestGame world = new TestGame(dir, data, "test-rooms.tsv");
        TestGame.Client ann = world.join("ann");
        world.game.store.grant("ann", StaffRole.ADMIN, true);
        // A new item row; after the refresh, the shop north of the start sells it at 7.
        Files.writeString(data.resolve("test-items.tsv"), "test_gem\tTest Gem\tJUNK\t7\t3\t0\n", StandardOpenOption.APPEND);
        assertEquals("EVENT Server data refreshed. Players remain connected.", ann.say("\\server_refresh"));
        ann.send("MOVE", "N");
        assertTrue(ops(ann.send("LOOK"), "OFFER").stream().anyMatch(offer -> offer.startsWith("test_gem|Test Gem|7")), "the shop sells the new item");
        // The (?m) flag lets ^ match at each line, so only the test_gem row is removed.
        Files.writeString(data.resolve("test-items.tsv"), Files.readString(data.resolve("test-items.tsv")).replaceAll("(?m)^test_gem.*\n", ""));
        // The refresh would drop an item that is already loaded, so it is rejected and the old
        // data stays, which is why test_gem is still present.
        assertTrue(ann.say("\\server_refresh").startsWith("ERROR Refresh rejected; active data retained: Refresh cannot remove existing items"));
        assertTrue(world.game.world.items.containsKey("test_gem"));
    }

    @Test
    void theCharacterSheetFramesAndChatCommands() throws IOException {
        TestGame.Client ann = new TestGame(dir).join("ann");
        List<Wire.Frame> look = ann.send("LOOK");
        assertTrue(ops(look, "SELF").get(0).startsWith("ann|Human|0|96|96|0|30|0"), ops(look, "SELF").toString());
        assertEquals(List.of("CON", "STR", "DEX", "INT"), ops(look, "STAT_ATTRIBUTE").stream().map(row -> row.split("\\|")[0]).toList());
        for (String op : List.of("COMBAT_STATS", "PROFESSION", "CARRYING")) assertTrue(!ops(look, op).isEmpty(), op);
        // Chat commands start with a backslash, and say returns their answer text.
        assertEquals("EVENT Gold: 30; bank gold: 0; Titanium: 0", ann.say("\\balance"));
        assertEquals("EVENT Learned guild bonuses: {}\nEVENT Active cult bonuses: {}", ann.say("\\skills"));
        assertEquals("EVENT ann — Player; room 100; invisible=false; invulnerable=false", ann.say("\\info"));
        assertTrue(ann.say("\\help").contains("\\balance"));
    }

    @Test
    void movingShowsTheNewRoomToTheWalkerAndTheLeavingToOthers() throws IOException {
        TestGame world = new TestGame(dir);
        TestGame.Client ann = world.join("ann"), bob = world.join("bob");
        // The lowercase "s" is accepted as south.
        List<Wire.Frame> moved = ann.send("MOVE", "s");
        assertTrue(ops(moved, "ROOM").get(0).startsWith("103|Test road|TOWN"));
        // The exits are listed by direction letter.
        assertEquals(List.of("E|106|Boar thicket", "N|100|Test star", "S|105|Rat warren", "W|104|Rat cellar"), ops(moved, "EXIT"));
        // Bob, still in room 100, is told that ann left.
        assertTrue(bob.text().endsWith("EVENT ann leaves south."));
        // A failed move leaves ann in room 103.
        assertEquals("ERROR There is no exit in that direction.", TestGame.text(ann.send("MOVE", "U")));
        assertEquals(103, ann.account().room);
    }

    @Test
    void theTownStarSetsTheBirthplaceAndBlesses() throws IOException {
        TestGame.Client ann = new TestGame(dir).join("ann");
        // The birthplace is set to 103 so that the change to 100 can be seen.
        ann.account().birth = 103;
        // The MOVE answer adds no text, so the joined string is the BORN_HERE refusal; room 103 is
        // a road, not a star.
        assertEquals("ERROR Visit this town star to change your place of birth.", TestGame.text(ann.send("MOVE", "S")) + TestGame.text(ann.send("BORN_HERE", "103")));
        ann.send("MOVE", "N");
        assertEquals("EVENT Place of birth set to Reconstruction test grounds.", TestGame.text(ann.send("BORN_HERE", "100")));
        assertEquals("EVENT Birth location: Test star (100) — Reconstruction test grounds", ann.say("\\locborn"));
        assertTrue(ops(ann.send("LOOK"), "MOB").stream().anyMatch(mob -> mob.startsWith("star-guide:100|Oathstar Keeper")));
        String blessed = TestGame.text(ann.send("STAR_BLESS", "100"));
        // The number of blessings is not fixed, so the pattern accepts any positive count.
        assertTrue(blessed.matches("EVENT Oathstar Keeper: [1-9]\\d* level 5 blessings granted for at least 10 minutes\\. Stronger blessings were preserved\\."), blessed);
        assertTrue(ann.account().buffs.values().stream().anyMatch(buff -> buff.level() == 5));
    }

    @Test
    void trainingAtTheGuildRaisesTheLevelUpToTheCap() throws IOException {
        TestGame.Client ann = new TestGame(dir).join("ann");
        ann.send("MOVE", "E");
        // The 20 XP and 8 gold match the error below, and the 15 matches the level cap.
        assertEquals(List.of("test_strength", "Test strength lesson", "20", "8", "0", "15"), ann.last("LESSON").fields());
        assertEquals("ERROR Training requires 20 XP and 8 gold.", TestGame.text(ann.send("TRAIN", "test_strength")));
        ann.account().xp = BigInteger.valueOf(20);
        assertEquals("EVENT Test strength lesson completed. Level 1. Costs and bonuses are development values.", TestGame.text(ann.send("TRAIN", "test_strength")));
        // Training spends all 20 XP and 8 of the 30 gold, leaving 22, and strength reaches 9.
        assertEquals(List.of(BigInteger.ZERO, BigInteger.valueOf(22), 9), List.of(ann.account().xp, ann.account().gold, ann.account().strength));
        // Even with ample XP and gold, level 15 hits the cap.
        ann.account().level = 15; ann.account().xp = BigInteger.valueOf(1_000_000); ann.account().gold = BigInteger.valueOf(1_000_000);
        assertEquals("ERROR Test progression currently stops at level 15.", TestGame.text(ann.send("TRAIN", "test_strength")));
    }
}
