/*
 * Keeps email sign-in accounts as one Properties file per address, plus an in-memory map from
 * character name to owning address, filled from those files at start and updated on each write.
 * login, enroll and verify return a Login holding the address and the password hash at that
 * moment; valid and authorize compare that hash with the file, so a password change invalidates
 * older Logins. Every write goes through change, which is synchronized and rereads the file to
 * confirm the account is still absent or still has the expected hash. A reset stores only a digest
 * of a random code with a deadline; the code itself goes out through the Mailer.
 */
package org.melvazo.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.melvazo.net.TransportSecurity;

/**
 * Email sign-in: one file per address under {@code <saves>/email} with the account password hash, the characters it
 * owns and a pending password-reset code. Registration and linking take effect at once; a reset code is mailed and
 * expires in 15 minutes.
 */
final class EmailAccounts {
    /**
     * Delivers a code to an address; request hands it the plain reset code, which is not stored.
     */
    interface Mailer { void send(String recipient, String purpose, String code) throws IOException; }
    /** A signed-in email account; it stops being valid when the password changes. */
    record Login(String email, String passwordHash) {}
    /**
     * owners maps a character name to its email address; change adds entries, and owner and attach
     * read them.
     */
    private final Path dir; private final Mailer mail; private final Map<String, String> owners = new ConcurrentHashMap<>();

    EmailAccounts(Path dir, Mailer mail) throws IOException {
        this.dir = dir; this.mail = mail; Files.createDirectories(dir);
        // Only files named email-<64 hex digits>.properties are loaded; each listed character maps
        // to that file's email property.
        try (Stream<Path> files = Files.list(dir)) { for (Path f : files.filter(f -> f.getFileName().toString().matches("email-[0-9a-f]{64}\\.properties")).toList()) { Properties p = AccountStore.read(f); for (String c : characters(p)) owners.put(c, p.getProperty("email")); } }
    }
    /**
     * The file name comes from TransportSecurity.fingerprint of the address, so it does not
     * contain the address itself.
     */
    private Path file(String address) { return dir.resolve("email-" + TransportSecurity.fingerprint(address.getBytes(StandardCharsets.UTF_8)) + ".properties"); }
    private Properties read(String address) throws IOException { Path f = file(address); return Files.exists(f) ? AccountStore.read(f) : null; }
    /**
     * Characters are one comma-separated value; a missing or empty value gives an empty list.
     */
    private static List<String> characters(Properties p) { String all = p.getProperty("characters", ""); return all.isEmpty() ? List.of() : List.of(all.split(",")); }
    private static String digest(String code) { return TransportSecurity.fingerprint(code.getBytes(StandardCharsets.UTF_8)); }

