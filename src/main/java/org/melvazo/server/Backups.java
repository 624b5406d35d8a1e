/*
 * Builds, checks and restores zip snapshots of server state. `create` saves online accounts, then
 * gathers account files, data tables, a rewritten `server.properties`, TLS files when enabled, the
 * start script and the running jar into one sorted map. It then adds a manifest of fingerprints,
 * writes everything to a temporary file, verifies it and renames it into place. `read` is the
 * shared checker: it enforces names, counts and size limits while unzipping, then matches every
 * entry against the manifest. Both `verify` and `restore` go through it, and `main` exposes them
 * on the command line.
 */
package org.melvazo.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.melvazo.net.TransportSecurity;

public final class Backups {
    /**
     * The limits are 512 MiB in total and 64 MiB per entry, enforced both when building and when
     * reading.
     */
    static final long MAX_TOTAL = 512L * 1024 * 1024;
    static final long MAX_ENTRY = 64L * 1024 * 1024;

    private Backups() {
    }

    private static byte[] properties(Properties source) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        source.store(buffer, "TitanSwords & Sorcery server snapshot");
        return buffer.toByteArray();
    }

    /**
     * Rejects symbolic links and oversized files before reading the whole file into memory.
     */
    private static void add(Map<String, byte[]> entries, String name, Path path) throws IOException {
        if (Files.isSymbolicLink(path)) throw new IOException("Snapshot source must not be a symbolic link");
        if (Files.size(path) > MAX_ENTRY) throw new IOException("Snapshot source exceeds size limit");
        entries.put(name, Files.readAllBytes(path));
    }

    /** Capture runtime state, portable server settings, TLS credentials, startup files, and the running jar. */
    static Path create(Path root, Game game, Path destination) throws IOException {
        // Online players' accounts are saved first, so the account snapshot reflects their current
        // state.
        game.store.saveAccounts(game.players.values().stream().map(online -> online.account).toArray(Account[]::new));
        // A `TreeMap` keeps entries sorted by name, so archive order and manifest order are
        // deterministic.
        Map<String, byte[]> entries = new TreeMap<>();
        for (var file : game.store.snapshotFiles().entrySet()) {
            entries.put("runtime/accounts/" + file.getKey(), file.getValue());
        }
        try (var stream = Files.list(root.resolve("data"))) {
            for (Path path : stream.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                if (name.endsWith(".tsv") || name.endsWith(".json")) {
                    add(entries, "data/" + name, path);
                }
            }
        }

        Properties properties = new Properties();
        if (Files.exists(root.resolve("server.properties"))) {
            try (Reader reader = Files.newBufferedReader(root.resolve("server.properties"))) {
                properties.load(reader);
            }
        }
        // Configured paths are rewritten to the locations used inside the archive, so a restored
        // tree's configuration points at its own copies. The TLS key store and password file are
        // read from their configured paths relative to root.
        properties.setProperty("saves", "runtime/accounts");
        if (Boolean.parseBoolean(properties.getProperty("tls.enabled", "false"))) {
            add(entries, "runtime/tls/server.p12", root.resolve(
                    properties.getProperty("tls.keyStore", "runtime/tls/server.p12")));
            add(entries, "runtime/tls/server-password.txt", root.resolve(
                    properties.getProperty("tls.passwordFile", "runtime/tls/server-password.txt")));
            properties.setProperty("tls.keyStore", "runtime/tls/server.p12");
            properties.setProperty("tls.passwordFile", "runtime/tls/server-password.txt");
        }
        entries.put("server.properties", properties(properties));
        if (Files.exists(root.resolve("run-server.ps1"))) add(entries, "run-server.ps1", root.resolve("run-server.ps1"));
        try {
            // The running code's location is copied only when it is a regular `.jar` file, such as
            // when the server runs from a packaged jar rather than a class directory.
            Path code = Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(code) && code.toString().endsWith(".jar")) {
                add(entries, "melvazo-backup-server.jar", code);
                entries.put("server-jar.txt", "melvazo-backup-server.jar\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (URISyntaxException error) {
            throw new IOException("Cannot resolve running server jar", error);
        }

        Properties manifest = new Properties();
        manifest.setProperty("schema", "1");
        manifest.setProperty("created", Instant.now().toString());
        // `read` later requires `data/<world>` to be present, so this name must match a copied
        // data file.
        manifest.setProperty("world", properties.getProperty("world", "test-rooms.tsv"));
        long total = 0;
        // Every name is checked and fingerprinted under `sha256.<name>`. The count limit of 10,000
        // excludes the manifest, which is added afterwards.
        for (var entry : entries.entrySet()) {
            validateName(entry.getKey());
            total += entry.getValue().length;
            manifest.setProperty("sha256." + entry.getKey(), TransportSecurity.fingerprint(entry.getValue()));
        }
        if (total > MAX_TOTAL || entries.size() > 10_000) throw new IOException("Snapshot exceeds size limit");
        // The manifest is added after fingerprinting, so it is the only entry without a
        // fingerprint; `read` removes it before counting.
        entries.put("snapshot.properties", properties(manifest));
        Files.createDirectories(destination);
        // The name combines a UTC timestamp with eight characters of a random UUID, so two backups
        // in the same second do not collide.
        Path archive = destination.resolve("backup-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC).format(Instant.now()) + "-" + UUID.randomUUID()
                .toString().substring(0, 8) + ".zip");
        // The zip is closed before `verify` reads it back. `force` flushes it to disk, and the
        // atomic rename means the final name only ever refers to a complete, verified archive. If
        // any step fails, `finally` removes the leftover `.part` file.
        Path completed = Files.createTempFile(destination, "backup-", ".part");
        try {
            try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(completed))) {
            for (var entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
                output.closeEntry();
            }
            }
            verify(completed);
            try (FileChannel channel = FileChannel.open(completed, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            Files.move(completed, archive, StandardCopyOption.ATOMIC_MOVE);
            return archive;
        } finally {
            Files.deleteIfExists(completed);
        }
    }

    /**
     * Rejects empty, absolute, backslash and colon names, plus any segment that is empty, "." or
     * "..". Splitting with -1 keeps trailing empty segments, so "data/" and "a//b" fail. For
     * example, "data/rooms.tsv" passes, while "data/../x" throws.
     */
    private static void validateName(String name) throws IOException {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")
                || Arrays.asList(name.split("/", -1)).stream().anyMatch(part -> part.isEmpty()
                || part.equals(".") || part.equals(".."))) {
            throw new IOException("Unsafe archive entry");
        }
    }

    /**
     * Directories, duplicate names and more than 10,001 entries (content plus manifest) are
     * rejected. A `LinkedHashMap` keeps archive order.
     */
    private static Map<String, byte[]> read(Path archive) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                String name = entry.getName();
                validateName(name);
                if (entry.isDirectory() || entries.containsKey(name) || entries.size() >= 10_001) {
                    throw new IOException("Invalid archive structure");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                long entryTotal = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Sizes are counted before each chunk is buffered, so an oversized entry stops
                    // the read within one 8 KiB chunk of the limit.
                    if ((entryTotal += read) > MAX_ENTRY || (total += read) > MAX_TOTAL) {
                        throw new IOException("Archive exceeds size limit");
                    }
                    bytes.write(buffer, 0, read);
                }
                entries.put(name, bytes.toByteArray());
                input.closeEntry();
            }
        }
        // With the manifest removed, the number of `sha256.` keys must equal the number of
        // entries, and each entry's fingerprint must match its key. Together these rule out extra
        // or missing entries.
        byte[] manifestBytes = entries.remove("snapshot.properties");
        if (manifestBytes == null) throw new IOException("Missing snapshot manifest");
        Properties manifest = new Properties();
        manifest.load(new ByteArrayInputStream(manifestBytes));
        if (!"1".equals(manifest.getProperty("schema"))) throw new IOException("Unsupported snapshot schema");
        if (manifest.stringPropertyNames().stream().filter(name -> name.startsWith("sha256.")).count()
                != entries.size()) throw new IOException("Snapshot entry count mismatch");
        for (var entry : entries.entrySet()) {
            if (!TransportSecurity.fingerprint(entry.getValue()).equals(
                    manifest.getProperty("sha256." + entry.getKey()))) {
                throw new IOException("Snapshot checksum mismatch");
            }
        }
        // Besides the checksums, an archive must contain the server configuration, the manifest's
        // world file and `data/test-items.tsv`. Because `create` runs `verify`, a backup also
        // fails when these are absent from `data`.
        if (!entries.containsKey("server.properties")) throw new IOException("Missing server configuration");
        String world = "data/" + manifest.getProperty("world", "test-rooms.tsv");
        validateName(world);
        if (!entries.containsKey(world) || !entries.containsKey("data/test-items.tsv")) {
            throw new IOException("Missing runtime world or items");
        }
        return entries;
    }

    public static void verify(Path archive) throws IOException {
        read(archive);
    }

    /**
     * The target must not exist yet; the `NOFOLLOW_LINKS` check counts even a dangling symbolic
     * link as existing. `createDirectory` requires the parent to exist. Each output path must stay
     * under the target after normalizing, and `CREATE_NEW` refuses to overwrite.
     */
    public static void restore(Path archive, Path target) throws IOException {
        Map<String, byte[]> entries = read(archive);
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (Files.exists(normalizedTarget, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Restore destination must not already exist");
        }
        Files.createDirectory(normalizedTarget);
        for (var entry : entries.entrySet()) {
            Path output = normalizedTarget.resolve(entry.getKey()).normalize();
            if (!output.startsWith(normalizedTarget)) throw new IOException("Unsafe restore path");
            Files.createDirectories(output.getParent());
            Files.write(output, entry.getValue(), StandardOpenOption.CREATE_NEW);
        }
    }

    /**
     * Expects either "verify ARCHIVE" or "restore ARCHIVE DIRECTORY"; anything else throws with
     * the usage text.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("verify")) {
            verify(Path.of(args[1]));
            System.out.println("PASS: all backup entries and checksums verified.");
        } else if (args.length == 3 && args[0].equals("restore")) {
            restore(Path.of(args[1]), Path.of(args[2]));
            System.out.println("Restored into new isolated directory. Existing server files were not changed.");
        } else throw new IllegalArgumentException(
                "Usage: Backups verify archive.zip | Backups restore archive.zip NEW_DIRECTORY");
    }
}
