/*
 * check reads the host's offer and returns early when its version is not newer than the running
 * one, or when the identical offer is already staged. Otherwise it streams the named file into a
 * temporary file, reports progress and computes the SHA-256 as it goes. Only a download whose
 * digest matches the offer is moved into place. The staged offer is removed before the download
 * and written back after the move, so it appears only beside a verified file.
 */
package org.melvazo.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * Client releases. The update host offers {@code latest.properties} (version, file, sha256) beside the release file;
 * a newer release is downloaded into {@code <installation>/staging/}, checked, and the offer is copied there last,
 * so the launcher applies {@code staging/<file>} once {@code staging/latest.properties} names a version it lacks.
 */
public final class Releases {
    static final String OFFER = "latest.properties";

    /** Returns the staged version when the host offers one newer than {@code running}, else {@code running}. */
    public static long check(Path installation, String updateUrl, long running, BiConsumer<Integer, String> progress) throws IOException {
        // Names resolve against updateUrl by URI rules, so a base without a trailing slash loses
        // its last path segment.
        URI host = URI.create(updateUrl);
        Properties offer = new Properties(), staged = new Properties();
        try (InputStream in = open(host.resolve(OFFER)).getInputStream()) {
            offer.load(in);
        }
        // A missing version reads as 0; a value that is not a number throws NumberFormatException.
        long version = Long.parseLong(offer.getProperty("version", "0").strip());
        if (version <= running) {
            return running;
        }
        Path staging = installation.resolve("staging"), ready = staging.resolve(OFFER);
        if (Files.isRegularFile(ready)) {
            try (InputStream in = Files.newInputStream(ready)) {
                staged.load(in);
            }
            // Properties equality compares every key and value, so any change of version, file or
            // digest restages.
            if (staged.equals(offer)) {
                return version;
            }
        }
        // Only the last element of the offered name is used, so the file lands directly in
        // staging.
        String file = Path.of(offer.getProperty("file", "")).getFileName().toString();
        Files.createDirectories(staging);
        // Removed first, so that if anything below fails, no offer is left naming an unverified
        // file.
        Files.deleteIfExists(ready);
        Path part = Files.createTempFile(staging, "download", ".part");
        try {
            URLConnection download = open(host.resolve(file));
            // The content length is -1 when the host sends none, and progress then stays at 0.
            long size = download.getContentLengthLong(), done = 0;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(download.getInputStream(), sha256); OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int read, shown = -1; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Percent of bytes received: 32,768 of 131,072 gives 25. The callback fires on
                    // the first read and then only when the value changes.
                    int percent = size > 0 ? (int) (done * 100 / size) : 0;
                    if (percent != shown) {
                        progress.accept(shown = percent, "Downloading version " + version);
                    }
                }
            }
            // The hex digest is compared case-insensitively; an offer without sha256 never
            // matches.
            if (!HexFormat.of().formatHex(sha256.digest()).equalsIgnoreCase(offer.getProperty("sha256", "").strip())) {
                throw new IOException("Download of version " + version + " is damaged");
            }
            Files.move(part, staging.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchAlgorithmException missing) {
            // SHA-256 must be present on every Java platform.
            throw new IllegalStateException(missing);
        } finally {
            // Removes the temporary file after a failure; after a successful move it is already
            // gone.
            Files.deleteIfExists(part);
        }
        // Written last, after the verified file is in place.
        try (OutputStream out = Files.newOutputStream(ready)) {
            offer.store(out, "Staged client release");
        }
        return version;
    }

    private static URLConnection open(URI address) throws IOException {
        URLConnection connection = address.toURL().openConnection();
        // Fifteen seconds to connect and 30 seconds per read; a stalled host surfaces as an
        // IOException from check.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    private Releases() {}
}
