/*
 * Checks how TransportSecurity connects a client: a key pair is generated once with the running
 * JDK's keytool into a temporary PKCS12 store, and the fingerprint of its certificate becomes the
 * pin. Each test starts an echo server, TLS 1.3 or plain, that answers one framed message on a
 * virtual thread. A matching pin, given in upper case, yields an SSLSocket that gets its echo
 * back; a pin differing in its first character makes connect throw IOException; a blank pin yields
 * a plain socket.
 */
package org.melvazo.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportSecurityTest {
    static final char[] PASSWORD = "secret-pass".toCharArray();
    @TempDir static Path folder;
    static Path keyStore;
    /**
     * Set once before any test runs and read by all of them.
     */
    static String pin;

    @BeforeAll
    static void makeKeyStore() throws Exception {
        keyStore = folder.resolve("server.p12");
        // keytool is taken from java.home, so the tool of the running JDK is used rather than
        // whatever is on the PATH; its output goes to the test console.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", new String(PASSWORD))
                .inheritIO().start();
        // A non-zero exit stops the class before any test, since there would be no store to load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        // The pin comes from the certificate's DER encoding, the form a TLS peer presents during
        // the handshake.
        pin = TransportSecurity.fingerprint(store.getCertificate("server").getEncoded());
    }

    /** A server that answers one frame with an echo, in TLS or plain. */
    private static ServerSocket serve(boolean tls) throws Exception {
        ServerSocket server = tls ? TransportSecurity.server(keyStore, PASSWORD).getServerSocketFactory().createServerSocket(0)
                : new ServerSocket(0);
        if (server instanceof SSLServerSocket secure) secure.setEnabledProtocols(new String[] {"TLSv1.3"});
        // The thread accepts one connection and then closes both sockets, so every connect needs
        // its own server.
        Thread.ofVirtual().start(() -> {
            try (server; Socket socket = server.accept()) {
                Wire.Frame frame = Wire.read(new DataInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The reply's first field is the op just received, which talk returns.
                Wire.write(out, Wire.of("ECHO", frame.op()));
                out.flush();
            } catch (IOException ignored) {
                // a refused client ends the session
            }
        });
        return server;
    }

    private static String talk(Socket socket) throws IOException {
        // try (socket) closes the client socket however the exchange ends.
        try (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Wire.write(out, Wire.of("HELLO"));
            out.flush();
            return Wire.read(new DataInputStream(socket.getInputStream())).at(0);
        }
    }

    @Test
    void theRightPinTalksAndAWrongOneIsRefused() throws Exception {
        ServerSocket server = serve(true);
        // Passing the pin in upper case checks that the comparison ignores letter case.
        Socket socket = TransportSecurity.connect("127.0.0.1", server.getLocalPort(), pin.toUpperCase());
        assertInstanceOf(SSLSocket.class, socket);
        assertEquals("HELLO", talk(socket));
        ServerSocket other = serve(true);
        // Only the first character changes, 0 becoming 1 and any other becoming 0, so the wrong
        // pin keeps the right length.
        String wrong = (pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1);
        assertThrows(IOException.class, () -> TransportSecurity.connect("127.0.0.1", other.getLocalPort(), wrong));
    }

    @Test
    void aBlankPinIsPlainTcp() throws Exception {
        ServerSocket server = serve(false);
        // An empty pin means no TLS, so this plain server answers without a handshake.
        Socket socket = TransportSecurity.connect("127.0.0.1", server.getLocalPort(), "");
        assertFalse(socket instanceof SSLSocket);
        assertEquals("HELLO", talk(socket));
    }
}
