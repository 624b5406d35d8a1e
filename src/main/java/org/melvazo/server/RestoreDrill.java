package org.melvazo.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/**
 * Restores a backup archive into a new directory, validates the restored
 * accounts and checks registration and re-login of a throwaway account against
 * a server started from the restored files on a local port.
 */
public final class RestoreDrill {
    /**
     * One client connection. With create set it registers and creates a character; otherwise it
     * logs in and selects that character. The 15 s read timeout keeps the drill from hanging.
     */
    private static void session(int port, String fingerprint, String name,
            String password, boolean create) throws IOException {
        try (Socket raw = TransportSecurity.connect("127.0.0.1", port, fingerprint)) {
            raw.setSoTimeout(15_000);
            DataInputStream in = new DataInputStream(raw.getInputStream());
            DataOutputStream out = new DataOutputStream(raw.getOutputStream());
            if (!Wire.read(in).op().equals("HELLO")) {
                throw new IOException("Restored server greeting failed");
            }
            Wire.write(out, create ? Wire.of("EMAIL_REQUEST", "REGISTER", name + "@example.invalid", password)
                    : Wire.of("EMAIL_LOGIN", name + "@example.invalid", password));
            out.flush();
            boolean welcomed = false;
            // Reads frames until END. Any *ERROR frame fails the check. EMAIL_READY triggers the
            // create or select request, and WELCOME must arrive before END.
            for (;;) {
                Wire.Frame frame = Wire.read(in);
                if (frame.op().endsWith("ERROR")) {
                    throw new IOException("Restored server authentication failed");
                }
                if (frame.op().equals("EMAIL_READY")) {
                    Wire.write(out, create ? Wire.of("EMAIL_CREATE", name, "Human", 10, 10, 10, 10, "Male", 1)
                            : Wire.of("EMAIL_SELECT", name));
                    out.flush();
                }
                welcomed |= frame.op().equals("WELCOME");
                if (frame.op().equals("END")) {
                    break;
                }
            }
            if (!welcomed) {
                throw new IOException("Restored server did not authenticate");
            }
            // After QUIT the frames are drained until the server closes, so the session has ended
            // before the next one starts or the files are deleted.
            Wire.write(out, Wire.of("QUIT"));
            out.flush();
            try {
                for (;;) {
                    Wire.read(in);
                }
            } catch (EOFException done) {
                // The server has closed the session.
            }
        }
    }

    /**
     * Expects exactly the archive path and a new target directory.
     */
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 2) {
            throw new IllegalArgumentException(
                    "Usage: RestoreDrill archive.zip NEW_DIRECTORY");
        }
        Path root = Path.of(arguments[1]);
        Backups.restore(Path.of(arguments[0]), root);

        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(root.resolve("server.properties"))) {
            config.load(reader);
        }
        Path accounts = root.resolve("runtime/accounts");
        String map = config.getProperty("world", "test-rooms.tsv");
        LocalDate cutoff = LocalDate.parse(config.getProperty("cutoff", "2009-12-31"));

        // Validate the restored accounts before starting a server.
        Game restored = new Game(root.resolve("data"), accounts, new Rules(cutoff), 1,
                map);
        int validated = 0;
        // Only schema "1" entries are checked. Each must load, with a 16-byte salt and a 32-byte
        // hash after Base64 decoding.
        for (byte[] bytes : restored.store.snapshotFiles().values()) {
            Properties entry = new Properties();
            entry.load(new ByteArrayInputStream(bytes));
            if (!"1".equals(entry.getProperty("schema"))) {
                continue;
            }
            Account account = restored.store.load(entry.getProperty("name"));
            if (account == null || Base64.getDecoder()
                    .decode(account.salt).length != 16
                    || Base64.getDecoder().decode(account.passwordHash).length != 32) {
                throw new IOException("Invalid restored account");
            }
            validated++;
        }

        SSLContext tls = null;
        String pin = "";
        // With TLS on, the server certificate fingerprint must be configured for pinning.
        // Otherwise the pin stays empty and plain TCP is used.
        if (Boolean.parseBoolean(config.getProperty("tls.enabled", "false"))) {
            tls = TransportSecurity.server(root.resolve("runtime/tls/server.p12"),
                    Files.readString(root.resolve("runtime/tls/server-password.txt"))
                            .strip().toCharArray());
            pin = config.getProperty("tls.certificateSha256", "");
            if (pin.isBlank()) {
                throw new IOException("Missing restored certificate fingerprint");
            }
        }
        // A random throwaway account is registered, logged in and deleted again.
        String probe = "restore-check-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        // Port 0 takes a free port on loopback only.
        try (Server listener = new Server(root.resolve("data"), accounts, 0, cutoff,
                false, "127.0.0.1", map, tls)) {
            session(listener.port(), pin, probe, secret, true);
            // The second session logs in with the same credentials, proving the account persisted.
            session(listener.port(), pin, probe, secret, false);
        } finally {
            // Runs even on failure. The file names come from fingerprints of the name and the
            // e-mail address.
            Files.deleteIfExists(accounts.resolve("account-"
                    + TransportSecurity.fingerprint(probe.getBytes(StandardCharsets.UTF_8))
                    + ".properties"));
            Files.deleteIfExists(accounts.resolve("email/email-" + TransportSecurity.fingerprint(
                    (probe + "@example.invalid").getBytes(StandardCharsets.UTF_8)) + ".properties"));
        }
        System.out.println("PASS: restored " + validated + " original accounts, "
                + restored.world.rooms.size() + " rooms and " + restored.mobs.size()
                + " mobs; " + (tls == null ? "TCP" : "pinned TLS")
                + " registration and re-login passed on an isolated port. "
                + "Live files unchanged.");
    }
}
