/*
 * Publishes a zero-filled 200000-byte release as version 7 in a temporary public-updates folder
 * and serves it with UpdateHost on a free loopback port. One test starts the real client with
 * launcher properties and waits until its status label reports the staged update. The other tests
 * call Releases.check directly, with the running version and a progress callback, or probe the
 * host over plain HTTP.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.client.Client;
import org.melvazo.net.TransportSecurity;
import org.melvazo.update.Releases;

/** The update round trip: UpdateHost serving public-updates/ on loopback, the client (Releases.check) staging what it offers. */
class UpdateHostTest {
    /**
     * Only the size and the SHA-256 fingerprint of these bytes matter to the tests.
     */
    static final byte[] RELEASE = new byte[200_000];
    @TempDir Path root;
    Path published, installation;
    UpdateHost host;
    String url;
    final List<Integer> progress = new ArrayList<>();

    @BeforeEach
    void publish() throws IOException {
        published = Files.createDirectories(root.resolve("public-updates"));
        installation = root.resolve("install");
        Files.write(published.resolve("client-7.zip"), RELEASE);
        // By default the announcement carries the true fingerprint; the damaged-download test
        // overwrites it.
        offer(TransportSecurity.fingerprint(RELEASE));
        // Port 0 lets the host take a free port, and the url is built from the port it got.
        host = new UpdateHost(published, "127.0.0.1", 0);
        url = "http://127.0.0.1:" + host.port() + "/";
    }

    @AfterEach
    void stop() {
        host.close();
    }

    void offer(String sha256) throws IOException {
        Files.writeString(published.resolve("latest.properties"), "version=7\nfile=client-7.zip\nsha256=" + sha256 + "\n");
    }

    /**
     * Each progress percent is recorded, so an empty list shows that check reported no download.
     */
    long check(long running) throws IOException {
        return Releases.check(installation, url, running, (percent, note) -> progress.add(percent));
    }

    @Test
    void aClientStartedWithAnOlderVersionStagesTheReleaseOnce() throws Exception {
        // The client reads this file under ds.userhome, which is set below.
        Files.writeString(root.resolve("client.properties"), "tls.required=false\n");
        // Running version 3 against an offered 7, so Client.main should fetch and stage the
        // update.
        Map<String, String> launcher = Map.of("ds.install", installation.toString(), "ds.version", "3", "ds.updates", url,
                "ds.userhome", root.toString(), "ds.host", "127.0.0.1", "ds.port", "1");
        launcher.forEach(System::setProperty);
        try {
            Client.main(new String[0]);
            // The status is polled every 100 ms for at most 20 seconds.
            long until = System.currentTimeMillis() + 20_000;
            while (!status("Update ready — please get safe and restart the game")) {
                assertTrue(System.currentTimeMillis() < until, "the client's status line shows the staged update");
                Thread.sleep(100);
            }
        } finally {
            // The properties are cleared and the windows disposed even when the wait fails, so
            // later tests start without them.
            launcher.keySet().forEach(System::clearProperty);
            SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
        }
        assertArrayEquals(RELEASE, Files.readAllBytes(installation.resolve("staging/client-7.zip")));
        assertTrue(Files.readString(installation.resolve("staging/latest.properties")).contains("version=7"));
        // With the release already staged, check still answers 7 but reports no progress.
        assertEquals(7, check(3));
        assertEquals(List.of(), progress);
    }

    /** Whether a label of a shown window reads this text. */
    static boolean status(String text) throws Exception {
        // A one-element array, because the lambda cannot assign a local; the search runs on the
        // Swing event thread through invokeAndWait.
        boolean[] shown = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            List<Component> all = new ArrayList<>(List.of(Window.getWindows()));
            // The list grows as each container's children are appended, so this index loop reaches
            // every nested component; a for-each loop would fail on the change.
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) instanceof JLabel label && text.equals(label.getText()) && label.isShowing()) shown[0] = true;
                if (all.get(i) instanceof Container container) all.addAll(List.of(container.getComponents()));
            }
        });
        return shown[0];
    }

    @Test
    void nothingNewerDoesNothing() throws IOException {
        // When the running version is not older than the offer, check returns the running version
        // (9 for 9) and creates no installation folder.
        assertEquals(7, check(7));
        assertEquals(9, check(9));
        assertFalse(Files.exists(installation));
    }

    @Test
    void aDamagedDownloadIsRefusedAndNothingIsStaged() throws IOException {
        // Sixty-four zeros make a well-formed but wrong hex SHA-256, so the download is refused
        // and the staging folder is left empty.
        offer("0".repeat(64));
        assertThrows(IOException.class, () -> check(3));
        try (var left = Files.list(installation.resolve("staging"))) {
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void theHostServesOnlyFilesInsideItsFolderToGet() throws IOException {
        Files.writeString(root.resolve("secret.txt"), "not public");
        // %2e%2e is an encoded "..", and the 404 shows the file outside the folder is not served;
        // the bare folder is also 404, and POST is 405.
        assertEquals(404, status("GET", "%2e%2e/secret.txt"));
        assertEquals(404, status("GET", ""));
        assertEquals(405, status("POST", "latest.properties"));
        assertEquals(200, status("GET", "latest.properties"));
    }

    /**
     * getResponseCode returns 4xx codes instead of throwing, so refusals can be compared as
     * numbers.
     */
    int status(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url + path).toURL().openConnection();
        connection.setRequestMethod(method);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
