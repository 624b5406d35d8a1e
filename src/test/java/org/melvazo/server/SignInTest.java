/*
 * Checks sign-in over the network against TestServer. It covers email registration and character
 * creation, the saved password hash, and linking an old name-and-password character to an email
 * account. It also covers password reset by a mailed code, what survives quitting and restarting,
 * refused mistakes, the per-address attempt limit and a half-written save that is finished at the
 * next start. A small SMTP listener on loopback receives the reset mail so the test can read the
 * code. The legacy helper makes pre-email characters offline.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

class SignInTest {
    /**
     * Each test's home folder; the server keeps its saves under runtime/accounts inside it.
     */
    @TempDir Path home;

    /**
     * Returns the first frame of that op, or fails with a message listing every frame received.
     */
    static Wire.Frame find(List<Wire.Frame> frames, String op) { return frames.stream().filter(f -> f.op().equals(op)).findFirst().orElseThrow(() -> new AssertionError(op + " missing in " + frames)); }

    /** A character made offline in the saves, as one from before email accounts; password "password-1". */
    Account legacy(String name) throws IOException { AccountStore store = new AccountStore(home.resolve("runtime/accounts")); return store.complete(name, "Dwarf", true, store.prepareRegistration(name, "password-1", "Dwarf"), null); }

    @Test void registeringMakesAnEmailAccountAndACharacter() throws IOException {
        try (TestServer server = new TestServer(home); TestServer.Connection c = server.connect()) {
            // The email is given in mixed case.
            c.send("EMAIL_REQUEST", "REGISTER", "Ann@Example.com", "password-1");
            List<Wire.Frame> roster = c.until("EMAIL_READY", "EMAIL_ERROR");
            // The address is stored in lowercase, and the reply ends with EMAIL_READY.
            assertEquals("ann@example.com", find(roster, "EMAIL_ACCOUNT").at(0)); assertEquals("EMAIL_READY", roster.getLast().op());
            // EMAIL_CREATE takes the name, race, four ability numbers starting with strength 16,
            // gender and a final number.
            c.send("EMAIL_CREATE", "Ann", "Elf", 16, 8, 8, 8, "Female", 2);
            List<Wire.Frame> state = c.until("END");
            // The name is lowercased, and new characters start in room 100.
            assertEquals("ann", find(state, "WELCOME").at(1)); assertEquals("Elf", find(state, "SELF").at(1)); assertEquals("100", find(state, "ROOM").at(0));
        }
        // The file name holds the fingerprint of the lowercased name's UTF-8 bytes.
        Properties saved = AccountStore.read(home.resolve("runtime/accounts/account-" + TransportSecurity.fingerprint("ann".getBytes(StandardCharsets.UTF_8)) + ".properties"));
        assertEquals("1", saved.getProperty("schema")); assertEquals("16", saved.getProperty("strength")); assertEquals("Female", saved.getProperty("gender"));
        // Decoded, the salt is 16 bytes and the password hash 32 bytes.
        assertEquals(16, Base64.getDecoder().decode(saved.getProperty("salt")).length); assertEquals(32, Base64.getDecoder().decode(saved.getProperty("passwordHash")).length);
    }

    @Test void playersComeBackByEmailAndLinkOldCharacters() throws IOException {
        legacy("olga");
        try (TestServer server = new TestServer(home)) {
            // QUIT ends bob's session, so the next connection can select him.
            try (TestServer.Connection c = server.connect()) { c.register("bob@example.com", "bob"); c.send("QUIT"); }
            try (TestServer.Connection c = server.connect()) {
                c.send("EMAIL_LOGIN", "bob@example.com", "password-1");
                // EMAIL_CHARACTER frames list the characters on the account.
                assertEquals("bob", find(c.until("EMAIL_READY", "EMAIL_ERROR"), "EMAIL_CHARACTER").at(0));
                c.send("EMAIL_SELECT", "bob"); assertEquals("bob", find(c.until("END"), "WELCOME").at(1));
            }
            try (TestServer.Connection c = server.connect()) {
                // Name sign-in matches "Olga" to olga, but an unlinked character gets
                // EMAIL_LINK_NEEDED instead of entering the game.
                c.send("LOGIN", "Olga", "password-1"); assertEquals("false", c.until("EMAIL_LINK_NEEDED", "ERROR").getLast().at(0));
                // Linking attaches olga to a new email account with its own password.
                c.send("EMAIL_REQUEST", "LINK", "olga@example.com", "password-2"); assertEquals("EMAIL_LINKED", c.until("EMAIL_LINKED", "EMAIL_ERROR").getLast().op());
                c.send("QUIT");
            }
            try (TestServer.Connection c = server.connect()) {
                // Once the character is linked, name sign-in is refused even with the old
                // password.
                c.send("LOGIN", "olga", "password-1"); assertEquals("This character uses email sign-in. Enter your email and account password.", c.until("ERROR", "WELCOME").getLast().at(0));
                c.send("EMAIL_LOGIN", "olga@example.com", "password-2"); assertEquals("olga", find(c.until("EMAIL_READY", "EMAIL_ERROR"), "EMAIL_CHARACTER").at(0));
                c.send("EMAIL_SELECT", "olga"); assertEquals("olga", find(c.until("END"), "WELCOME").at(1));
            }
        }
    }

    /** A loopback SMTP listener that keeps the decoded body of each message. */
    static BlockingQueue<String> smtp(ServerSocket listener) {
        // The test and the listener thread share this queue, and each delivered message body is
        // added to it.
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // A single thread serves connections one after another until the listener closes; an
        // IOException ends the current connection quietly.
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) try (Socket s = listener.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)); Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII)) {
                // While data is null the lines are commands; once it is set, they are the message
                // being collected.
                out.write("220 test\r\n"); out.flush(); StringBuilder data = null;
                // Every reply is flushed after its line. Each command gets 250, except QUIT (221)
                // and DATA (354). After DATA, lines are collected until a lone ".". The text after
                // the first blank line is then MIME-base64 decoded as UTF-8, queued, and answered
                // with 250.
                for (String line; (line = in.readLine()) != null; out.flush()) {
                    if (data == null && line.equals("DATA")) { data = new StringBuilder(); out.write("354 go\r\n"); }
                    else if (data == null) { out.write(line.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n"); }
                    else if (!line.equals(".")) data.append(line).append('\n');
                    else { String message = data.toString(); mails.add(new String(Base64.getMimeDecoder().decode(message.substring(message.indexOf("\n\n") + 2)), StandardCharsets.UTF_8)); data = null; out.write("250 sent\r\n"); }
                }
            } catch (IOException closed) { }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        thread.setDaemon(true); thread.start(); return mails;
    }

    /**
     * The reset code is the first line made of exactly 32 letters, digits, '_' or '-'.
     */
    static String code(String mail) { return mail.lines().filter(l -> l.matches("[A-Za-z0-9_-]{32}")).findFirst().orElseThrow(); }

    @Test void aMailedCodeResetsTheEmailPassword() throws Exception {
        // Listens on loopback on any free port, with a backlog of 5.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> mails = smtp(listener);
            Files.createDirectories(home.resolve("runtime"));
            // runtime/mail.properties turns mail on and sends it to the listener's port.
            Files.writeString(home.resolve("runtime/mail.properties"), "enabled=true\nfrom=game@example.com\nport=" + listener.getLocalPort() + "\n");
            try (TestServer server = new TestServer(home)) {
                try (TestServer.Connection c = server.connect()) { c.register("cara@example.com", "cara"); c.send("QUIT"); }
                try (TestServer.Connection c = server.connect()) {
                    c.send("EMAIL_REQUEST", "RESET", "cara@example.com", ""); assertEquals("EMAIL_SENT", c.until("EMAIL_SENT", "EMAIL_ERROR").getLast().op());
                    // Waits up to 10 seconds; on timeout poll returns null and code() fails.
                    String code = code(mails.poll(10, TimeUnit.SECONDS));
                    // Verifying with a new password sets it and lists the account's characters.
                    c.send("EMAIL_VERIFY", "RESET", "cara@example.com", code, "password-2"); assertEquals("cara", find(c.until("EMAIL_READY", "EMAIL_ERROR"), "EMAIL_CHARACTER").at(0));
                    // The same code is refused a second time.
                    c.send("EMAIL_VERIFY", "RESET", "cara@example.com", code, "password-3"); assertEquals("That code is wrong or has expired. Request a new one.", c.until("EMAIL_ERROR").getLast().at(0));
                    c.send("EMAIL_LOGIN", "cara@example.com", "password-1"); assertEquals("Wrong email or password.", c.until("EMAIL_ERROR", "EMAIL_READY").getLast().at(0));
                    c.send("EMAIL_LOGIN", "cara@example.com", "password-2"); assertEquals("EMAIL_READY", c.until("EMAIL_ERROR", "EMAIL_READY").getLast().op());
                    // An unknown address gets the same EMAIL_SENT reply, so the reply does not
                    // show whether the address is registered.
                    c.send("EMAIL_REQUEST", "RESET", "nobody@example.com", ""); assertEquals("EMAIL_SENT", c.until("EMAIL_SENT", "EMAIL_ERROR").getLast().op());
                    c.send("EMAIL_REQUEST", "RESET", "cara@example.com", ""); c.until("EMAIL_SENT");
                }
                // Only the mail for cara's second request arrived.
                String late = code(mails.poll(10, TimeUnit.SECONDS)); assertTrue(mails.isEmpty(), "an unknown address gets no mail");
                long expired = System.currentTimeMillis() + 15 * 60_000L + 1_000;
                // verify takes the time as an argument, so expiry is tested without waiting: 15
                // minutes and a second later, the code throws IllegalArgumentException.
                assertThrows(IllegalArgumentException.class, () -> server.server.emailAccounts.verify("RESET", "cara@example.com", late, "", "password-3", expired));
            }
        }
    }

    @Test void belongingsSurviveQuitAndARestart() throws IOException {
        // dora is seeded with 100 gold.
        long now = System.currentTimeMillis(); Account seeded = legacy("dora"); seeded.gold = Amounts.n(100);
        // Steel Body at level 3, ending an hour from now.
        seeded.buffs.put("Steel Body", new Account.Buff(3, now + 3_600_000L, 0));
        // A Wolf familiar at level 2 with 55 xp, chosen and summoned.
        Familiars.Pet pet = new Familiars.Pet(now); pet.level = 2; pet.xp = Amounts.n(55); seeded.familiars.put("Wolf", pet); seeded.familiar = "Wolf"; seeded.familiarSummoned = true;
        // Corpse c1 lies in room 104 with 2 test_trophy, and bob may loot it.
        Account.Corpse corpse = new Account.Corpse("c1", 104, 7, 3); corpse.createdAt = now; corpse.items.put("test_trophy", 2); corpse.lootAllowed.add("bob"); seeded.corpses.add(corpse);
        // Written straight to the saves before any server starts.
        new AccountStore(home.resolve("runtime/accounts")).save(seeded);
        try (TestServer server = new TestServer(home); TestServer.Connection c = server.connect()) {
            // until("END") drains each reply before the next command is sent.
            c.send("LOGIN", "dora", "password-1"); c.until("END");
            // North of the start is the shop where the axe is bought and then equipped.
            c.send("MOVE", "N"); c.until("END"); c.send("BUY", "practice_axe"); c.until("END"); c.send("EQUIP", "practice_axe"); c.until("END");
            c.send("QUIT");
        }
        try (TestServer server = new TestServer(home); TestServer.Connection c = server.connect()) {
            c.send("LOGIN", "dora", "password-1"); List<Wire.Frame> state = c.until("END");
            // dora comes back in room 101, north of the start, where she quit.
            assertEquals("60", find(state, "SELF").at(6)); assertEquals("101", find(state, "ROOM").at(0));
            assertTrue(state.stream().anyMatch(f -> f.op().equals("EQUIPPED") && f.at(1).equals("practice_axe")), state.toString());
            // The character still holds 3 test_potion.
            assertTrue(state.stream().anyMatch(f -> f.op().equals("ITEM") && f.at(0).equals("test_potion") && f.at(2).equals("3")), state.toString());
            // Two steps south and one west lead to the corpse's room.
            c.send("MOVE", "S"); c.until("END"); c.send("MOVE", "S"); c.until("END"); c.send("MOVE", "W");
            // The CORPSE frame carries id c1, the 7 it was seeded with and the 2 trophies.
            Wire.Frame remains = find(c.until("END"), "CORPSE"); assertEquals("c1", remains.at(0)); assertEquals("7", remains.at(1)); assertEquals("2", remains.at(2));
            c.send("QUIT");
        }
        Account back = new AccountStore(home.resolve("runtime/accounts")).load("dora");
        // The buff's end time is not moved earlier by time spent offline, and the summoned
        // familiar stays chosen.
        Account.Buff buff = back.buffs.get("Steel Body"); assertEquals(3, buff.level()); assertTrue(buff.until() >= now + 3_600_000L, "offline time does not use up a buff"); assertEquals("Wolf", back.familiar); assertTrue(back.familiarSummoned);
        assertEquals(2, back.familiars.get("Wolf").level); assertEquals(Amounts.n(55), back.familiars.get("Wolf").xp);
        // Loot permission and creation time come back unchanged.
        assertEquals(List.of("bob"), List.copyOf(back.corpses.get(0).lootAllowed)); assertEquals(now, back.corpses.get(0).createdAt);
    }

    @Test void signInRefusesMistakes() throws IOException {
        legacy("olga");
        try (TestServer server = new TestServer(home); TestServer.Connection c = server.connect()) {
            c.send("LOGIN", "olga", "password-9"); assertEquals("Wrong name or password.", c.until("ERROR", "WELCOME").getLast().at(0));
            // Addresses must be valid, and passwords must be 8 to 128 characters.
            c.send("EMAIL_REQUEST", "REGISTER", "not-an-email", "password-1"); assertEquals("Enter a valid email address.", c.until("EMAIL_ERROR", "EMAIL_READY").getLast().at(0));
            c.send("EMAIL_REQUEST", "REGISTER", "ann@example.com", "short"); assertEquals("Choose a password of 8–128 characters.", c.until("EMAIL_ERROR", "EMAIL_READY").getLast().at(0));
            c.send("EMAIL_REQUEST", "REGISTER", "ann@example.com", "password-1"); c.until("EMAIL_READY");
            // OLGA clashes with olga because names are compared without case.
            c.send("EMAIL_CREATE", "OLGA", "Human", 10, 10, 10, 10, "Male", 1); assertEquals("That character name already exists.", c.until("EMAIL_ERROR", "WELCOME").getLast().at(0));
            // Only characters on the signed-in account can be selected.
            c.send("EMAIL_SELECT", "olga"); assertEquals("That character is not on this email account.", c.until("EMAIL_ERROR", "WELCOME").getLast().at(0));
            c.send("EMAIL_LOGIN", "ann@example.com", "password-2"); assertEquals("Wrong email or password.", c.until("EMAIL_ERROR", "EMAIL_READY").getLast().at(0));
        }
    }

    @Test void oneAddressGetsOnlySoManyAttemptsAMinute() throws IOException {
        // The last constructor argument sets the allowance to 2 attempts a minute.
        try (Server server = new Server(Path.of("data"), home.resolve("runtime/accounts"), 0, LocalDate.parse("2012-12-31"), false, "127.0.0.1", "test-rooms.tsv", null, 2); TestServer.Connection c = new TestServer.Connection(server.port(), "")) {
            // The account does not exist, so both allowed attempts fail as wrong.
            for (int i = 0; i < 2; i++) { c.send("EMAIL_LOGIN", "ann@example.com", "password-1"); assertEquals("Wrong email or password.", c.until("EMAIL_ERROR").getLast().at(0)); }
            c.send("EMAIL_LOGIN", "ann@example.com", "password-1"); assertEquals("Too many account requests. Try again in a minute.", c.until("EMAIL_ERROR").getLast().at(0));
            // Name sign-in is refused too, so it counts against the same per-address allowance.
            c.send("LOGIN", "ann", "password-1"); assertEquals("Too many sign-in attempts from this address. Try again in a minute.", c.until("ERROR").getLast().at(0));
        }
    }

    @Test void aSaveCutShortIsFinishedOnTheNextStart() throws IOException {
        // eve is saved with her starting gold; the 5 gold is set in memory only.
        Path saves = home.resolve("runtime/accounts"); Account eve = legacy("eve"); eve.gold = Amounts.n(5);
        // A new clan is set in memory but not saved.
        AccountStore store = new AccountStore(saves); Properties clans = store.clans(); clans.setProperty("clan.1.name", "Owls");
        Properties journal = new Properties();
        // Journal keys are file names in the saves folder, and values are each file's bytes as
        // ISO-8859-1 text, one char per byte, so the bytes round-trip exactly.
        journal.setProperty("clans.properties", new String(AccountStore.bytes(clans), StandardCharsets.ISO_8859_1));
        journal.setProperty("account-" + TransportSecurity.fingerprint("eve".getBytes(StandardCharsets.UTF_8)) + ".properties", new String(AccountStore.bytes(store.accountState(eve)), StandardCharsets.ISO_8859_1));
        // Only the journal reaches disk, as in a save stopped partway.
        AccountStore.write(saves.resolve("journal.properties"), AccountStore.bytes(journal));
        // Opening a store replays the journal into the files it names.
        AccountStore restarted = new AccountStore(saves);
        assertEquals("Owls", restarted.clans().getProperty("clan.1.name")); assertEquals(Amounts.n(5), restarted.load("eve").gold);
        // The journal is removed once it has been applied.
        assertFalse(Files.exists(saves.resolve("journal.properties")));
    }
}
