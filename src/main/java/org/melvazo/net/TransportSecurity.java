/*
 * Sets up TLS 1.3 for both ends of the game connection. The server context is built from a PKCS12
 * key store. The client trusts exactly one certificate, identified by its SHA-256 fingerprint,
 * instead of any certificate authority. connect always opens a TCP connection first and, when a
 * pin is given, layers TLS over that same socket. fingerprint produces the lowercase hex digest
 * that both the pin check and other callers compare against.
 */
package org.melvazo.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** TLS 1.3 for the game connection, with the client pinning the server certificate's SHA-256. */
public final class TransportSecurity {
    /**
     * One password opens both the store and the private key inside it.
     */
    public static SSLContext server(Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        // Only key managers are supplied; the null trust managers and random source let the
        // provider use its defaults.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A plain socket when the pin is blank, else TLS 1.3 to a server whose certificate has that SHA-256. */
    public static Socket connect(String host, int port, String certificateSha256) throws IOException {
        // Normalizes pins written with spaces, colons or capitals: "AB:CD …" becomes "abcd…". A
        // null pin counts as blank and yields a plain socket.
        String pin = certificateSha256 == null ? "" : certificateSha256.replaceAll("[\\s:]", "").toLowerCase();
        Socket plain = new Socket();
        try {
            // The TCP connect waits at most 15 seconds, whether or not TLS follows.
            plain.connect(new InetSocketAddress(host, port), 15_000);
            if (pin.isEmpty()) {
                return plain;
            }
            // After normalization, a pin must be exactly 64 lowercase hex digits, the length of a
            // hex SHA-256.
            if (!pin.matches("[0-9a-f]{64}")) {
                throw new IOException("Malformed certificate fingerprint");
            }
            SSLContext context = SSLContext.getInstance("TLSv1.3");
            context.init(null, new TrustManager[] {new Pinned(pin)}, null);
            // autoClose is true, so closing the TLS socket also closes the underlying plain
            // socket.
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
            socket.setEnabledProtocols(new String[] {"TLSv1.3"});
            // The handshake is limited by a 10-second read timeout, then the timeout is reset to
            // none for normal game traffic.
            socket.setSoTimeout(10_000);
            socket.startHandshake();
            socket.setSoTimeout(0);
            return socket;
        } catch (GeneralSecurityException failure) {
            plain.close();
            throw new IOException(failure.getMessage(), failure);
        } catch (IOException | RuntimeException failure) {
            plain.close();
            throw failure;
        }
    }

    public static String fingerprint(byte[] data) {
        try {
            // HexFormat.of() gives lowercase hex, which matches the normalized pin.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private record Pinned(String pin) implements X509TrustManager {
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the leaf certificate, chain[0], is compared, and no issuer chain is consulted;
            // MessageDigest.isEqual takes time that does not depend on where the bytes differ.
            if (chain == null || chain.length == 0 || !MessageDigest.isEqual(pin.getBytes(),
                    fingerprint(chain[0].getEncoded()).getBytes())) {
                throw new CertificateException("Server certificate does not match the pinned fingerprint");
            }
        }

        /**
         * Client-certificate checks always fail, so this manager is meant only for the client
         * side.
         */
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("No client certificates");
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private TransportSecurity() {}
}
