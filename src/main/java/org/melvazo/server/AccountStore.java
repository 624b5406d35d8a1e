/*
 * Stores accounts and shared world documents as properties files in one saves folder, and hashes
 * and checks passwords with PBKDF2. Accounts become flat properties through reflection over their
 * non-final, non-static fields, plus prefixed keys for maps, mail and corpses, and are rebuilt the
 * same way on load. Shared documents are cached in memory and handed out as copies. Each commit
 * writes changed documents and accounts, through a journal when more than one file changes. It
 * then refreshes the cache, the login-to-display-name map and the last-written states that
 * saveTick compares against. Sign-in is split into slow hashing and a later complete step that
 * rechecks the stored account.
 */
package org.melvazo.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.melvazo.net.TransportSecurity;

/**
 * The saves folder: one properties file per account ({@code account-<sha256 of login>.properties}, schema 1), the shared
 * world documents (clans, weddings, tournaments, ground, shops, religious conflict, events, staff roles), and
 * PBKDF2 password hashes. Every save writes its documents and accounts as one step through a journal.
 */
final class AccountStore {
    /**
     * The registration flag ties the prepared credentials to a registration or a login, and
     * complete() checks that flag again.
     */
    record Credentials(String name, String salt, String passwordHash, String race, boolean registration) {}
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String JOURNAL = "journal.properties";
    /**
     * These are premium keys; a non-empty value under any of them makes the account an artwork
     * applicant.
     */
    private static final List<String> ARTWORK = List.of("avatar.request", "personal.order", "personal.batch", "personal.image", "pet.art.request", "clan.art.request", "clanavatar.art.request");
    /** Account fields saved under their own names (room, gold, level, ...); the maps and lists get prefixed keys. */
    private static final List<Field> SCALARS = Stream.of(Account.class.getDeclaredFields()).filter(f -> (f.getModifiers() & (Modifier.FINAL | Modifier.STATIC)) == 0).toList();
    /**
     * Applied to every loaded account and to the ground document as they are read.
     */
    RoomRelocations relocations = new RoomRelocations();
    /**
     * names maps login to display name and is a ConcurrentHashMap because unsynchronized methods
     * such as resolveName read it. documents caches shared files. written keeps each account's
     * last saved state for saveTick; both HashMaps are used only inside synchronized methods.
     */
    private final Path dir; private final Map<String, String> names = new ConcurrentHashMap<>(); private final Map<String, Properties> documents = new HashMap<>(), written = new HashMap<>();

    AccountStore(Path dir) throws IOException {
        this.dir = dir; Files.createDirectories(dir); Path journal = dir.resolve(JOURNAL);
        // A leftover journal means the last multi-file commit may have stopped partway. Every file
        // it holds is rewritten before anything else is read, and the journal is deleted only
        // afterwards, so a crash during replay simply replays again on the next start.
        if (Files.exists(journal)) { Properties pending = read(journal); for (String file : pending.stringPropertyNames()) write(dir.resolve(file), pending.getProperty(file).getBytes(StandardCharsets.ISO_8859_1)); Files.delete(journal); }
        // Every account file is read once at start to fill the name map; an account without a
        // displayName maps to "".
        for (Properties p : accounts()) names.put(p.getProperty("name"), p.getProperty("displayName", ""));
    }