    /**
     * An unknown address and a wrong password get the same message.
     */
    Login login(String email, String password) throws IOException { String address = LocalAccountMail.address(email); Properties p = read(address); Game.require(p != null && AccountStore.matches(password, p.getProperty("salt"), p.getProperty("passwordHash")), "Wrong email or password."); return new Login(address, p.getProperty("passwordHash")); }
    /**
     * A null Login or a missing file counts as not valid.
     */
    boolean valid(Login l) throws IOException { Properties p = l == null ? null : read(l.email()); return p != null && p.getProperty("passwordHash").equals(l.passwordHash()); }
    Iterable<String> characters(Login l) throws IOException { Properties p = read(l.email()); return p == null ? List.of() : characters(p); }
    /** REGISTER or LINK: creates the email account, or signs in to it; LINK also attaches the signed-in character. */
    Login enroll(String purpose, String email, String password, String linkName) throws IOException {
        // LocalAccountMail.address normalizes the email before it is used as the file key.
        String address = LocalAccountMail.address(email); Properties p = read(address);
        // For a new account the password goes through AccountStore.password before hashing; change
        // with a null hash refuses if the file appeared in the meantime.
        if (p == null) { AccountStore.password(password); String salt = AccountStore.salt(), hash = AccountStore.hash(password, salt); p = change(address, null, q -> { q.setProperty("email", address); q.setProperty("salt", salt); q.setProperty("passwordHash", hash); }); }
        else Game.require(AccountStore.matches(password, p.getProperty("salt"), p.getProperty("passwordHash")), "Wrong email or password.");
        // LINK attaches linkName using the Login just made.
        Login login = new Login(address, p.getProperty("passwordHash")); if (purpose.equals("LINK")) attach(login, linkName); return login;
    }
    /** RESET: mails a code to a registered address; an unknown address gets nothing and is not told apart. */
    void request(String purpose, String email, String password, String linkName, long now) throws IOException {
        Game.require(purpose.equals("RESET"), "Unknown account request."); String address = LocalAccountMail.address(email); Properties p = read(address); if (p == null) return;
        // 24 random bytes give a 32-character unpadded URL-safe Base64 code.
        byte[] random = new byte[24]; AccountStore.RANDOM.nextBytes(random); String code = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        // Only the digest is kept, with a deadline of now + 900,000 ms; passing the current hash
        // makes change refuse if the password changed in between.
        change(address, p.getProperty("passwordHash"), q -> { q.setProperty("reset", digest(code)); q.setProperty("resetUntil", Long.toString(now + 15 * 60_000L)); });
        // The code is mailed only after the file is saved.
        mail.send(address, "password reset", code);
    }
    Login verify(String purpose, String email, String code, String linkName, String newPassword, long now) throws IOException {
        // newPassword is checked by AccountStore.password before the code is.
        Game.require(purpose.equals("RESET"), "Registration and linking need no code."); String address = LocalAccountMail.address(email); AccountStore.password(newPassword); Properties p = read(address);
        // A missing resetUntil reads as 0, so an account with no pending reset fails the deadline
        // test; MessageDigest.isEqual compares without its time depending on where the bytes
        // differ.
        Game.require(p != null && now <= Long.parseLong(p.getProperty("resetUntil", "0")) && MessageDigest.isEqual(digest(code).getBytes(StandardCharsets.US_ASCII), p.getProperty("reset", "").getBytes(StandardCharsets.US_ASCII)), "That code is wrong or has expired. Request a new one.");
        String salt = AccountStore.salt(), hash = AccountStore.hash(newPassword, salt);
        // A fresh salt and hash replace the old ones, and the reset fields are removed so a code
        // works once.
        change(address, p.getProperty("passwordHash"), q -> { q.setProperty("salt", salt); q.setProperty("passwordHash", hash); q.remove("reset"); q.remove("resetUntil"); });
        // The returned Login has the new hash, so Logins made before the reset stop being valid.
        return new Login(address, hash);
    }
    void authorize(Login l, String character) throws IOException { Game.require(valid(l), "Sign in to your email account again."); Game.require(owner(character).equals(l.email()), "That character is not on this email account."); }
    /**
     * The ownership check runs inside change under its lock; a character already on this account
     * is not added twice.
     */
    void attach(Login l, String character) throws IOException { String name = AccountStore.normalize(character); change(l.email(), l.passwordHash(), q -> { Game.require(owners.getOrDefault(name, l.email()).equals(l.email()), "That character already uses email sign-in."); List<String> all = new ArrayList<>(characters(q)); if (!all.contains(name)) all.add(name); q.setProperty("characters", String.join(",", all)); }); }
    /** The email that owns a character, or "" for a character that signs in with its own password. */
    String owner(String character) { return owners.getOrDefault(character.strip().toLowerCase(Locale.ROOT), ""); }
    /** Re-reads the file under the lock: a new account must still be absent, an existing one still hold the expected password. */
    private synchronized Properties change(String address, String expectedHash, Consumer<Properties> edit) throws IOException {
        Properties p = read(address);
        // A null expectedHash means create: the file must be absent; otherwise it must exist with
        // that hash.
        Game.require(expectedHash == null ? p == null : p != null && p.getProperty("passwordHash").equals(expectedHash), expectedHash == null ? "That email is already registered." : "Sign in to your email account again.");
        // The file is written first, then every character in it is mapped to this address.
        if (p == null) p = new Properties(); edit.accept(p); AccountStore.write(file(address), AccountStore.bytes(p)); for (String c : characters(p)) owners.put(c, address); return p;
    }
}
