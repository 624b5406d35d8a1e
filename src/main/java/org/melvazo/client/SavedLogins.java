/*
 * Remembers login names for each server endpoint in a properties file and, when asked, one
 * encrypted password for each endpoint-and-name pair. The names for an endpoint are one
 * newline-joined value with the latest login first. A password is stored under a separate
 * tab-joined entry key and sealed with AES-GCM using a key kept in a sibling file. save is the
 * only path that creates that key; password fails when the key is absent. Every public method is
 * synchronized on the instance, so one method's load-modify-store on the file never interleaves
 * with another's within this process.
 */
package org.melvazo.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/// Login names remembered per server endpoint ("host:port", most recent first) and, only when the player asks,
/// the password: AES-GCM encrypted with a random key of this installation (runtime/saved-logins.key, owner-only).
final class SavedLogins {
	private final Path file, keyFile;

	SavedLogins(Path installation) {
		// The key file is a sibling in the same runtime folder, so creating the parent directories
		// for either file serves both.
		file = installation.resolve("runtime/saved-logins.properties");
		keyFile = file.resolveSibling("saved-logins.key");
	}

	/** The names saved for the endpoint; none when the file is missing or unreadable. */
	synchronized List<String> names(String endpoint) {
		// An absent endpoint gives list(""), which is an empty list; a malformed file also gives
		// an empty list here, while password() reports the same condition as an error.
		try { return list(load().getProperty(endpoint, "")); } catch (IOException unreadable) { return List.of(); }
	}

	/** Puts the name first for the endpoint and keeps the password only when asked; an unreadable file is started afresh. */
	synchronized void save(String endpoint, String loginName, String password, boolean keepPassword) throws IOException, GeneralSecurityException {
		Properties saved;
		try { saved = load(); } catch (IOException unreadable) { saved = new Properties(); }
		// The list is copied into an ArrayList because list() returns List.of() or a fixed-size
		// Arrays.asList, and neither supports add.
		List<String> names = new ArrayList<>(list(saved.getProperty(endpoint, "")));
		// Moves the name to the front without duplicating it: saved "b\na" plus login "a" becomes
		// "a\nb".
		names.remove(loginName); names.add(0, loginName);
		saved.setProperty(endpoint, String.join("\n", names));
		if (keepPassword) {
			// A fresh random 12-byte IV is drawn on every save, so no IV is reused with the same
			// key.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
			// The entry key is bound as associated data, so a sealed value copied under another
			// endpoint or name fails authentication when it is decrypted.
			cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv)); cipher.updateAAD(entry(endpoint, loginName).getBytes(StandardCharsets.UTF_8));
			byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			// The stored value is Base64 of the 12-byte IV followed by the ciphertext and its
			// 128-bit tag; password() splits the value at byte 12, so both methods must keep this
			// layout.
			saved.setProperty(entry(endpoint, loginName), Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array()));
		} else saved.remove(entry(endpoint, loginName));
		Files.createDirectories(file.getParent());
		// The full contents go to a .tmp sibling first, so the real file is replaced only after a
		// complete write.
		Path working = file.resolveSibling(file.getFileName() + ".tmp");
		try (Writer out = Files.newBufferedWriter(working, StandardCharsets.UTF_8)) { saved.store(out, "Saved logins; passwords are encrypted"); }
		Files.move(working, file, StandardCopyOption.REPLACE_EXISTING);
	}

	/** The saved password, or "" when none is kept; fails when the file or the password cannot be read. */
	synchronized String password(String endpoint, String loginName) throws IOException, GeneralSecurityException {
		// Unlike names(), an unreadable file propagates as IOException here.
		String sealed = load().getProperty(entry(endpoint, loginName));
		if (sealed == null) return "";
		byte[] bytes;
		// Invalid Base64 is reported as a damaged save, not as an unchecked exception.
		try { bytes = Base64.getDecoder().decode(sealed); } catch (IllegalArgumentException damaged) { throw new IOException("Saved password is damaged", damaged); }
		// A value shorter than the IV cannot be split; tampering, a different key or a moved entry
		// instead makes doFinal throw a GeneralSecurityException.
		if (bytes.length < 12) throw new IOException("Saved password is damaged");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes, and the associated data must equal the data that
		// save() used.
		cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, bytes, 0, 12)); cipher.updateAAD(entry(endpoint, loginName).getBytes(StandardCharsets.UTF_8));
		return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
	}

	private Properties load() throws IOException {
		Properties saved = new Properties();
		// A missing file yields empty properties; Properties.load signals malformed escapes with
		// IllegalArgumentException, which is rewrapped so callers catch a single IOException.
		if (Files.exists(file)) try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { saved.load(in); }
			catch (IllegalArgumentException malformed) { throw new IOException("Unreadable " + file, malformed); }
		return saved;
	}

	private SecretKey key(boolean create) throws IOException, GeneralSecurityException {
		// The file's bytes are used as the key as they are; a length that is not a valid AES key
		// fails later, at cipher.init.
		if (Files.exists(keyFile)) return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
		// Decryption never creates a key, because a new key could not open passwords sealed under
		// an earlier one.
		if (!create) throw new IOException("Missing " + keyFile);
		KeyGenerator generator = KeyGenerator.getInstance("AES"); generator.init(256); SecretKey key = generator.generateKey();
		Files.createDirectories(keyFile.getParent());
		// The file is created with owner-only permissions before any key bytes are written; on
		// file systems without POSIX attributes, it is created with default permissions.
		try { Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))); } catch (UnsupportedOperationException notPosix) { Files.createFile(keyFile); }
		Files.write(keyFile, key.getEncoded());
		return key;
	}

	/**
	 * The tab separates endpoint and name inside one property key, for example "host:1234\tbob".
	 */
	private static String entry(String endpoint, String loginName) { return endpoint + "\t" + loginName; }

	/**
	 * Splitting "" would give [""], so the empty value is mapped to an empty list.
	 */
	private static List<String> list(String names) { return names.isEmpty() ? List.of() : Arrays.asList(names.split("\n")); }
}