    /**
     * The name is stripped and lowercased, must start with a letter or digit, and must be 3–50
     * characters in total: " Bob_1 " becomes "bob_1", while "_bob" or "ab" is rejected.
     */
    static String normalize(String typed) { String name = typed.strip().toLowerCase(Locale.ROOT); Game.require(name.matches("[a-z0-9][a-z0-9_-]{2,49}"), "Choose a name of 3–50 letters, digits, hyphens or underscores."); return name; }
    /** The login whose login or public name is typed, else the typed login itself. */
    String resolveName(String typed) { String name = typed.strip(); if (names.containsKey(name.toLowerCase(Locale.ROOT))) return name.toLowerCase(Locale.ROOT); for (var e : names.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return e.getKey(); return normalize(name); }
    /**
     * Comparison ignores case and checks both logins and display names; exceptLogin lets an
     * account keep a name it already holds.
     */
    boolean publicNameTaken(String name, String exceptLogin) { String typed = name.strip(); return names.entrySet().stream().anyMatch(e -> !e.getKey().equals(exceptLogin) && (e.getKey().equalsIgnoreCase(typed) || e.getValue().equalsIgnoreCase(typed))); }

    /**
     * Returns 16 random bytes as Base64, the form that hash() decodes again.
     */
    static String salt() { byte[] salt = new byte[16]; RANDOM.nextBytes(salt); return Base64.getEncoder().encodeToString(salt); }
    /**
     * Uses PBKDF2-HMAC-SHA256 with 600,000 iterations and a 256-bit output. Changing any of these
     * parameters stops every stored hash from matching.
     */
    static String hash(String password, String salt) { try { return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 600_000, 256)).getEncoded()); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); } }
    /**
     * Recomputes the hash and compares it with MessageDigest.isEqual, whose timing does not depend
     * on where the hashes differ.
     */
    static boolean matches(String password, String salt, String hash) { return MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.US_ASCII), hash.getBytes(StandardCharsets.US_ASCII)); }
    /**
     * The length is counted in UTF-16 chars, not in code points.
     */
    static void password(String password) { Game.require(password.length() >= 8 && password.length() <= 128, "Choose a password of 8–128 characters."); }
    /** Slow hashing, on the sign-in workers. */
    Credentials prepareRegistration(String name, String password, String race) { String login = normalize(name); Game.require(AdvancedMagic.RACIAL.containsKey(race), "Choose Human, Elf, Orc, Dwarf or Drow."); password(password); String salt = salt(); return new Credentials(login, salt, hash(password, salt), race, true); }
    /**
     * An unknown name and a wrong password give the same message. The stored salt and hash are
     * captured so complete() can detect a change made in the meantime.
     */
    Credentials prepareLogin(String name, String password) throws IOException { Account a = load(resolveName(name)); Game.require(a != null && matches(password, a.salt, a.passwordHash), "Wrong name or password."); return new Credentials(a.name, a.salt, a.passwordHash, a.race, false); }
    /** On the world thread: creates the character, or checks that the password did not change since it was checked. */
    Account complete(String name, String race, boolean register, Credentials c, StartingAttributes base) throws IOException {
        // Credentials must belong to this name and this mode; otherwise the player must sign in
        // again.
        Game.require(c.name().equals(name) && c.registration() == register, "Sign in again.");
        // For a login, the stored salt and hash must still equal the values captured at prepare
        // time, so a password changed between the two steps fails here.
        if (!register) { Account a = load(name); Game.require(a != null && a.salt.equals(c.salt()) && a.passwordHash.equals(c.passwordHash()), "Wrong name or password."); return a; }
        // A registration fails if the login exists or if any other account uses the name as its
        // public name.
        Game.require(load(name) == null && !publicNameTaken(name, ""), "That character name already exists.");
        // The starting attributes are optional. The new account is saved at once, which also adds
        // it to names through commit.
        Account a = new Account(name, c.salt(), c.passwordHash(), race); if (base != null) base.apply(a); save(a); return a;
    }
    /**
     * Runs both steps, including the slow hash, on the calling thread.
     */
    Account authenticate(String name, String password) throws IOException { Credentials c = prepareLogin(name, password); return complete(c.name(), null, false, c, null); }

    /**
     * The file name is the lowercase hex SHA-256 of the login, so every login maps to the fixed
     * pattern that accounts() matches.
     */
    private static String fileName(String login) { return "account-" + TransportSecurity.fingerprint(login.getBytes(StandardCharsets.UTF_8)) + ".properties"; }
    /**
     * The login is lowercased before hashing, so any capitalization finds the same file;
     * relocations run before the conversion, and a missing file gives null.
     */
    Account load(String name) throws IOException { Path file = dir.resolve(fileName(name.strip().toLowerCase(Locale.ROOT))); return Files.exists(file) ? account(relocations.apply(read(file))) : null; }
    void save(Account a) throws IOException { commit(Map.of(), a); }
    void saveAccounts(Account... a) throws IOException { commit(Map.of(), a); }
    /** Every second: writes the online accounts that changed since their last save. */
    synchronized void saveTick(List<Account> online) throws IOException { for (Account a : online) { Properties state = accountState(a); if (!state.equals(written.get(a.name))) commit(Map.of(), Map.of(a, state)); } }

    Properties accountState(Account a) {
        // The schema and identity keys are written before the reflected fields.
        PersonalArtifacts.remember(a); Properties p = new Properties(); p.setProperty("schema", "1"); p.setProperty("name", a.name); p.setProperty("salt", a.salt); p.setProperty("passwordHash", a.passwordHash);
        try { for (Field f : SCALARS) p.setProperty(f.getName(), String.valueOf(f.get(a))); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        // Each map entry becomes prefix plus key as the property name; for example, an inventory
        // entry k with count 3 becomes item.k=3.
        put(p, "premium.", a.premium); put(p, "equipment.", a.equipment); put(p, "profession.", a.professions); put(p, "tool.", a.toolUses); put(p, "spell.", a.spellKeys); put(p, "item.", a.inventory); put(p, "inn.", a.inn); put(p, "guild.", a.guilds); put(p, "lesson.", a.lessons); put(p, "cult.", a.cults);
        // Buffs are stored as "level,until,power" under buff.<name>.
        a.buffs.forEach((name, b) -> p.setProperty("buff." + name, b.level() + "," + b.until() + "," + b.power())); Familiars.save(a, p);
        // Mail is stored under index prefixes mail.0., mail.1., …, and indexes() restores this
        // order on load.
        for (int i = 0; i < a.mail.size(); i++) { Account.Mail m = a.mail.get(i); put(p, "mail." + i + ".", Map.of("id", m.id(), "sender", m.sender(), "text", m.text(), "sentAt", m.sentAt(), "read", m.read())); }
        // Each corpse uses a corpse.<i>. prefix, with its protected and carried items as nested
        // prefixed maps; lootAllowed is joined with commas.
        for (int i = 0; i < a.corpses.size(); i++) { Account.Corpse c = a.corpses.get(i); String k = "corpse." + i + "."; put(p, k, Map.of("id", c.id, "room", c.room, "gold", c.gold, "lostXp", c.lostXp, "createdAt", c.createdAt, "equipmentKnown", c.equipmentKnown, "lootAllowed", String.join(",", c.lootAllowed))); put(p, k + "protected.", c.protectedItems); put(p, k + "item.", c.items); }
        return p;
    }
    private Account account(Properties p) {
        // The inventory is cleared so that only the saved items remain after loading.
        Account a = new Account(p.getProperty("name"), p.getProperty("salt"), p.getProperty("passwordHash"), p.getProperty("race")); a.inventory.clear();
        // Each value is converted by field type: int, long and boolean are parsed, religionXp is
        // read as a plain BigInteger, other BigIntegers go through Amounts.stored, and anything
        // else is set as a String. Absent keys keep the constructor's value.
        try { for (Field f : SCALARS) { String v = p.getProperty(f.getName()); Class<?> t = f.getType(); if (v != null) f.set(a, t == int.class ? Integer.valueOf(v) : t == long.class ? Long.valueOf(v) : t == boolean.class ? Boolean.valueOf(v) : t == BigInteger.class ? (f.getName().equals("religionXp") ? new BigInteger(v) : Amounts.stored(p, f.getName())) : v); } } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        get(p, "premium.", a.premium, k -> k, v -> v); get(p, "equipment.", a.equipment, k -> k, v -> v); get(p, "profession.", a.professions, k -> k, Amounts::parse); get(p, "tool.", a.toolUses, k -> k, Integer::valueOf); get(p, "spell.", a.spellKeys, k -> k, v -> v); get(p, "item.", a.inventory, k -> k, Integer::valueOf); get(p, "inn.", a.inn, k -> k, Integer::valueOf); get(p, "guild.", a.guilds, Integer::valueOf, Integer::valueOf); get(p, "lesson.", a.lessons, Integer::valueOf, Integer::valueOf); get(p, "cult.", a.cults, Integer::valueOf, Integer::valueOf);
        // The text after "buff." is the buff name, and the stored value is passed to
        // SavedEffects.parse.
        for (String k : p.stringPropertyNames()) if (k.startsWith("buff.")) a.buffs.put(k.substring(5), SavedEffects.parse(k.substring(5), p.getProperty(k)));
        Familiars.load(a, p);
        // Mail is rebuilt in index order; a missing or non-numeric sentAt throws
        // NumberFormatException and aborts the load.
        for (String k : indexes(p, "mail.")) a.mail.add(new Account.Mail(p.getProperty(k + "id"), p.getProperty(k + "sender"), p.getProperty(k + "text"), Long.parseLong(p.getProperty(k + "sentAt")), Boolean.parseBoolean(p.getProperty(k + "read"))));
        // Corpses are rebuilt from the same prefixes that accountState wrote.
        for (String k : indexes(p, "corpse.")) { Account.Corpse c = new Account.Corpse(p.getProperty(k + "id"), Integer.parseInt(p.getProperty(k + "room")), Amounts.stored(p, k + "gold"), Amounts.stored(p, k + "lostXp")); c.createdAt = Long.parseLong(p.getProperty(k + "createdAt")); c.equipmentKnown = Boolean.parseBoolean(p.getProperty(k + "equipmentKnown"));
            // Empty names are skipped because splitting an empty lootAllowed value yields one
            // empty string.
            for (String name : p.getProperty(k + "lootAllowed").split(",")) if (!name.isEmpty()) c.lootAllowed.add(name);
            get(p, k + "protected.", c.protectedItems, x -> x, Integer::valueOf); get(p, k + "item.", c.items, x -> x, Integer::valueOf); a.corpses.add(c); }
        return a;
    }
    private static void put(Properties p, String prefix, Map<?, ?> map) { map.forEach((k, v) -> p.setProperty(prefix + k, String.valueOf(v))); }
    /**
     * Scans every property name for the prefix; the converters turn the key suffix and the value
     * back into the map's types.
     */
    private static <K, V> void get(Properties p, String prefix, Map<K, V> map, Function<String, K> key, Function<String, V> value) { for (String k : p.stringPropertyNames()) if (k.startsWith(prefix)) map.put(key.apply(k.substring(prefix.length())), value.apply(p.getProperty(k))); }
    /** The key prefixes "mail.0.", "mail.1.", ... in their saved order. */
    private static List<String> indexes(Properties p, String prefix) { return p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix) && k.endsWith(".id")).map(k -> k.substring(prefix.length(), k.length() - 3)).filter(i -> i.matches("[0-9]+")).map(Integer::valueOf).sorted().map(i -> prefix + i + ".").toList(); }

    /**
     * A file is cached on first use, with a missing file cached as empty. Each call returns a
     * copy, so callers can edit it freely; the cache changes only in commit.
     */
    private synchronized Properties document(String file) throws IOException { Properties cached = documents.get(file); if (cached == null) documents.put(file, cached = Files.exists(dir.resolve(file)) ? read(dir.resolve(file)) : new Properties()); Properties copy = new Properties(); copy.putAll(cached); return copy; }
    Properties clans() throws IOException { return document("clans.properties"); }
    Properties weddings() throws IOException { return document("weddings.properties"); }
    Properties tournaments() throws IOException { return document("tournaments.properties"); }
    /**
     * Relocations are applied to the copy on every read, not to the cached document.
     */
    Properties ground() throws IOException { return relocations.apply(document("ground.properties")); }
    Properties shops() throws IOException { return document("shops.properties"); }
    Properties religiousConflict() throws IOException { return document("religious-conflict.properties"); }
    Properties events() throws IOException { return document("events.properties"); }
    void saveClans(Properties p, Account... a) throws IOException { commit(Map.of("clans.properties", p), a); }
    void saveWeddings(Properties p, Account... a) throws IOException { commit(Map.of("weddings.properties", p), a); }
    void saveTournaments(Properties p, Account... a) throws IOException { commit(Map.of("tournaments.properties", p), a); }
    void saveGround(Properties p, Account... a) throws IOException { commit(Map.of("ground.properties", p), a); }
    void saveShops(Properties p, Account... a) throws IOException { commit(Map.of("shops.properties", p), a); }
    void saveReligiousConflict(Properties p, Account... a) throws IOException { commit(Map.of("religious-conflict.properties", p), a); }
    void saveEvents(Properties events, Account... a) throws IOException { commit(Map.of("events.properties", events), a); }
    void saveEventGround(Properties events, Properties ground, Account... a) throws IOException { commit(Map.of("events.properties", events, "ground.properties", ground), a); }
    /** A battle's clan document (wars) and religious conflict, either null when unchanged. */
    void saveBattle(Properties diplomacy, Properties conflict, Account... a) throws IOException { Map<String, Properties> changed = new HashMap<>(); if (diplomacy != null) changed.put("clans.properties", diplomacy); if (conflict != null) changed.put("religious-conflict.properties", conflict); commit(changed, a); }

    /** Operator-edited admins.properties (login=true), or a granted ADMIN role. */
    boolean isAdmin(String name) throws IOException { Path legacy = dir.resolve("admins.properties"); return Files.exists(legacy) && Boolean.parseBoolean(read(legacy).getProperty(name.strip().toLowerCase(Locale.ROOT))) || roles(name).contains(StaffRole.ADMIN); }
    /**
     * Roles are comma-separated enum names under the lowercased login; StaffRole.valueOf throws on
     * an unknown name.
     */
    Set<StaffRole> roles(String name) throws IOException { Set<StaffRole> roles = EnumSet.noneOf(StaffRole.class); for (String role : document("roles.properties").getProperty(name.strip().toLowerCase(Locale.ROOT), "").split(",")) if (!role.isEmpty()) roles.add(StaffRole.valueOf(role)); return roles; }
    /**
     * Synchronized so two grants do not interleave their read-modify-write of the roles document.
     * Removing the last role leaves an empty value rather than deleting the key.
     */
    synchronized void grant(String name, StaffRole role, boolean grant) throws IOException { Properties p = document("roles.properties"); Set<StaffRole> roles = roles(name); if (grant) roles.add(role); else roles.remove(role); p.setProperty(name.strip().toLowerCase(Locale.ROOT), roles.stream().map(Enum::name).collect(Collectors.joining(","))); commit(Map.of("roles.properties", p)); }

    /**
     * Only files named like account files are read, so temp files, the journal and shared
     * documents are skipped.
     */
    private List<Properties> accounts() throws IOException { List<Properties> all = new ArrayList<>(); try (Stream<Path> files = Files.list(dir)) { for (Path f : files.filter(f -> f.getFileName().toString().matches("account-[0-9a-f]{64}\\.properties")).toList()) all.add(read(f)); } return all; }
    /**
     * A TreeMap orders the accounts by login.
     */
    Map<String, Properties> economyAccounts() throws IOException { Map<String, Properties> all = new TreeMap<>(); for (Properties p : accounts()) all.put(p.getProperty("name"), p); return all; }
    /**
     * Corpses are written from index 0, so the presence of corpse.0.id is enough to tell that an
     * account has any corpses.
     */
    Iterable<Account> corpseOwners() throws IOException { List<Account> owners = new ArrayList<>(); for (Properties p : accounts()) if (p.containsKey("corpse.0.id")) owners.add(account(relocations.apply(p))); return owners; }
    Iterable<String> artworkApplicants() throws IOException { List<String> applicants = new ArrayList<>(); for (Properties p : accounts()) if (ARTWORK.stream().anyMatch(k -> !p.getProperty("premium." + k, "").isEmpty())) applicants.add(p.getProperty("name")); return applicants; }
    /** Every file under the saves folder, by relative path, for Backups. */
    synchronized Map<String, byte[]> snapshotFiles() throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        // Temp files and symbolic links are skipped; backslashes become '/' so the keys look the
        // same on every platform. A journal present at that moment is included.
        try (Stream<Path> all = Files.walk(dir)) { for (Path f : all.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS) && !f.getFileName().toString().endsWith(".tmp")).toList()) files.put(dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f)); }
        return files;
    }

    /**
     * Account states are computed under the same lock as the write that follows.
     */
    private synchronized void commit(Map<String, Properties> changed, Account... accounts) throws IOException { Map<Account, Properties> states = new LinkedHashMap<>(); for (Account a : accounts) states.put(a, accountState(a)); commit(changed, states); }
    /** Writes the documents and accounts together: first a journal of all of them, replayed on start after a crash. */
    private synchronized void commit(Map<String, Properties> changed, Map<Account, Properties> states) throws IOException {
        // Documents come first and accounts after them; each file name appears once.
        Map<String, Properties> files = new LinkedHashMap<>(changed); states.forEach((a, state) -> files.put(fileName(a.name), state));
        // Properties.store writes ISO-8859-1, so holding the bytes as an ISO-8859-1 string maps
        // each byte to one char and back unchanged.
        Properties journal = new Properties(); for (var f : files.entrySet()) journal.setProperty(f.getKey(), new String(bytes(f.getValue()), StandardCharsets.ISO_8859_1));
        // A single file is replaced by one atomic move in write(), so only commits with several
        // files need a journal.
        if (files.size() > 1) write(dir.resolve(JOURNAL), bytes(journal));
        for (String f : journal.stringPropertyNames()) write(dir.resolve(f), journal.getProperty(f).getBytes(StandardCharsets.ISO_8859_1));
        // The journal is removed only after every target file has been written, so a crash before
        // this point is replayed on the next start.
        Files.deleteIfExists(dir.resolve(JOURNAL));
        // The cache is updated only after the disk writes succeed, and it stores copies so later
        // edits by callers do not change it.
        changed.forEach((f, p) -> { Properties copy = new Properties(); copy.putAll(p); documents.put(f, copy); });
        // written lets saveTick skip accounts whose state has not changed since this commit.
        states.forEach((a, state) -> { names.put(a.name, a.displayName); written.put(a.name, state); });
    }
    static Properties read(Path file) throws IOException { Properties p = new Properties(); try (InputStream in = Files.newInputStream(file)) { p.load(in); } return p; }
    static byte[] bytes(Properties p) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); p.store(out, null); return out.toByteArray(); }
    /** Temp file, forced to disk, then moved over the target. */
    static void write(Path target, byte[] data) throws IOException {
        // The temp file is created in the target's folder, so the move is a rename within one file
        // system, which ATOMIC_MOVE requires.
        Path temp = Files.createTempFile(target.getParent(), "save-", ".tmp");
        // force(true) puts the data on disk before the move, so after a crash the target holds
        // either its old contents or the complete new ones. finally removes the temp file when the
        // move did not happen.
        try { try (FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE)) { out.write(ByteBuffer.wrap(data)); out.force(true); } Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(temp); }
    }
}
