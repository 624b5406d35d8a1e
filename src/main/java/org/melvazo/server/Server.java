/*
 * Runs a multiplayer game server that accepts plain TCP or TLS connections and gives each one a
 * Session with its own reader and writer threads. Readers decode frames and send game commands to
 * one "world" thread, which also runs the one-second tick, disconnects and shutdown. Sign-in and
 * email-account requests are checked on a two-thread worker pool, and the reader waits for each to
 * finish before it reads again. Outgoing rows pass through a bounded per-session queue that the
 * writer drains. main loads server.properties, builds the server and its optional update, backup
 * and payment services, then blocks until the accept thread stops.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.count;
import static org.melvazo.server.Game.require;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/**
 * Owns the listener, the world executor and the live sessions; close() tears them down once, and
 * main waits on stopCompleted before exiting for a restart.
 */
public final class Server implements AutoCloseable {
  /**
   * Set only by main after construction, so close() checks it for null.
   */
  private UpdateHost updateHost;
  private final ServerSocket listener;
  /**
   * Two daemon threads with a queue of 32; once both threads are busy and the queue is full,
   * execute throws RejectedExecutionException, which authenticate and emailCommand turn into a
   * "busy" error.
   */
  final ThreadPoolExecutor authentication = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32), r -> { Thread t = new Thread(r, "sign-in-worker"); t.setDaemon(true); return t; });
  /**
   * Keyed by remote address; plain sign-ins and email-account requests both use up attempts.
   */
  private final LoginThrottle loginThrottle;
  /**
   * A reader that hits either cap blocks in acquire instead of dropping the frame, which pushes
   * back on the client through TCP.
   */
  static final int MAX_PENDING_PER_PEER = 16;
  static final int MAX_PENDING_TOTAL = 4096;
  final java.util.concurrent.atomic.AtomicInteger pendingCommands = new java.util.concurrent.atomic.AtomicInteger();
  /**
   * Fair, so blocked readers get global slots in the order they asked.
   */
  private final java.util.concurrent.Semaphore commandSlots = new java.util.concurrent.Semaphore(MAX_PENDING_TOTAL, true);
  /**
   * Game commands, ticks, disconnects and game shutdown are submitted here and run one at a time
   * in submission order.
   */
  private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "world"));
  /**
   * Concurrent because the accept thread adds sessions while the world thread removes them.
   */
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  private final Game game;
  final EmailAccounts emailAccounts;
  final LocalAccountMail accountMail;
  /**
   * Set once by close(); it also ends the accept loop and quietens the error that a closed
   * listener throws.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final java.util.concurrent.CountDownLatch stopCompleted = new java.util.concurrent.CountDownLatch(1);
  private final Thread acceptThread;

  /**
   * The shorter constructors fill in defaults: loopback bind, the default territory file, no TLS,
   * and an attempt limit of 20.
   */
  public Server(Path dataRoot, Path saveRoot, int port, LocalDate cutoff, boolean timedRounds) throws IOException { this(dataRoot, saveRoot, port, cutoff, timedRounds, "127.0.0.1"); }
  public Server(Path dataRoot, Path saveRoot, int port, LocalDate cutoff, boolean timedRounds, String bindHost) throws IOException { this(dataRoot, saveRoot, port, cutoff, timedRounds, bindHost, "test-rooms.tsv"); }
  public Server(Path dataRoot, Path saveRoot, int port, LocalDate cutoff, boolean timedRounds, String bindHost, String territoryFile) throws IOException { this(dataRoot, saveRoot, port, cutoff, timedRounds, bindHost, territoryFile, null); }
  public Server(Path dataRoot, Path saveRoot, int port, LocalDate cutoff, boolean timedRounds, String bindHost, String territoryFile, SSLContext tls) throws IOException { this(dataRoot, saveRoot, port, cutoff, timedRounds, bindHost, territoryFile, tls, 20); }
  public Server(Path dataRoot, Path saveRoot, int port, LocalDate cutoff, boolean timedRounds, String bindHost, String territoryFile, SSLContext tls, int authAttemptLimit) throws IOException {
    loginThrottle = new LoginThrottle(authAttemptLimit);
    // Mail settings come from mail.properties beside the save root; email accounts are stored
    // under saveRoot/email and send their codes through accountMail.
    game = new Game(dataRoot, saveRoot, new Rules(cutoff), System.nanoTime(), territoryFile); accountMail = new LocalAccountMail(saveRoot.resolveSibling("mail.properties")); emailAccounts = new EmailAccounts(saveRoot.resolve("email"), accountMail::send);
    game.enforceMovementDelay = timedRounds; game.coalesceStates = timedRounds;
    listener = tls == null ? new ServerSocket() : tls.getServerSocketFactory().createServerSocket();
    // With a TLS context, only TLS 1.3 is enabled on the listener.
    if (listener instanceof SSLServerSocket tlsServer) tlsServer.setEnabledProtocols(new String[]{"TLSv1.3"});
    listener.bind(new InetSocketAddress(bindHost, port));
    acceptThread = new Thread(this::accept, "connections");
    acceptThread.start();
    // Ticks start after one second and repeat every second, and only in timed mode. close() runs
    // on a new thread because it submits game shutdown to this same single world thread and waits
    // for it, which from inside a tick could only end in the 5-second timeout.
    if (timedRounds) engine.scheduleAtFixedRate(() -> { try { game.tick(); if (game.restartRequested) new Thread(this::close).start(); } catch (RuntimeException e) { System.err.println("Simulation error; stopping server."); e.printStackTrace(); new Thread(this::close).start(); } }, 1000, 1000, TimeUnit.MILLISECONDS);
  }
  public int port() { return listener.getLocalPort(); }
  /**
   * listener.accept() blocks; close() closes the listener, which makes accept throw and ends the
   * loop once closed is set.
   */
  private void accept() {
    while (!closed.get()) {
      try {
        Socket socket = listener.accept();
        // No more than 512 sessions; any further connection is closed at once, before a TLS
        // handshake.
        if (sessions.size() >= 512) { socket.close(); continue; }
        // Nagle is turned off for small frames; the 15-second timeout lasts until the reader
        // replaces it.
        socket.setTcpNoDelay(true); socket.setSoTimeout(15_000);
        Session session = new Session(socket); sessions.add(session); session.start();
      } catch (IOException e) {
        if (!closed.get()) System.err.println("Connection error: " + e.getMessage());
      }
    }
  }

  /**
   * One client connection, used by Game as a Peer whose send() queues rows for the writer thread.
   */
  private final class Session implements Game.Peer {
    /**
     * pending and slots track this session's queued world commands, at most 16 at once.
     */
    final AtomicInteger pending = new AtomicInteger();
    final Semaphore slots = new Semaphore(MAX_PENDING_PER_PEER);
    final Socket socket;
    /**
     * Holds up to 64 batches; send() closes the session when it is full instead of blocking the
     * caller, which may be the world thread.
     */
    final BlockingQueue<List<Wire.Frame>> outbound = new ArrayBlockingQueue<>(64);
    final AtomicBoolean ended = new AtomicBoolean();
    /**
     * Lets only one sign-in or email-account request run at a time; authenticate and emailCommand
     * share it.
     */
    final AtomicBoolean authPending = new AtomicBoolean();
    /**
     * Set only in send(), when a WELCOME row passes through.
     */
    volatile boolean authenticated;
    volatile EmailAccounts.Login emailLogin;
    /**
     * Character name recorded at sign-in; a LINK verify must come from a player signed in as this
     * same character.
     */
    volatile String linkedCharacter = "";
    /**
     * Start of the 15-minute sign-in deadline.
     */
    final long acceptedAt = System.nanoTime();
    Thread reader, writer;
    /**
     * Touched only by the reader thread: a one-second window and the number of frames read in it.
     */
    long window = System.nanoTime(); int requests;
    Session(Socket socket) { this.socket = socket; }
    void start() {
      // Writes each frame of a batch, then flushes once per batch. close() interrupts take(), and
      // any write error or interrupt ends the thread and closes the session.
      writer = new Thread(() -> { try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()))) { while (!ended.get()) { for (Wire.Frame frame : outbound.take()) Wire.write(out, frame); out.flush(); } } catch (IOException | InterruptedException ignored) { } finally { close(); } }, "client-writer");
      reader = new Thread(() -> {
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()))) {
          // The TLS handshake must finish within 10 seconds; until sign-in, the loop below
          // replaces the timeout each pass.
          if (socket instanceof SSLSocket tls) { socket.setSoTimeout(10_000); tls.startHandshake(); socket.setSoTimeout(600_000); }
          // send() puts SERVER_TIME after HELLO, so HELLO stays the first row.
          send(List.of(Wire.of("HELLO", 1, "TitanSwords & Sorcery Java reconstruction", game.rules.cutoff())));
          while (!ended.get()) {
            if (!authenticated) {
              // Example: 14 minutes after accept, remaining is one minute, so the read timeout is
              // 60000 ms and a silent client times out and is dropped; max(1) keeps it off 0,
              // which Socket treats as no timeout.
              long remaining = TimeUnit.MINUTES.toNanos(15) - (System.nanoTime() - acceptedAt);
              if (remaining <= 0) throw new IOException("Sign-in deadline exceeded");
              socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
            }
            Wire.Frame frame = Wire.read(in);
            long now = System.nanoTime();
            // Example: a 21st frame 300 ms into the window closes an unsigned session, while a
            // signed-in one sleeps 700 ms and then starts a new window that counts this frame as
            // 1.
            if (now - window > 1_000_000_000L) { window = now; requests = 0; }
            if (++requests > 20) { if (!authenticated) throw new IOException("Command rate limit"); long wait = 1_000_000_000L - (now - window); if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait); window = System.nanoTime(); requests = 1; }
            // Checked again after the read and the rate limit, so a frame handled past the
            // deadline also ends the session.
            if (!authenticated && now - acceptedAt > TimeUnit.MINUTES.toNanos(15)) throw new IOException("Sign-in deadline exceeded");
            // Account frames are let through before sign-in and run to completion before the next
            // frame is read.
            if (frame.op().startsWith("EMAIL_")) { emailCommand(frame); continue; }
            if (frame.op().equals("LOGIN") || frame.op().equals("REGISTER")) { authenticate(frame); continue; }
            // Before sign-in, QUIT is the only other op acted on.
            if (!authenticated) {
              if (frame.op().equals("QUIT")) { close(); return; }
              send(List.of(Wire.of("ERROR", "Sign in first.")));
              continue;
            }
            // Null credentials mark an ordinary game command.
            execute(frame, null);
          }
        } catch (IOException | RejectedExecutionException ignored) {
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        finally { close(); }
      }, "client-reader");
      writer.start(); reader.start();
    }
    /**
     * Takes a session slot, then a global slot; if it is interrupted while waiting for the global
     * slot, it gives back the session slot so the counts stay paired. Each acquire is released
     * either in the task's finally or in the rejection path below.
     */
    void execute(Wire.Frame frame, AccountStore.Credentials credentials) {
      try { slots.acquire(); try { commandSlots.acquire(); } catch (InterruptedException retry) { slots.release(); throw retry; } } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); close(); return; }
      pending.incrementAndGet(); pendingCommands.incrementAndGet();
      // A task for an ended session skips the game but still frees its slots. After a command asks
      // for a restart, close() is started on a new thread 500 ms later.
      try { engine.execute(() -> { try { if (!ended.get()) { game.command(this, frame, credentials); if (game.restartRequested) engine.schedule(() -> new Thread(Server.this::close).start(), 500, TimeUnit.MILLISECONDS); } } finally { pending.decrementAndGet(); pendingCommands.decrementAndGet(); slots.release(); commandSlots.release(); if (credentials != null) authPending.set(false); } }); }
      catch (RejectedExecutionException e) { pending.decrementAndGet(); pendingCommands.decrementAndGet(); slots.release(); commandSlots.release(); close(); }
    }
    /**
     * Checks the request on an authentication worker, then runs the sign-in itself as a world
     * task, while the reader waits on a latch until it finishes or the sign-in deadline passes.
     */
    void authenticate(Wire.Frame frame) throws IOException {
      if (authenticated) { send(List.of(Wire.of("ERROR", "Already signed in."))); return; }
      if (!authPending.compareAndSet(false, true)) { send(List.of(Wire.of("ERROR", "Sign-in is already in progress."))); return; }
      // Throttled by the remote IP text; a refusal clears authPending so a later attempt can run.
      if (!loginThrottle.allow(socket.getInetAddress().getHostAddress(), System.nanoTime())) { authPending.set(false); send(List.of(Wire.of("ERROR", "Too many sign-in attempts from this address. Try again in a minute."))); return; }
      CountDownLatch completed = new CountDownLatch(1);
      // REGISTER is refused by the first require and sent toward email accounts; LOGIN needs
      // exactly two arguments, and characters owned by an email account are refused here.
      // dispatched makes sure the latch is counted down once, by the world task if it was queued
      // and otherwise by this finally. EMAIL_LINK_NEEDED is sent only when game.command produced a
      // WELCOME.
      try { authentication.execute(() -> { boolean dispatched = false; try { if (ended.get() || closed.get()) return; boolean register = frame.op().equals("REGISTER"); require(!register, "Use Email accounts to verify your email before creating a character."); if (register) StartingAttributes.registration(frame); else count(frame, 2); AccountStore.Credentials credentials = register ? game.store.prepareRegistration(frame.at(0), frame.at(1), frame.at(2)) : game.store.prepareLogin(frame.at(0), frame.at(1)); require(emailAccounts.owner(credentials.name()).isEmpty(), "This character uses email sign-in. Enter your email and account password."); engine.execute(() -> { try { if (!ended.get() && !closed.get()) { game.command(this, frame, credentials); if (authenticated) { linkedCharacter = credentials.name(); send(List.of(Wire.of("EMAIL_LINK_NEEDED", accountMail.enabled()))); } } } finally { authPending.set(false); completed.countDown(); } }); dispatched = true; } catch (IllegalArgumentException invalid) { send(List.of(Wire.of("ERROR", invalid.getMessage() == null ? "Invalid sign-in details." : invalid.getMessage()))); } catch (IOException storage) { send(List.of(Wire.of("ERROR", "Sign-in storage is temporarily unavailable."))); } catch (RejectedExecutionException stopping) { close(); } finally { if (!dispatched) { authPending.set(false); completed.countDown(); } } }); }
      catch (RejectedExecutionException busy) { authPending.set(false); send(List.of(Wire.of("ERROR", "Sign-in service is busy. Try again shortly."))); return; }
      // Waits no longer than the sign-in time left, at least 1 ns; if time runs out, the
      // IOException ends the reader and the session.
      try { if (!completed.await(Math.max(1, TimeUnit.MINUTES.toNanos(15) - (System.nanoTime() - acceptedAt)), TimeUnit.NANOSECONDS)) throw new IOException("Sign-in deadline exceeded"); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Sign-in interrupted", interrupted); }
    }
    <T> T world(Callable<T> work) throws Exception { return engine.submit(work).get(20, TimeUnit.SECONDS); }
    /**
     * Checks the email login again, loads each character in its own world task and skips names
     * with no account, then sends the whole list as one batch from EMAIL_ACCOUNT to EMAIL_READY.
     */
    void emailRoster() throws Exception { require(emailAccounts.valid(emailLogin), "Sign in to your email account again."); ArrayList<Wire.Frame> out = new ArrayList<>(); out.add(Wire.of("EMAIL_ACCOUNT", emailLogin.email())); for (String name : emailAccounts.characters(emailLogin)) { Wire.Frame row = world(() -> { Account account = game.store.load(name); return account == null ? null : Wire.of("EMAIL_CHARACTER", account.name, account.label(), account.level, account.race); }); if (row != null) out.add(row); } out.add(Wire.of("EMAIL_READY")); send(out); }
    /**
     * Uses the same one-at-a-time flag and throttle as authenticate, runs on the worker pool, and
     * blocks the reader without a timeout until done counts down.
     */
    void emailCommand(Wire.Frame frame) throws InterruptedException {
      if (!authPending.compareAndSet(false, true)) { send(List.of(Wire.of("EMAIL_ERROR", "An account request is already in progress.")));
      return; }
      if (!loginThrottle.allow(socket.getInetAddress().getHostAddress(), System.nanoTime())) { authPending.set(false); send(List.of(Wire.of("EMAIL_ERROR", "Too many account requests. Try again in a minute."))); return; }
      CountDownLatch done = new CountDownLatch(1); try { authentication.execute(() -> { try {
      if (ended.get()) return;
      String op = frame.op();
      switch (op) {
      case "EMAIL_LOGIN" -> { count(frame, 2); require(!authenticated, "Already playing a character."); emailLogin = emailAccounts.login(frame.at(0), frame.at(1)); emailRoster(); }
      // RESET needs mail to be set up, and a signed-in player may only use LINK.
      case "EMAIL_REQUEST" -> { count(frame, 3); String purpose = frame.at(0); require(!purpose.equals("RESET") || accountMail.enabled(), "Password recovery awaits server email setup. Contact Discord support.");
        require(!authenticated || purpose.equals("LINK"), "Use Link email for your current character.");
        // The LINK name is read from the session's player on the world thread, which requires a
        // connected player.
        String linkName = purpose.equals("LINK") ? world(() -> { Game.Player player = game.players.get(this); require(player != null && player.connected, "Sign in to the existing character before linking email."); return player.account.name; }) : "";
        // REGISTER and LINK enroll at once; other purposes go through request, and the client gets
        // the same EMAIL_SENT reply whenever request returns normally.
        if (Set.of("REGISTER", "LINK").contains(purpose)) { emailLogin = emailAccounts.enroll(purpose, frame.at(1), frame.at(2), linkName); if (purpose.equals("LINK")) send(List.of(Wire.of("EMAIL_LINKED", "Character linked. Sign in with this email and account password to choose your characters."))); else emailRoster(); }
        else { emailAccounts.request(purpose, frame.at(1), frame.at(2), linkName, System.currentTimeMillis()); if (purpose.equals("LINK")) linkedCharacter = linkName; send(List.of(Wire.of("EMAIL_SENT", purpose, "If eligible, a code has been sent. Check your inbox and spam folder; it expires in 15 minutes."))); } }
      // Needs four arguments and allows only the three listed purposes.
      case "EMAIL_VERIFY" -> { count(frame, 4); String purpose = frame.at(0); require(Set.of("REGISTER", "LINK", "RESET").contains(purpose), "Unknown account request."); require(!authenticated || purpose.equals("LINK"), "Use Link email for your current character.");
        // Verifying a LINK also needs the current character to match linkedCharacter.
        String linkName = purpose.equals("LINK") ? world(() -> { Game.Player player = game.players.get(this); require(player != null && player.connected && player.account.name.equals(linkedCharacter), "Sign in to the original character before linking."); return player.account.name; }) : "";
        emailLogin = emailAccounts.verify(purpose, frame.at(1), frame.at(2), linkName, frame.at(3), System.currentTimeMillis());
        if (purpose.equals("LINK")) send(List.of(Wire.of("EMAIL_LINKED", "Email verified. Use your email and account password next time.")));
        else emailRoster(); }
      // Authorization, loading and the LOGIN built from the stored salt and hash all run in one
      // world task, so no other command runs between them.
      case "EMAIL_SELECT" -> { count(frame, 1); require(!authenticated, "Already playing a character."); world(() -> { emailAccounts.authorize(emailLogin, frame.at(0)); Account account = game.store.load(frame.at(0)); require(account != null, "Character is unavailable."); game.command(this, Wire.of("LOGIN", account.name, ""), new AccountStore.Credentials(account.name, account.salt, account.passwordHash, account.race, false)); return null; }); }
      // The name is normalized, a new salt is made from two random UUIDs, and the eight fields are
      // rebuilt into a REGISTER frame and checked before hashing. The name check, attach and
      // registration then run in one world task, so no other world task runs between the check and
      // the attach.
      case "EMAIL_CREATE" -> { count(frame, 8); require(!authenticated && emailAccounts.valid(emailLogin), "Verify and sign in to your email account first."); String name = AccountStore.normalize(frame.at(0)); String salt = UUID.randomUUID().toString() + UUID.randomUUID(); Wire.Frame register = Wire.of("REGISTER", name, salt, frame.at(1), frame.at(2), frame.at(3), frame.at(4), frame.at(5), frame.at(6), frame.at(7)); StartingAttributes.registration(register); AccountStore.Credentials credentials = game.store.prepareRegistration(name, salt, frame.at(1)); world(() -> { require(emailAccounts.valid(emailLogin), "Sign in again."); require(game.store.load(name) == null && !game.store.publicNameTaken(name, ""), "That character name already exists."); emailAccounts.attach(emailLogin, name); game.command(this, register, credentials); return null; }); }
      // Any other op becomes an EMAIL_ERROR through the handler below.
      default -> throw new IllegalArgumentException("Unknown account action.");
      } } catch (Exception e) { Throwable cause = e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e; send(List.of(Wire.of("EMAIL_ERROR", cause instanceof IllegalArgumentException ? cause.getMessage() : "Account service is temporarily unavailable. Please retry; contact Discord support if it continues."))); } finally { authPending.set(false); done.countDown(); } }); done.await(); }
      catch (RejectedExecutionException busy) { authPending.set(false); send(List.of(Wire.of("EMAIL_ERROR", "Account service is busy. Try again shortly."))); }
    }
    /**
     * Called by the reader, the authentication workers and the world thread.
     */
    public void send(List<Wire.Frame> rows) {
      if (rows.stream().anyMatch(row -> row.op().equals("WELCOME"))) {
        // Passing WELCOME is what signs the session in; the timeout rises to 10 minutes and the
        // sign-in deadline stops being checked.
        authenticated = true;
        try { socket.setSoTimeout(600_000); } catch (SocketException closing) { close(); }
      }
      ArrayList<Wire.Frame> stamped = new ArrayList<>(rows.size() + 1);
      // Each batch carries a SERVER_TIME row with epoch milliseconds and the server's zone id:
      // after HELLO on the first batch, at the front of all others.
      if (!rows.isEmpty() && rows.get(0).op().equals("HELLO")) { stamped.addAll(rows); stamped.add(Wire.of("SERVER_TIME", System.currentTimeMillis(), ZoneId.systemDefault().getId())); }
      else { stamped.add(Wire.of("SERVER_TIME", System.currentTimeMillis(), ZoneId.systemDefault().getId())); stamped.addAll(rows); }
      // offer never blocks; rows are dropped after the session ends, and a full queue closes the
      // session.
      if (!ended.get() && !outbound.offer(List.copyOf(stamped))) close();
    }
    /**
     * Runs once. Closing the socket unblocks the reader, and the interrupts wake the writer's
     * take() and a rate-limit sleep. The disconnect is queued on the world thread; if that
     * executor has already stopped, the session is only removed.
     */
    @Override public void close() {
      if (!ended.compareAndSet(false, true)) return;
      try { socket.close(); } catch (IOException ignored) {}
      if (writer != null) writer.interrupt(); if (reader != null) reader.interrupt();
      try { engine.execute(() -> { try { game.disconnect(this); } finally { sessions.remove(this); } }); }
      catch (RejectedExecutionException stopped) { sessions.remove(this); }
    }
  }
  /**
   * Stops the update host, payments, the listener and the sign-in workers first, so no new work
   * arrives; then it saves the game on the world thread with a 5-second limit, closes every
   * session, stops the world and releases main.
   */
  @Override public void close() {
    if (!closed.compareAndSet(false, true)) return;
    if (updateHost != null) updateHost.close();
    if (game.payments != null) game.payments.close();
    try { listener.close(); } catch (IOException ignored) {}
    authentication.shutdownNow();
    // A failed or slow shutdown is printed, and the rest of the teardown still runs.
    try { engine.submit(game::shutdown).get(5, TimeUnit.SECONDS); }
    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    catch (java.util.concurrent.ExecutionException | TimeoutException e) { System.err.println("Shutdown persistence error: " + e.getMessage()); }
    for (Session session : sessions) session.close();
    engine.shutdownNow();
    stopCompleted.countDown();
  }
  public static void main(String[] arguments) throws Exception {
    System.out.println("TitanSwords & Sorcery server release 61; content package 61.");
    // The base folder comes from the ds.home system property, or the current folder if it is
    // unset; server.properties must exist there.
    Path root = Path.of(System.getProperty("ds.home", "."));
    Properties configuration = new Properties();
    try (Reader configurationReader = Files.newBufferedReader(root.resolve("server.properties"))) { configuration.load(configurationReader); }
    // A first command-line argument overrides the configured port.
    int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : Integer.parseInt(configuration.getProperty("port", "7777"));
    Path saves = root.resolve(configuration.getProperty("saves", "runtime/accounts"));
    String bind = configuration.getProperty("bind", "0.0.0.0");
    SSLContext tls = null;
    if (Boolean.parseBoolean(configuration.getProperty("tls.enabled", "false"))) {
      // The password file is stripped of surrounding whitespace before use.
      char[] password = Files.readString(root.resolve(configuration.getProperty("tls.passwordFile", "runtime/tls/server-password.txt"))).strip().toCharArray();
      tls = TransportSecurity.server(root.resolve(configuration.getProperty("tls.keyStore", "runtime/tls/server.p12")), password);
    }
    // 0 turns backups off; otherwise 1 to 168 hours, for example 24 gives 86400000 ms.
    int backupHours = Integer.parseInt(configuration.getProperty("backup.intervalHours", "0"));
    if (backupHours < 0 || backupHours > 168) throw new IllegalArgumentException("Backup interval must be 0–168 hours");
    BackupService backups = backupHours > 0 ? new BackupService(root, backupHours * 3_600_000L, System.currentTimeMillis()) : null;
    // Timed rounds are always on here; the attempt limit defaults to 20.
    Server server = new Server(root.resolve("data"), saves, port, LocalDate.parse(configuration.getProperty("cutoff", "2012-12-31")), true, bind, configuration.getProperty("world", "test-rooms.tsv"), tls, Integer.parseInt(configuration.getProperty("auth.attemptsPerMinute", "20")));
    server.game.backups = backups;
    if (Boolean.parseBoolean(configuration.getProperty("updates.enabled", "false"))) {
      // If the update host fails to start, the server is closed before the error is rethrown.
      try { server.updateHost = new UpdateHost(root.resolve(configuration.getProperty("updates.directory", "public-updates")), configuration.getProperty("updates.bind", bind), Integer.parseInt(configuration.getProperty("updates.port", "7778"))); System.out.println("Client updates listening on port " + server.updateHost.port()); }
      catch (Exception failure) { server.close(); throw failure; }
    }
    // The payment properties file is optional; without it the properties stay empty.
    Properties paypal = new Properties(); Path paypalFile = root.resolve("runtime/paypal.properties");
      if (Files.isRegularFile(paypalFile)) try (Reader reader = Files.newBufferedReader(paypalFile)) { paypal.load(reader); }
      // Credits and name lookups are submitted to the world thread, with waits of 30 and 10
      // seconds, so game state changes there.
      try { server.game.payments = new EmporiumPayments(root.resolve("runtime/payments"), root.resolve("website-store"), paypal,
        (name, item, amount) -> server.engine.submit(() -> { PaymentCredits.apply(server.game, name, item, amount); return null; }).get(30, TimeUnit.SECONDS),
        name -> server.engine.submit(() -> { String login = server.game.store.resolveName(name); require(server.game.store.load(login) != null, "No character exists with that name."); return login; }).get(10, TimeUnit.SECONDS));
        // Estate fulfilment runs on the world thread in the same way, with a 30-second wait.
        server.game.payments.estateCredit = (order, name, item, amount) -> server.engine.submit(() -> { server.game.estates.fulfil(name, item, amount, System.currentTimeMillis()); return null; }).get(30, TimeUnit.SECONDS);
      server.game.payments.listen(Integer.parseInt(configuration.getProperty("payments.port", "7779")));
      System.out.println("Emporium checkout listening locally on port " + configuration.getProperty("payments.port", "7779") + "; PayPal " + (server.game.payments.enabled() ? "configured" : "not configured"));
      }
    catch (Exception failure) { server.close(); throw failure; }
    // close() ignores repeat calls, so the hook is harmless after a restart-driven close.
    Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    System.out.println("TitanSwords & Sorcery Java server — cutoff " + server.game.rules.cutoff() + " — listening on " + bind + ":" + server.port());
    System.out.println("Transport: " + (tls == null ? "plain TCP" : "TLS 1.3"));
    System.out.println("World: " + configuration.getProperty("world", "test-rooms.tsv") + " (reconstruction; historical parity incomplete). Saves: " + saves.toAbsolutePath());
    System.out.println("Live mobs loaded: " + server.game.mobs.size() + " across " + server.game.mobs.values().stream().map(mob -> mob.region).distinct().count() + " areas.");
    // The accept thread ends only after close(); a restart then waits for the full teardown and
    // exits with status 75.
    server.acceptThread.join();
    if (server.game.restartRequested) { server.stopCompleted.await(); System.exit(75); }
  }
}
