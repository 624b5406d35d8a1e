/*
 * Starts the real server and talks to it over sockets. The start helper runs Server.main in a
 * child JVM on a temporary home holding server.properties and a copy of data/, then waits for the
 * listening line in server.log. The tests connect through TestServer.Connection. They check that
 * port, bind address, saves folder, cutoff date and sign-in limit take effect, that TLS with a
 * pinned certificate works and refuses a wrong pin, and that staff can schedule, cancel and finish
 * a restart. Child processes are destroyed and awaited in finally blocks.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/** The server as the README starts it, configured by server.properties, and staff restarts, over real connections. */
class ServerStartTest {
    @TempDir Path home;

    /** Starts Server.main, as the README does, in its own process on a folder holding these settings and a copy of data/; returns once it listens. */
    private Process start(String settings) throws IOException, InterruptedException {
        // payments.port=0 is appended right after the settings, so each settings string must end
        // with a newline.
        Files.writeString(home.resolve("server.properties"), settings + "payments.port=0\n");
        Path data = Files.createDirectories(home.resolve("data"));
        // Copies each entry of the working directory's data folder into the home's data folder.
        try (var files = Files.list(Path.of("data"))) { for (Path file : files.toList()) Files.copy(file, data.resolve(file.getFileName())); }
        // -Dds.home points the server at this home, and classes come from target/classes, so the
        // project must be compiled first. Output and errors both go to server.log.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dds.home=" + home, "-cp",
                Path.of("target/classes").toAbsolutePath().toString(), "org.melvazo.server.Server").redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
        // Polls every 100 ms, up to 300 times (about 30 seconds), while the process stays alive.
        for (int i = 0; i < 300 && server.isAlive(); i++) { if (Files.readString(home.resolve("server.log")).contains(" listening on ")) return server; Thread.sleep(100); }
        // Reached on timeout or early exit; the log text is put in the message.
        throw new AssertionError("The server did not start: " + Files.readString(home.resolve("server.log")));
    }

    /**
     * Lets the system pick a port, then releases it for the server to bind; the port is only known
     * to be free at that moment.
     */
    private static int freePort() throws IOException { try (ServerSocket free = new ServerSocket(0)) { return free.getLocalPort(); } }

    /** Reads frames until one of this op whose first field is this text (rooms and events also come with the timed rounds' states). */
    private static void await(TestServer.Connection connection, String op, String text) throws IOException {
        // Each until(op) returns frames up to one of that op. The loop repeats until that frame's
        // first field matches, which skips the frames that timed rounds also send.
        while (!connection.until(op).getLast().at(0).equals(text)) { }
    }

    @Test
    void serverPropertiesSetPortSavesCutoffAndSignInAttemptsAndAConnectedCharacterIsNotSignedInTwice() throws Exception {
        int port = freePort();
        // Settings under test: loopback bind, a saves folder, cutoff 2010-06-30 and at most 4 auth
        // attempts per minute.
        Process server = start("port=" + port + "\nbind=127.0.0.1\nsaves=saves\ncutoff=2010-06-30\nauth.attemptsPerMinute=4\nworld=test-rooms.tsv\n");
        // Three plain connections with no pin, all from the same loopback address.
        try (var ann = new TestServer.Connection(port, ""); var again = new TestServer.Connection(port, ""); var third = new TestServer.Connection(port, "")) {
            List<Wire.Frame> entered = ann.register("ann@example.org", "ann");
            // WELCOME field 2 carries the cutoff date from server.properties.
            assertEquals("2010-06-30", entered.stream().filter(f -> f.op().equals("WELCOME")).findFirst().orElseThrow().at(2));
            // Signs in to the same account on a second connection, using the password that
            // register sets.
            again.send("EMAIL_LOGIN", "ann@example.org", "password-1");
            again.until("EMAIL_READY");
            again.send("EMAIL_SELECT", "ann");
            // Selecting ann while the first connection is playing is refused.
            assertEquals("That character is already connected.", again.until("ERROR").getLast().at(0));
            third.send("EMAIL_LOGIN", "ann@example.org", "password-1");
            // The third connection's sign-in exceeds the 4 account requests per minute allowed to
            // this address.
            assertEquals("Too many account requests. Try again in a minute.", third.until("EMAIL_ERROR").getLast().at(0));
            ann.send("MOVE", "S");
            // Waits for the move to be confirmed before stopping, so the saved room is 103.
            await(ann, "ROOM", "103");
        } finally {
            server.destroy();
            server.waitFor();
        }
        // After the process ends, the save under home/saves, where saves= points, holds room 103.
        assertEquals(103, new AccountStore(home.resolve("saves")).load("ann").room, "the character is saved where saves= points");
    }

    @Test
    void aClientPinnedToTheCertificatePlaysOverTlsAndAWrongPinIsRefused() throws Exception {
        Path keyStore = Files.createDirectories(home.resolve("tls")).resolve("server.p12");
        Files.writeString(home.resolve("tls/password.txt"), "secret-pass\n");
        // keytool makes an EC key pair for localhost, valid 2 days, in a PKCS12 store whose
        // password matches password.txt.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret-pass").inheritIO().start();
        // Exit code 0 means the store was written.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { store.load(in, "secret-pass".toCharArray()); }
        // The pin is TransportSecurity's fingerprint of the DER-encoded certificate.
        String pin = TransportSecurity.fingerprint(store.getCertificate("server").getEncoded());
        int port = freePort();
        // The TLS paths are relative to the home.
        Process server = start("port=" + port + "\nbind=127.0.0.1\ntls.enabled=true\ntls.keyStore=tls/server.p12\ntls.passwordFile=tls/password.txt\n");
        try (var ann = new TestServer.Connection(port, pin)) {
            ann.register("ann@example.org", "ann");
            ann.send("MOVE", "S");
            await(ann, "ROOM", "103");
            // Switching only the first character between 0 and 1 always gives a pin that differs
            // from the real one.
            String wrong = (pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1);
            // Connecting with the wrong pin fails with IOException.
            assertThrows(IOException.class, () -> new TestServer.Connection(port, wrong));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void staffScheduleCancelAndStopTheServerWhichClosesWhenTheCountdownEnds() throws Exception {
        Path saves = Files.createDirectories(home.resolve("accounts"));
        // chief=true in admins.properties gives chief a staff role.
        Files.writeString(saves.resolve("admins.properties"), "chief=true\n");
        // Runs the server in-process on port 0, and try-with-resources closes the server and both
        // connections.
        try (Server server = new Server(Path.of("data"), saves, 0, LocalDate.parse("2012-12-31"), true);
             var chief = new TestServer.Connection(server.port(), ""); var ann = new TestServer.Connection(server.port(), "")) {
            chief.register("chief@example.org", "chief");
            ann.register("ann@example.org", "ann");
            ann.send("SAY", "\\restart_server");
            // ann has no staff role and is refused.
            assertEquals("Your staff role cannot use this action.", ann.until("ERROR").getLast().at(0));
            chief.send("SAY", "\\restart_server");
            // Both the restart and the stop command announce a five-minute countdown to everyone.
            await(ann, "EVENT", "Server restart in 5 minutes. Please finish your activities; characters will be saved.");
            chief.send("SAY", "\\restart_cancel");
            await(ann, "EVENT", "Scheduled server restart cancelled.");
            chief.send("SAY", "\\stop_the_server");
            await(ann, "EVENT", "Server restart in 5 minutes. Please finish your activities; characters will be saved.");
            // The private game field is read by reflection, so the countdown's end time can be set
            // to now instead of waiting five minutes.
            Field game = Server.class.getDeclaredField("game");
            game.setAccessible(true);
            ((Game) game.get(server)).staffControl.restartAt = System.currentTimeMillis();
            await(ann, "EVENT", "Server restarting now. Your characters are being saved.");
            // Reads until the server closes the socket, which throws.
            assertThrows(IOException.class, () -> { for (;;) ann.until("END"); }, "the server closes the connection");
            // Once the server has closed, a new connection is refused.
            assertThrows(IOException.class, () -> new TestServer.Connection(server.port(), ""));
        }
    }
}
