/*
 * Runs timed player-versus-player tournaments by level bracket. Players pay gold to join and wait
 * in a hall, and a periodic tick moves each round through registration, preparation, random
 * movement, duel and free-for-all stages until it finishes. Which players are still in play is
 * kept in memory. Each account's premium map records its round and where to send it back. The
 * shared Properties state holds monthly points, prize pools and scheduling marks and is saved
 * through the game store. Combat, chat, movement and command hooks use membership to limit what
 * participants may do, and earlier months' pools are paid out to top scorers once a new month
 * begins.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.melvazo.net.Wire;

final class AutomaticTournaments {
  /**
   * Item id given on entry; join adds it only when the account holds none, so one ticket serves
   * every entry.
   */
  static final String TICKET = "tournament_ticket";
  /**
   * Season months, weekday checks and scheduling hours are all read in this zone.
   */
  static final ZoneId ZONE = ZoneId.of("Europe/Helsinki");
  static final long MINUTE = 60_000L;
  /**
   * Indexed by phase number 0 to 5, the same numbering Round.phase and the marks in deadline use.
   */
  static final String[] PHASES = {
    "Registration",
    "Prepare for battle",
    "Random movement",
    "Duel",
    "Free for all",
    "Finished"
  };

  /**
   * Operations a member may still send; command rejects every other op while the account is in
   * play.
   */
  static final Set<String> ACTIONS =
      Set.of(
          "LOOK",
          "CAST",
          "MACRO_CAST",
          "SPELL_KEY",
          "SPELL_BIND",
          "ATTACK",
          "STOP",
          "FLEE",
          "MOVE",
          "REST",
          "EQUIP",
          "UNEQUIP",
          "INVENTORY_MOVE",
          "USE",
          "QUIT",
          "SAY");

  /**
   * One tournament for a level range. members holds those still in play, in join order; entered
   * keeps everyone who ever joined, so a player who left or was eliminated cannot join again.
   */
  static final class Round {
    final String id;
    final int min, max;
    final long start;
    /**
     * Stored stage, advanced only by tick; phase(now) gives what it should be from elapsed time.
     */
    int phase;
    final Set<String> members = new LinkedHashSet<>(), entered = new HashSet<>();

    Round(String id, int min, int max, long start) {
      this.id = id;
      this.min = min;
      this.max = max;
      this.start = start;
    }

    /**
     * Registration lasts 20 minutes, then stages of 2, 5, 5 and 3 minutes, and the round counts as
     * finished from minute 35; at 23 minutes elapsed this returns 2.
     */
    int phase(long now) {
      long e = now - start;
      return e < 20 * MINUTE
          ? 0
          : e < 22 * MINUTE ? 1 : e < 27 * MINUTE ? 2 : e < 32 * MINUTE ? 3 : e < 35 * MINUTE ? 4 : 5;
    }

    /**
     * End time of the stored stage; phase 5 repeats 35 so every phase from 0 to 5 has a mark.
     */
    long deadline() {
      long[] marks = {20, 22, 27, 32, 35, 35};
      return start + marks[phase] * MINUTE;
    }
  }

  final Game game;
  /**
   * Keyed by round id and kept in insertion order, so join picks the earliest opened round that
   * fits.
   */
  final Map<String, Round> rounds = new LinkedHashMap<>();
  /**
   * Persistent keys follow score.month.name, level.month.name, name.name, pool.month,
   * settled.month, award.month.name and scheduled.start-level, with names encoded by key.
   */
  final Properties state;
  /**
   * Reward item ids mapped to values; state sends each one with the item's name.
   */
  Map<String, Integer> rewards;

  /**
   * Room id of the waiting hall; the nine arena chambers take the next nine ids.
   */
  static final int WAITING = 1_800_000_000;

  /**
   * Loads saved state and reward offers, then registers the arena rooms, so they exist before any
   * round opens.
   */
  AutomaticTournaments(Game game) throws IOException {
    this.game = game;
    state = game.store.tournaments();
    rewards = TournamentRewards.offers(game);
    installArena(game.world);
  }

  /**
   * Chamber i gets grid position ((i - 1) % 3, (i - 1) / 3), so chamber 5 sits at (1, 1) in a
   * three by three layout; put replaces any room already at these ids.
   */
  void installArena(World world) {
    world.rooms.put(
        WAITING,
        new World.Room(
            WAITING, "Hall of the Nine Trials", "INN", 0, 0, Map.of(), "Tournament", 0, -1, 0, false, false));
    for (int i = 1; i <= 9; i++)
      world.rooms.put(
          WAITING + i,
          new World.Room(
              WAITING + i,
              "Trial chamber " + i,
              "ARENA",
              (i - 1) % 3,
              (i - 1) / 3,
              Map.of(),
              "Tournament",
              0,
              -1,
              0,
              false,
              false));
  }

  /**
   * Nine chamber ids in order; element 0 is chamber 1, where the duel and later stages gather
   * everyone.
   */
  List<Integer> cells() {
    return IntStream.rangeClosed(1, 9).map(i -> WAITING + i).boxed().toList();
  }

  /**
   * URL-safe unpadded Base64 has no dot, so the encoded name cannot break the dot-separated
   * property keys, and lastIndexOf('.') recovers it later.
   */
  static String key(String s) {
    return Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Null when the account has no stored round id or the round has already been dropped from
   * rounds.
   */
  Round round(Account account) {
    String id = account.premium.get("tournament.round");
    return id == null ? null : rounds.get(id);
  }

  /**
   * An eliminated player keeps the round id until restore clears it, so this checks members and
   * not only the id.
   */
  boolean member(Account account) {
    Round round = round(account);
    return round != null && round.members.contains(account.name);
  }

  /**
   * Year-month text in yyyy-MM form, which sorts as text in time order; settle relies on that when
   * it compares months.
   */
  String season(long now) {
    return YearMonth.from(Instant.ofEpochMilli(now).atZone(ZONE)).toString();
  }

  /**
   * floor(10 × (1.7 × level)^1.75), with levels below 1 treated as 1; level 1 gives 1.7^1.75 ≈
   * 2.53, so the fee is 25 gold.
   */
  BigInteger fee(int level) {
    return BigInteger.valueOf((long) Math.floor(Math.pow(1.7 * Math.max(1, level), 1.75) * 10));
  }

  /**
   * Zero when the player has no score this season.
   */
  long points(String season, String name) {
    return Long.parseLong(state.getProperty("score." + season + "." + key(name), "0"));
  }

  /**
   * Sunday points double, so a 2 point win stores 4. The name is saved under its encoded key and
   * the current level per season, because settle needs both to rank and weigh shares.
   * multiplyExact and addExact throw on overflow instead of wrapping.
   */
  void points(Account account, int amount, long now) {
    var day = Instant.ofEpochMilli(now).atZone(ZONE).getDayOfWeek();
    if (day == DayOfWeek.SUNDAY) amount = Math.multiplyExact(amount, 2);
    String season = season(now), encoded = key(account.name);
    state.setProperty("name." + encoded, account.name);
    state.setProperty("level." + season + "." + encoded, Integer.toString(account.level));
    state.setProperty(
        "score." + season + "." + encoded,
        Long.toString(Math.addExact(points(season, account.name), amount)));
  }

  /**
   * The overlap test rejects any range that meets an unfinished round; with a 115–140 round
   * active, 101–120 fails because 101 ≤ 140 and 120 ≥ 115. tick relies on this failure to skip a
   * bracket.
   */
  void open(int min, int max, long start) throws IOException {
    Game.require(min <= max, "Minimum level must not exceed maximum.");
    Game.require(!cells().isEmpty(), "Tournament arena is unavailable in this world.");
    Game.require(
        rounds.values().stream()
            .noneMatch(active -> active.phase < 5 && min <= active.max && max >= active.min),
        "A tournament for those levels is already active.");
    // The id joins start and minimum level, so opening the same pair again is ignored silently.
    String id = start + "-" + min;
    if (rounds.containsKey(id)) return;
    rounds.put(id, new Round(id, min, max, start));
    game.announcement(
        "Tournament registration: levels " + min + "–" + max + ". Join within 20:00 using the Tournaments menu or \\tournament_join.");
  }

  /**
   * All checks run before anything changes, so a refused join leaves the account as it was. After
   * that the fee is charged, and return room, hp, mana and round id go into premium for restore.
   * The player leaves their social group, stops combat and activities and moves to the hall. The
   * fee joins this month's pool, then state and account are saved together.
   */
  void join(Game.Player player, long now) throws IOException {
    Account account = player.account;
    Game.require(!member(account), "You are already registered.");
    Game.require(player.target.isEmpty() && account.hp > 0, "Finish combat before joining.");
    Round round =
        rounds.values().stream()
            .filter(active -> active.phase(now) == 0 && account.level >= active.min && account.level <= active.max)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No tournament is registering for your level."));
    Game.require(!round.entered.contains(account.name), "You cannot re-enter this tournament.");
    Game.require(
        !player.invulnerable && !player.invisible,
        "Disable administrator invulnerability and invisibility before entering.");
    BigInteger cost = fee(account.level);
    Game.require(account.gold.compareTo(cost) >= 0, "Entry costs " + cost + " gold.");
    if (account.count(TICKET) == 0) account.add(TICKET, 1);
    account.gold = account.gold.subtract(cost);
    account.premium.put("tournament.return", Integer.toString(account.room));
    account.premium.put("tournament.hp", Integer.toString(account.hp));
    account.premium.put("tournament.mp", Integer.toString(account.mana));
    account.premium.put("tournament.round", round.id);
    game.social.removeMember(game, account.name);
    game.clearCombat(player);
    player.mowing = player.fishing = false;
    player.lab.clear();
    account.room = WAITING;
    round.members.add(account.name);
    round.entered.add(account.name);
    String pot = "pool." + season(now);
    // The pool is kept as decimal text, so it can grow past any long.
    state.setProperty(pot, new BigInteger(state.getProperty(pot, "0")).add(cost).toString());
    game.store.saveTournaments(state, account);
    game.event(player, "Entered tournament for " + cost + " gold. Your ticket is reusable. Leaving or disconnecting forfeits this entry.");
  }

  /**
   * Returns early unless a return room is stored, so a second call changes nothing. A room no
   * longer in the world falls back to the world's birth room. Saved hp is raised to at least 1 and
   * mana to at least 0. The cup bonus key is left in place.
   */
  void restore(Game.Player player) {
    Account account = player.account;
    if (!account.premium.containsKey("tournament.return")) return;
    game.clearCombat(player);
    int room = Integer.parseInt(account.premium.remove("tournament.return"));
    account.room = game.world.rooms.containsKey(room) ? room : game.world.birth;
    account.hp = Math.max(1, Integer.parseInt(account.premium.getOrDefault("tournament.hp", "1")));
    account.mana = Math.max(0, Integer.parseInt(account.premium.getOrDefault("tournament.mp", "0")));
    account.premium.remove("tournament.hp");
    account.premium.remove("tournament.mp");
    account.premium.remove("tournament.round");
  }

  /**
   * Membership is read before leave clears it; an active member then goes to their own birth room
   * instead of the room restore chose, and is saved again.
   */
  void disconnect(Game.Player player) throws IOException {
    boolean active = member(player.account);
    leave(player);
    if (active) {
      player.account.room =
          game.world.rooms.containsKey(player.account.birth)
              ? player.account.birth
              : game.world.birth;
      game.store.save(player.account);
    }
  }

  /**
   * Also safe for non-members, where restore returns early; the account is saved either way.
   */
  void leave(Game.Player player) throws IOException {
    Round round = round(player.account);
    if (round != null) round.members.remove(player.account.name);
    restore(player);
    game.store.save(player.account);
  }

  /**
   * Returns false and changes nothing when the loser is not in play. The winner may be null, and
   * scores 2 points (4 on Sundays) only when in the same round; either way the loser is restored
   * and saved.
   */
  boolean defeated(Game.Player winner, Game.Player loser, long now) throws IOException {
    Round round = round(loser.account);
    if (round == null || !round.members.contains(loser.account.name)) return false;
    round.members.remove(loser.account.name);
    if (winner != null && round(winner.account) == round) {
      points(winner.account, 2, now);
      game.announcement(
          winner.account.label() + " defeated " + loser.account.label() + " in the tournament.");
    }
    restore(loser);
    game.event(loser, "You were eliminated. Equipment, gold and experience are retained.");
    game.store.saveTournaments(
        state,
        winner == null ? new Account[] {loser.account} : new Account[] {winner.account, loser.account});
    return true;
  }

  /**
   * Two players outside tournaments fight as usual. A participant may only fight an in-play member
   * of the same round, during the random movement, duel or free-for-all stages. Before
   * free-for-all each side's target must be empty or the other player, so a third player cannot
   * join a fight.
   */
  boolean allows(Game.Player left, Game.Player right) {
    Round a = round(left.account), b = round(right.account);
    if (a == null && b == null) return true;
    if (a == null || a != b || !a.members.contains(left.account.name) || !a.members.contains(right.account.name))
      return false;
    if (a.phase < 2 || a.phase > 4) return false;
    return a.phase == 4
        || ((left.target.isEmpty() || left.target.equals(game.pvp.id(right)))
            && (right.target.isEmpty() || right.target.equals(game.pvp.id(left))));
  }

  boolean freeForAll(Account account) {
    Round round = round(account);
    return round != null && round.phase == 4;
  }

  /**
   * True for two different players when left is in play and both accounts point to the same round.
   */
  boolean opponent(Game.Player left, Game.Player right) {
    return left != right && member(left.account) && round(left.account) == round(right.account);
  }

  /**
   * Also true when both accounts resolve to no round, since null equals null here.
   */
  boolean sameMatch(Game.Player left, Game.Player right) {
    return (!member(left.account) && !member(right.account)) || round(left.account) == round(right.account);
  }

  // Hides the names of fellow participants from a tournament member's chat.
  String message(Game.Player speaker, String message) {
    if (!member(speaker.account)) return message;
    for (Game.Player other : game.players.values()) {
      if (!opponent(speaker, other)) continue;
      for (String name : List.of(other.account.label(), other.account.name)) {
        // Only whole names match: no letter, digit or underscore may stand on either side, so
        // "Ann" is replaced in "hi Ann!" but not in "Anna". Pattern.quote makes regex symbols in
        // names literal.
        message = message.replaceAll("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name) + "(?![\\p{L}\\p{N}_])", "Participant");
      }
    }
    return message;
  }

  /**
   * false lets normal movement apply to non-participants. Members are moved only in stage 2, to a
   * random chamber other than the current one, which leaves eight choices.
   */
  boolean move(Game.Player player) {
    Round round = round(player.account);
    if (round == null) return false;
    Game.require(round.phase == 2, "Movement is closed during this tournament stage.");
    List<Integer> rooms = cells().stream().filter(room -> room != player.account.room).toList();
    Game.require(!rooms.isEmpty(), "No tournament exit.");
    game.clearCombat(player);
    player.account.room = rooms.get(game.random.nextInt(rooms.size()));
    return true;
  }

  /**
   * Frames from non-members pass untouched. A SAY starting with a backslash counts as a command,
   * and only tournament commands and the two listed pass.
   */
  void command(Game.Player player, Wire.Frame frame) {
    if (!member(player.account)) return;
    Game.require(ACTIONS.contains(frame.op()), "That action is unavailable during a tournament.");
    if (frame.op().equals("SAY") && frame.at(0).startsWith("\\"))
      Game.require(
          frame.at(0).startsWith("\\tournament")
              || frame.at(0).equals("\\tourney")
              || frame.at(0).equals("\\nomelee"),
          "Leave the tournament before using this command.");
    if (frame.op().equals("ATTACK"))
      Game.require(frame.at(0).startsWith("player:"), "Only tournament opponents may be attacked here.");
    if (frame.op().equals("USE"))
      Game.require(
          Set.of("11631", "11632").contains(frame.at(0)) || frame.at(0).startsWith("elixir_"),
          "Only life and mana potions may be used during this tournament.");
  }

  /**
   * The unexpired cup bonus adds 5%. In free-for-all the factor falls linearly from 1 at minute
   * 32: at 33.5 minutes it is 1 − 0.9 × 0.5 = 0.55. The result is never below 1.
   */
  int capacity(Account account, int amount, long now) {
    double multiplier =
        Long.parseLong(account.premium.getOrDefault("tournament.cup.until", "0")) > now ? 1.05 : 1;
    Round round = round(account);
    // During free for all the capacity shrinks as the stage goes on, down to a tenth.
    if (round != null && round.phase == 4)
      multiplier *= Math.max(0.1, 1 - 0.9 * (now - round.start - 32 * MINUTE) / (3.0 * MINUTE));
    return Math.max(1, Magic.bounded(amount * multiplier));
  }

  /**
   * Only members online right now are rewarded. The cup bonus lasts 86,400,000 ms, and capacity
   * reads it. Setting phase 5 makes the next tick drop the round.
   */
  void finish(Round round, long now) throws IOException {
    List<Account> winners = new ArrayList<>();
    for (String name : new ArrayList<>(round.members)) {
      Game.Player winner = game.groupCombat.player(name);
      if (winner == null) continue;
      points(winner.account, 1, now);
      winner.account.premium.put("tournament.cup.until", Long.toString(now + 86_400_000L));
      game.event(winner, "Tournament victory! One point and +5% maximum HP and MP for 24 hours.");
      restore(winner);
      winners.add(winner.account);
    }
    round.members.clear();
    round.phase = 5;
    game.store.saveTournaments(state, winners.toArray(Account[]::new));
  }

  /**
   * Order matters: earlier seasons are settled first, then scheduled rounds open, then rounds
   * advance.
   */
  void tick(long now) throws IOException {
    if (cells().isEmpty() || game.testing.integer("tournaments.enabled", 1) == 0) return;
    ZonedDateTime zoned = Instant.ofEpochMilli(now).atZone(ZONE);
    settle(now);
    // Automatic rounds open only in the first 20 minutes of the listed hours, never on Saturdays
    // and never from day 28 of the month.
    if (zoned.getDayOfWeek() != DayOfWeek.SATURDAY
        && zoned.getDayOfMonth() < 28
        && zoned.getMinute() < 20) {
      // The hour picks which bracket minimum levels open; hours not listed open none.
      int[] due =
          switch (zoned.getHour()) {
            case 0, 7, 13, 18 -> new int[] {101, 181, 261};
            case 1, 8, 19 -> new int[] {121, 201, 301};
            case 2, 9, 20 -> new int[] {141, 221, 341};
            // Configured brackets whose minimum is at most 100 or one of the listed levels.
            case 3, 10, 14, 21 ->
                game.tournamentRanges.brackets.stream()
                    .mapToInt(TournamentRanges.Bracket::min)
                    .filter(
                        level ->
                            level <= 100
                                || Set.of(
                                        119,
                                        139,
                                        179,
                                        199,
                                        219,
                                        239,
                                        259,
                                        279,
                                        299,
                                        339)
                                    .contains(level))
                    .toArray();
            case 5, 11, 16, 22 -> new int[] {241, 281, 360};
            case 6, 12, 17, 23 -> new int[] {400, 440, 480};
            default -> new int[0];
          };
      // Start is the top of the hour, so a round opened at minute 12 has already used 12 of its 20
      // registration minutes.
      long start = zoned.withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
      for (int level : due) {
        // The mark is set only after open succeeds. A blocked bracket is tried again on later
        // ticks in the window, and an opened one is never opened twice.
        String mark = "scheduled." + start + "-" + level;
        if (state.containsKey(mark)) continue;
        // Levels with no configured bracket are skipped and not marked.
        TournamentRanges.Bracket bracket =
            game.tournamentRanges.brackets.stream().filter(b -> b.min() == level).findFirst().orElse(null);
        if (bracket != null) {
          try {
            open(bracket.min(), bracket.max(), start);
          } catch (IllegalArgumentException staffRound) {
            continue; // a round that staff opened for those levels runs: the bracket waits, the server goes on
          }
          state.setProperty(mark, "true");
          game.store.saveTournaments(state);
        }
      }
    }
    // Loops over a copy because rounds are removed inside; a round finished on an earlier tick is
    // dropped here.
    for (Round round : new ArrayList<>(rounds.values())) {
      if (round.phase == 5) {
        rounds.remove(round.id);
        continue;
      }
      int phase = round.phase(now);
      if (phase != round.phase) {
        // At the end of registration each online registrant earns 1 point, or 3 when fewer than
        // two signed up. In that case the lone entrant is restored and the round ends as
        // cancelled.
        if (round.phase == 0) {
          List<Account> registered = new ArrayList<>();
          for (String name : round.members) {
            Game.Player registrant = game.groupCombat.player(name);
            if (registrant != null) {
              points(registrant.account, round.members.size() < 2 ? 3 : 1, now);
              registered.add(registrant.account);
            }
          }
          game.store.saveTournaments(state, registered.toArray(Account[]::new));
          if (round.members.size() < 2) {
            for (String name : new ArrayList<>(round.members)) {
              Game.Player registrant = game.groupCombat.player(name);
              if (registrant != null) {
                restore(registrant);
                game.event(registrant, "Tournament cancelled: fewer than two participants. Three points awarded.");
                game.store.save(registrant.account);
              }
            }
            round.members.clear();
            round.phase = 5;
            continue;
          }
        }
        round.phase = phase;
        // On every stage change combat is cleared. Random movement puts each member in a random
        // chamber, and the duel and later stages gather everyone in the first chamber.
        for (String name : round.members) {
          Game.Player player = game.groupCombat.player(name);
          if (player == null) continue;
          game.clearCombat(player);
          if (phase == 2) player.account.room = cells().get(game.random.nextInt(cells().size()));
          if (phase >= 3) player.account.room = cells().get(0);
          game.event(player, "Tournament: " + PHASES[phase] + ".");
        }
      }
      // Once fighting begins, a single remaining member wins at once.
      if (round.phase >= 2 && round.members.size() == 1) {
        finish(round, now);
        continue;
      }
      if (round.phase == 5) {
        // At time-out only the participant with the highest share of health wins.
        if (round.members.size() > 1) {
          // Sorts by health share, highest first, then by name, and keeps the first; at 50/100
          // against 80/200 the first wins with 0.5 over 0.4. Everyone else leaves as if
          // forfeiting.
          for (Game.Player loser :
              round.members.stream()
                  .map(game.groupCombat::player)
                  .filter(Objects::nonNull)
                  .sorted(
                      Comparator.comparingDouble(
                              (Game.Player player) ->
                                  -(double) player.account.hp / Math.max(1, game.maxHp(player.account)))
                          .thenComparing(player -> player.account.name))
                  .skip(1)
                  .toList()) leave(loser);
        }
        finish(round, now);
      }
    }
  }

  /**
   * Collects every month before the current one that has a pool and no settled mark; the TreeSet
   * pays them oldest first.
   */
  void settle(long now) throws IOException {
    String current = season(now);
    Set<String> monthsSorted = new TreeSet<>();
    for (String s : state.stringPropertyNames())
      if (s.startsWith("pool.")) {
        String m = s.substring(5);
        if (m.compareTo(current) < 0 && !state.containsKey("settled." + m)) monthsSorted.add(m);
      }
    for (String month : monthsSorted) {
      // Top 20 names by that month's points, ties broken by name; scores whose name key is missing
      // are dropped.
      List<String> top = state.stringPropertyNames().stream()
          .filter(s -> s.startsWith("score." + month + "."))
          .map(s -> state.getProperty("name." + s.substring(s.lastIndexOf('.') + 1)))
          .filter(Objects::nonNull)
          .sorted(Comparator.comparingLong((String s) -> -points(month, s)).thenComparing(s -> s))
          .limit(20)
          .toList();
      BigInteger total = BigInteger.ZERO;
      Map<String, BigInteger> shares = new LinkedHashMap<>();
      for (String name : top) {
        // Share is points × the level stored for that month, so 10 points at level 50 weighs the
        // same as 5 at level 100.
        BigInteger share =
            BigInteger.valueOf(points(month, name))
                .multiply(
                    BigInteger.valueOf(
                        Long.parseLong(
                            state.getProperty("level." + month + "." + key(name), "1"))));
        shares.put(name, share);
        total = total.add(share);
      }
      BigInteger pool = new BigInteger(state.getProperty("pool." + month, "0")), paid = BigInteger.ZERO;
      List<Account> saved = new ArrayList<>();
      for (var share : shares.entrySet()) {
        Game.Player online = game.groupCombat.player(share.getKey());
        Account account = online == null ? game.store.load(share.getKey()) : online.account;
        if (account == null) continue;
        // Integer division rounds down: a pool of 100 split 1:2 pays 33 and 66, and the 1 left
        // over, plus shares of accounts that could not be loaded, stays unpaid.
        BigInteger award = total.signum() == 0 ? BigInteger.ZERO : pool.multiply(share.getValue()).divide(total);
        account.gold = account.gold.add(award);
        paid = paid.add(award);
        state.setProperty("award." + month + "." + key(account.name), award.toString());
        saved.add(account);
        if (online != null)
          game.event(online, "Tournament season " + month + ": awarded " + award + " gold.");
      }
      // The settled mark stops later ticks from paying this month again.
      state.setProperty("settled." + month, "true");
      // Whatever was not paid out carries over into the current season's pool.
      state.setProperty(
          "pool." + current,
          new BigInteger(state.getProperty("pool." + current, "0"))
              .add(pool.subtract(paid))
              .toString());
      game.store.saveTournaments(state, saved.toArray(Account[]::new));
    }
  }

  /**
   * Remaining time counts down to the stored stage's deadline as minutes:seconds, so 90 seconds
   * left shows 1:30.
   */
  void info(Game.Player player, long now) {
    game.event(
        player,
        "Tournament points this month: "
            + points(season(now), player.account.name)
            + ". Entry: "
            + fee(player.account.level)
            + " gold. \\tournament_join / \\tournament_leave.");
    for (Round round : rounds.values())
      if (round.phase < 5)
        game.event(
            player,
            "Levels "
                + round.min
                + "–"
                + round.max
                + ": "
                + PHASES[round.phase]
                + "; "
                + Math.max(0, (round.deadline() - now) / MINUTE)
                + ":"
                + String.format(Locale.ROOT, "%02d", (Math.max(0, (round.deadline() - now) / 1000L) % 60))
                + " remaining; "
                + round.members.size()
                + " entrants.");
  }

  /**
   * Builds client frames: quest point state, then balance, fee and membership, the top 20 ranks
   * numbered from 1, reward offers, and a Heroes Luck offer while the account's chosen item is
   * still offered. Last comes each unfinished round with seconds remaining.
   */
  void state(Game.Player player, List<Wire.Frame> frames) {
    QuestPointRewards.state(game, player, frames);
    long now = System.currentTimeMillis();
    frames.add(
        Wire.of(
            "TOURNAMENT_POINTS",
            TournamentRewards.balance(game, player.account, now),
            fee(player.account.level),
            member(player.account)));
    String month = season(now);
    int rank = 0;
    // Same ranking rule as settle, so the list shown matches who would be paid.
    for (String name :
        state.stringPropertyNames().stream()
            .filter(s -> s.startsWith("score." + month + "."))
            .map(s -> state.getProperty("name." + s.substring(s.lastIndexOf('.') + 1)))
            .filter(Objects::nonNull)
            .sorted(Comparator.comparingLong((String s) -> -points(month, s)).thenComparing(s -> s))
            .limit(20)
            .toList()) frames.add(Wire.of("TOURNAMENT_RANK", ++rank, name, points(month, name)));
    for (var offer : rewards.entrySet())
      frames.add(
          Wire.of(
              "TOURNAMENT_REWARD", offer.getKey(), game.world.items.get(offer.getKey()).name(), offer.getValue()));
    String luck = player.account.premium.get("tournament.luck");
    if (luck != null && rewards.containsKey(luck))
      frames.add(
          Wire.of(
              "TOURNAMENT_REWARD",
              "heroes_luck",
              "Heroes Luck: " + game.world.items.get(luck).name(),
              TournamentRewards.luckPrice(game)));
    for (Round round : rounds.values())
      if (round.phase < 5)
        frames.add(
            Wire.of(
                "TOURNAMENT",
                round.min,
                round.max,
                PHASES[round.phase],
                Math.max(0, (round.deadline() - now) / 1000L),
                round.members.size()));
  }
}
