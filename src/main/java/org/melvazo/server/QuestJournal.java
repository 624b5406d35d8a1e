/*
 * Loads quest definitions from tab-separated files in a data directory and runs each player's
 * quest lifecycle: accepting, counting progress from kills, room visits, carried items, faith XP
 * or level, completing with rewards, abandoning, failing, and reporting state as wire frames. All
 * per-player quest state lives in the account's premium string map under keys of the form
 * quest.<id>.<name> (status, count, deadline, baseline, next), built by key() and read back
 * through number() and status(). The constructor, including validate(), must finish before other
 * methods run, since they rely on prerequisites, finish rooms and cycle chains having been
 * checked. A cycle links a chain's first and last quest so the whole chain can be restarted after
 * a wait.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

final class QuestJournal {
 /**
  * One row of quests.tsv in column order; previous is the id that must be complete first (empty
  * for none), value is the reward amount, cooldown is in seconds, and death makes an active quest
  * fail when the player dies.
  */
 record Quest(String id, String name, String giver, int room, int level, String faith, int faithLevel,
   String previous, String type, String target, String region, int amount, String reward,
   long value, String item, int cooldown, boolean death, String text) {}
 /**
  * Overrides where and to whom a quest is handed in; seconds above zero puts a time limit on the
  * quest, counted from acceptance.
  */
 record Destination(int room, String name, int seconds) {}
 /**
  * Links the first and last quest of a repeatable chain; seconds is the minimum wait after
  * finishing the last quest.
  */
 record Cycle(String first, String last, int seconds) {}
 /**
  * Loaded quests in file order, which is the order kill, visit, death and state walk them.
  */
 final Map<String, Quest> quests = new LinkedHashMap<>();
  final Map<String, Destination> destinations = new HashMap<>();
  /**
   * Keyed by the chain's first quest, so lookups by a chain's last quest have to scan the values.
   */
  final Map<String, Cycle> cycles = new HashMap<>();
 /**
  * Quest id to item to the minimum count the player is topped up to on acceptance.
  */
 final Map<String, Map<String, Integer>> provisions = new HashMap<>();
 /**
  * Every id read from quests.tsv, including quests skipped because their room is not in the world,
  * so the other files can name skipped quests without failing.
  */
 final Set<String> declared = new HashSet<>();
 final Map<String, Long> bonusGold = new HashMap<>();
 final Game game;

 QuestJournal(Game game, Path data) throws IOException { this(game, data, game.world); }

  QuestJournal(Game game, Path data, World world) throws IOException {
   this.game = game;
   Path destinationsFile = data.resolve("quest-routes.tsv");
   if (Files.exists(destinationsFile)) for (var line : Files.readAllLines(destinationsFile))
    if (!line.isBlank() && !line.startsWith("#")) {
     var values = line.split("\t");
     destinations.put(values[0], new Destination(Integer.parseInt(values[1]), values[2], Integer.parseInt(values[3])));
    }
   Path cycleFile = data.resolve("quest-cycles.tsv");
   if (Files.exists(cycleFile)) for (var line : Files.readAllLines(cycleFile))
    if (!line.isBlank() && !line.startsWith("#")) {
     // A later line with the same first quest replaces the earlier cycle.
     var v = line.split("\t"); var c = new Cycle(v[0], v[1], Integer.parseInt(v[2])); cycles.put(c.first, c);
    }
   Path provisionFile = data.resolve("quest-provisions.tsv");
   if (Files.exists(provisionFile)) for (var line : Files.readAllLines(provisionFile))
    if (!line.isBlank() && !line.startsWith("#")) {
     var values = line.split("\t"); var count = Integer.parseInt(values[2]);
     // Each provision must give at least one of an item the world knows.
     if (count < 1 || !world.items.containsKey(values[1])) throw new IOException("Invalid quest provision");
     provisions.computeIfAbsent(values[0], ignored -> new LinkedHashMap<>()).put(values[1], count);
    }
   // Without quests.tsv, validation and bonus gold loading are skipped and no quests exist.
   var file = data.resolve("quests.tsv"); if (!Files.exists(file)) return;
   for (var line : Files.readAllLines(file)) if (!line.isBlank() && !line.startsWith("#")) {
    // The -1 limit keeps trailing empty columns, so rows ending in empty fields still count as 19
    // columns.
    var v = line.split("\t", -1);
    if (v.length != 19) throw new IOException("Invalid quest: " + line);
    var q = new Quest(v[0], v[1], v[2], Integer.parseInt(v[3]), Integer.parseInt(v[4]), v[5], Integer.parseInt(v[6]), v[7],
      v[8], v[9], v[10], Integer.parseInt(v[11]), v[12], Long.parseLong(v[13]), v[14], Integer.parseInt(v[15]),
      Boolean.parseBoolean(v[16]), v[17]);
    // The id is recorded before the room check, so duplicates are caught even between skipped
    // rows.
    if (!declared.add(q.id)) throw new IOException("Duplicate quest " + q.id);
    // A quest whose room is not in the world is dropped without checking its rules.
    if (!world.rooms.containsKey(q.room)) continue;
    if (q.amount < 1 || q.value < 0 || !Set.of("KILL","VISIT","COLLECT","RELIGION","GUILD").contains(q.type) ||
      !Set.of("GOLD","BANK","XP","RELIGION","ITEM").contains(q.reward)) throw new IOException("Invalid quest rules: " + q.id);
    if (q.reward.equals("ITEM") && !world.items.containsKey(q.item)) throw new IOException("Unknown quest reward " + q.item);
    if (quests.putIfAbsent(q.id, q) != null) throw new IOException("Duplicate quest " + q.id);
   }
   validate(world);
   Path bonuses = data.resolve("quest-bonus-gold.tsv");
   if (Files.exists(bonuses)) for (var line : Files.readAllLines(bonuses))
    if (!line.isBlank() && !line.startsWith("#")) {
     var parts = line.split("\t"); if (parts.length != 2) throw new IOException("Invalid bonus quest gold");
     // Bonus gold may name any declared quest, must not be negative, and may be given once per
     // quest.
     var gold = Long.parseLong(parts[1]); if (!declared.contains(parts[0]) || gold < 0 || bonusGold.putIfAbsent(parts[0], gold) != null)
      throw new IOException("Invalid bonus quest gold");
    }
 }

 /**
  * Cross-checks the loaded tables, pruning entries that only concern quests skipped for an unknown
  * room and throwing on anything else that does not resolve.
  */
 void validate(World world) throws IOException {
  for (var id : provisions.keySet())
   if (!declared.contains(id)) throw new IOException("Unknown provision quest: " + id);
  provisions.keySet().removeIf(id -> !quests.containsKey(id));
  // A cycle is dropped only when both ends were declared and both skipped; with one end skipped,
  // the chain walk below throws.
  cycles.values().removeIf(c -> declared.contains(c.first) && declared.contains(c.last)
   && !quests.containsKey(c.first) && !quests.containsKey(c.last));
  for (var quest : quests.values()) {
   if (!quest.previous.isEmpty() && !quests.containsKey(quest.previous))
    throw new IOException("Unknown quest prerequisite: " + quest.id);
   // The finish room comes from the destination override when present, else the giver's room.
   if (!world.rooms.containsKey(finishRoom(quest))) throw new IOException("Unknown quest destination: " + quest.id);
  }
  for (var id : provisions.keySet()) if (!quests.containsKey(id))
   throw new IOException("Unknown provision quest: " + id);
  for (var cycle : cycles.values()) {
   var seen = new HashSet<String>(); var id = cycle.last;
   if (cycle.seconds <= 0) throw new IOException("Invalid quest cycle interval");
   // Walks previous links back from the last quest until the first; a missing quest or a repeated
   // id throws. Example: c.previous = b, b.previous = a, cycle a to c visits c, then b, then stops
   // at a.
   while (!id.equals(cycle.first)) {
    var quest = quests.get(id);
    if (quest == null || !seen.add(id)) throw new IOException("Invalid quest cycle: " + cycle.first);
    id = quest.previous;
   }
   // The walk stops on the first id without looking it up, so its presence is checked here.
   if (!quests.containsKey(cycle.first)) throw new IOException("Unknown cycle start: " + cycle.first);
  }
 }

 /**
  * A chain's first quest is repeatable once the chain's last quest is complete; any other quest
  * only with a cooldown and when it does not end a chain.
  */
 boolean repeatable(Account account, Quest quest) {
  var cycle = cycles.get(quest.id);
  return cycle != null ? status(account, find(cycle.last)).equals("complete") :
   (quest.cooldown > 0 && cycles.values().stream().noneMatch(c -> c.last.equals(quest.id)));
 }

 /**
  * For a completed chain start, the wait comes from the chain's last quest, whose next time
  * complete() sets.
  */
 long next(Account account, Quest quest) {
  var cycle = cycles.get(quest.id);
  return cycle != null && status(account, quest).equals("complete") ?
   number(account, find(cycle.last), "next") : number(account, quest, "next");
 }
 static String normalized(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
 String key(Quest quest, String name) { return "quest." + quest.id + "." + name; }
 /**
  * Reading the status also writes failed into the account once an active quest's deadline has
  * passed, so the change persists.
  */
 String status(Account account, Quest quest) {
  var status = account.premium.getOrDefault(key(quest, "status"), "available");
  var deadline = number(account, quest, "deadline");
  if (status.equals("active") && deadline > 0 && System.currentTimeMillis() > deadline) {
   status = "failed"; account.premium.put(key(quest, "status"), status);
  }
  return status;
 }
 /**
  * Missing or non-numeric values read as 0, meaning no deadline, no cooldown or a zero count.
  */
 long number(Account account, Quest quest, String name) {
  try { return Long.parseLong(account.premium.getOrDefault(key(quest, name), "0")); }
  catch (NumberFormatException bad) { return 0; }
 }
 /**
  * Example: id sun_alliance_moon with faith sun gives the key quest.alliance.sun.
  */
 String alliance(Quest quest) {
  return quest.id.matches("(sun|moon|order|chaos)_alliance_(sun|moon|order|chaos)")
   ? "quest.alliance." + quest.faith : "";
 }
 boolean qualifies(Account account, Quest quest) {
  if (Set.of("legacy_witch", "legacy_pumpkin").contains(quest.id)
   && !LegacyQuestItems.autumn(game)) return false;
  var alliance = alliance(quest);
  // An unset alliance key defaults to this quest's id and passes; once accept records an id, only
  // that quest qualifies for the key.
  if (!alliance.isEmpty() && !account.premium.getOrDefault(alliance, quest.id).equals(quest.id)) return false;
  // The prerequisite is read straight from the map, so it is not passed through status() and its
  // deadline handling.
  return account.level >= quest.level && account.religionLevel >= quest.faithLevel &&
   (quest.faith.isEmpty() || quest.faith.equals(account.religion)) &&
   (quest.previous.isEmpty() || "complete".equals(account.premium.get("quest." + quest.previous + ".status")));
 }
 // Targets are "item" or "item:perUnit", scaled by the quest amount.
 Map<String, Integer> collection(Quest quest) {
  var requirements = new LinkedHashMap<String, Integer>();
  if (!quest.type.equals("COLLECT")) return requirements;
  // Example: target "wood:3,stone" with amount 4 gives wood 12 and stone 4; multiplyExact throws
  // ArithmeticException on overflow.
  for (var requirement : quest.target.split(",")) {
   var values = requirement.split(":");
   requirements.put(values[0], Math.multiplyExact(quest.amount, values.length == 2 ?
    Integer.parseInt(values[1]) : 1));
  }
  return requirements;
 }
 int progress(Account account, Quest quest) {
  if (!status(account, quest).equals("active")) return 0;
  return switch (quest.type) {
   // Each item's share is scaled to the amount, capped there, and the lowest share wins. Example:
   // amount 4, wood needed 12 with 9 held gives 9*4/12 = 3; stone needed 4 with 10 held caps at 4;
   // progress is 3.
   case "COLLECT" -> collection(quest).entrySet().stream().mapToInt(entry ->
    (int) Math.min(quest.amount, (long) account.count(entry.getKey()) * quest.amount / entry.getValue())).min().orElse(0);
   // Faith XP gained since acceptance, clamped between 0 and the amount.
   case "RELIGION" -> account.religionXp.subtract(new BigInteger(account.premium.getOrDefault(key(quest, "baseline"), "0")))
    .max(BigInteger.ZERO).min(BigInteger.valueOf(quest.amount)).intValue();
   // Levels gained since acceptance, using the level saved as baseline.
   case "GUILD" -> Math.min(quest.amount, (int) Math.max(0, account.level - number(account, quest, "baseline")));
   // KILL and VISIT use the stored count, capped at the amount.
   default -> (int) Math.min(quest.amount, number(account, quest, "count"));
  };
 }
 /**
  * Acceptance is only possible in the same region as the giver's room, and all checks run before
  * any account state is written.
  */
 void accept(Game.Player player, String id) {
  var quest = find(id); var account = player.account;
  Game.require(inRegion(account, quest.room), "Travel to " + area(quest.room) +
   " and open the quest journal to accept this quest.");
  Game.require(qualifies(account, quest), "Quest prerequisites are not met.");
  // Capacity is tested as if provisions were already topped up.
  var future = new HashMap<>(account.inventory);
  for (var entry : provisions.getOrDefault(id, Map.of()).entrySet()) future.put(entry.getKey(),
   Math.max(future.getOrDefault(entry.getKey(), 0), entry.getValue()));
  game.carrying.requireInventory(account, future);
  var status = status(account, quest); var cycle = cycles.get(id);
  // Restarting a finished cycle clears the saved state of every quest in the chain.
  if (cycle != null && status.equals("complete")) {
   // Restart needs the chain's last quest complete and its cooldown passed.
   var last = find(cycle.last);
   Game.require(status(account, last).equals("complete"), "Finish the current quest chain first.");
   Game.require(System.currentTimeMillis() >= number(account, last, "next"), "This quest chain is still on cooldown.");
   var discard = new HashSet<String>(); var scan = cycle.last;
   // Collects ids from the last quest back to the first, stopping early at an empty previous; the
   // next line rejects a chain that never reached the first.
   while (!scan.isEmpty()) { discard.add(scan); if (scan.equals(cycle.first)) break; scan = find(scan).previous; }
   Game.require(discard.contains(cycle.first), "Invalid quest cycle.");
   for (var key : new ArrayList<>(account.premium.keySet())) for (var old : discard)
    if (key.startsWith("quest." + old + ".")) account.premium.remove(key);
   status = "available";
  }
  Game.require(!status.equals("active"), "This quest is already active.");
  // A completed quest can be taken again only with a cooldown and when it does not end a chain.
  // After a chain restart its keys were deleted, so the cooldown check below reads 0 and passes.
  Game.require(!status.equals("complete") || (quest.cooldown > 0 &&
   cycles.values().stream().noneMatch(c -> c.last.equals(id))),
   "This quest is already completed.");
  Game.require(System.currentTimeMillis() >= number(account, quest, "next"), "This quest is still on cooldown.");
  var required = new HashMap<>(account.inventory);
  for (var entry : provisions.getOrDefault(quest.id, Map.of()).entrySet())
   required.put(entry.getKey(), Math.max(required.getOrDefault(entry.getKey(), 0), entry.getValue()));
  game.carrying.requireInventory(account, required);
  // Only the shortfall is added, so items already held above the minimum are kept.
  for (var entry : provisions.getOrDefault(quest.id, Map.of()).entrySet())
   if (account.count(entry.getKey()) < entry.getValue())
    account.add(entry.getKey(), entry.getValue() - account.count(entry.getKey()));
  if (!alliance(quest).isEmpty()) account.premium.put(alliance(quest), quest.id);
  account.premium.put(key(quest, "status"), "active"); account.premium.put(key(quest, "count"), "0");
  // Without a destination override there is no time limit, and deadline 0 means none.
  var destination = destinations.getOrDefault(quest.id, new Destination(quest.room, quest.giver, 0));
  account.premium.put(key(quest, "deadline"), Long.toString(destination.seconds > 0 ?
   System.currentTimeMillis() + destination.seconds * 1000L : 0));
  // RELIGION progress is measured from the current faith XP; other types store the level, which
  // GUILD progress uses.
  account.premium.put(key(quest, "baseline"), quest.type.equals("RELIGION") ?
   account.religionXp.toString() : Integer.toString(account.level));
  game.event(player, "Quest accepted: " + game.world.bestiary.text(quest.name + ". " + quest.text));
  // Lets a VISIT quest whose target is the current room count at once.
  visit(player);
 }
    Quest find(String id) { var quest = quests.get(id); Game.require(quest != null, "Unknown quest."); return quest; }
 /**
  * Claims the reward in the finish room's region once the quest is active, still qualifies and has
  * full progress.
  */
 void complete(Game.Player player, String id) {
  var quest = find(id); var account = player.account;
  Game.require(inRegion(account, finishRoom(quest)), "Travel to " + area(finishRoom(quest)) +
   " and claim the reward in the quest journal.");
  Game.require(status(account, quest).equals("active") && qualifies(account, quest) &&
   progress(account, quest) >= quest.amount, "Complete this quest's objectives first.");
  if (quest.reward.equals("ITEM")) {
   // The check is written as a subtraction to avoid overflow. Example: limit 99 and value 10 allow
   // at most 89 held.
   Game.require(quest.value <= Account.stackLimit(quest.item) &&
    account.count(quest.item) <= Account.stackLimit(quest.item) - quest.value, "Not enough item stack capacity.");
   var future = new HashMap<>(account.inventory);
   // Simulates handing in collected items, dropping entries that reach zero, before adding the
   // reward.
   if (quest.type.equals("COLLECT")) for (var requirement : collection(quest).entrySet())
    future.computeIfPresent(requirement.getKey(), (item, count) -> count - requirement.getValue() == 0 ?
     null : count - requirement.getValue());
   future.merge(quest.item, (int) quest.value, Integer::sum);
   game.carrying.requireInventory(account, future);
  }
  if (quest.type.equals("COLLECT")) for (var requirement : collection(quest).entrySet())
   account.add(requirement.getKey(), -requirement.getValue());
  switch (quest.reward) {
   case "GOLD" -> account.gold = account.gold.add(BigInteger.valueOf(quest.value));
   case "BANK" -> account.bank = account.bank.add(BigInteger.valueOf(quest.value));
   case "XP" -> account.xp = account.xp.add(BigInteger.valueOf(quest.value));
   case "RELIGION" -> account.religionXp = account.religionXp.add(BigInteger.valueOf(quest.value));
   case "ITEM" -> account.add(quest.item, (int) quest.value);
  }
  // Bonus gold is paid on top of any reward type, and zero when the quest has none.
  account.gold = account.gold.add(BigInteger.valueOf(bonusGold.getOrDefault(quest.id, 0L)));
  account.premium.put(key(quest, "status"), "complete");
  // The wait is the larger of the cooldown and any cycle ending here. Example: cooldown 60 with a
  // cycle of 300 gives now plus 300000 ms.
  account.premium.put(key(quest, "next"), Long.toString(System.currentTimeMillis() + Math.max(quest.cooldown,
   cycles.values().stream().filter(c -> c.last.equals(id)).mapToInt(c -> c.seconds).max()
    .orElse(0)) * 1000L));
  game.event(player, "Quest complete: " + game.world.bestiary.text(quest.name) + ". Reward: " + reward(quest) + ".");
 }
 String reward(Quest quest) {
  return baseReward(quest) + (bonusGold.containsKey(quest.id) ?
   " + " + bonusGold.get(quest.id) + " gold" : "");
 }
 String baseReward(Quest quest) {
  // Example: value 50 with BANK reads "50 bank gold", with XP "50 xp".
  if (quest.value == 0) return "Quest chain progress";
  return quest.value + " " + (quest.reward.equals("ITEM") ?
   game.world.items.get(quest.item).name() : quest.reward.equals("BANK") ? "bank gold" : quest.reward.toLowerCase(Locale.ROOT));
 }

 void command(Game.Player player, Wire.Frame frame) {
  Game.count(frame, 1);
  // Ids prefixed with "superpower:" (11 characters) go to the superpower handler and may only be
  // claimed.
  if (frame.at(0).startsWith("superpower:")) {
   Game.require(frame.op().equals("QUEST_COMPLETE"), "Bring the materials to The Wayfarer's Well and claim this quest.");
   game.superpowers.quest(player, frame.at(0).substring(11), System.currentTimeMillis()); return;
  }
  if (frame.op().equals("QUEST_ACCEPT")) accept(player, frame.at(0));
  else if (frame.op().equals("QUEST_COMPLETE")) complete(player, frame.at(0));
  else {
   var quest = find(frame.at(0));
   Game.require(status(player.account, quest).equals("active"), "This quest is not active.");
   player.account.premium.put(key(quest, "status"), "abandoned");
   game.event(player, "Quest abandoned: " + game.world.bestiary.text(quest.name));
  }
 }
 /**
  * Names are compared normalized; for example "Cave Troll!" and "cave troll" both become
  * "cavetroll". An empty region matches mobs anywhere.
  */
 void kill(Game.Player player, Game.Mob mob) {
  for (var quest : quests.values())
   if (status(player.account, quest).equals("active") && quest.type.equals("KILL") &&
     normalized(quest.target).equals(normalized(mob.name)) &&
     (quest.region.isEmpty() || normalized(quest.region).equals(normalized(mob.region))))
    advance(player, quest);
 }
 void advance(Game.Player player, Quest quest) {
  var count = number(player.account, quest, "count");
  // The count stops at the amount, so extra kills or visits do not add.
  if (count >= quest.amount) return;
  player.account.premium.put(key(quest, "count"), Long.toString(count + 1));
  game.event(player, game.world.bestiary.text(quest.name) + ": " + (count + 1) + " / " + quest.amount +
   (count + 1 == quest.amount ? ". Return to " + game.world.bestiary.name(finishName(quest)) + "." : "."));
 }
 void visit(Game.Player player) {
  for (var quest : quests.values())
   if (quest.type.equals("VISIT") && status(player.account, quest).equals("active") && (quest.target.equals(Integer.toString(player.account.room)) ||
     quest.target.equals(game.world.rooms.get(player.account.room).kind()))) advance(player, quest);
 }
 void death(Game.Player player) {
  for (var quest : quests.values())
   if (quest.death && status(player.account, quest).equals("active")) {
    player.account.premium.put(key(quest, "status"), "failed");
    game.event(player, "Quest failed on death: " + game.world.bestiary.text(quest.name) + ". You may accept it again.");
   }
 }
 /**
  * Replaces matching MOB frames, matched by name ignoring case and surrounding spaces, with one
  * quest-giver frame, keeping the art of the last match that had it.
  */
 static void giver(java.util.List<Wire.Frame> mobs, String name) {
  String art = "";
  var iterator = mobs.iterator();
  while (iterator.hasNext()) {
   var mob = iterator.next();
   if (mob.op().equals("MOB") && mob.at(1).strip().equalsIgnoreCase(name.strip())) {
    if (mob.fields().size() > 7) art = mob.at(7);
    iterator.remove();
   }
  }
  mobs.add(Wire.of("MOB", "quest:" + name, name, 1, 1, "", 0,
   "Quest giver \u2014 select and interact.", art, false, false, "", 0, ""));
 }
 String area(int room) { return game.world.rooms.get(room).region(); }
 /**
  * Compares regions, not rooms, and is false when either room is unknown.
  */
 boolean inRegion(Account account, int room) {
  var current = game.world.rooms.get(account.room);
  var destination = game.world.rooms.get(room);
  return current != null && destination != null && current.region().equals(destination.region());
 }
 int finishRoom(Quest quest) { return destinations.containsKey(quest.id) ?
  destinations.get(quest.id).room : quest.room; }
 String finishName(Quest quest) { return destinations.containsKey(quest.id) ?
  destinations.get(quest.id).name : quest.giver; }
 /**
  * Emits quest-giver frames for the player's room and one QUEST frame per loaded quest.
  */
 void state(Game.Player player, java.util.List<Wire.Frame> frames) {
  // Visits are counted first, and status() may mark expired quests failed while building the
  // frames.
  visit(player); var returned = new HashSet<String>();
  for (var quest : quests.values()) {
   // Each giver name is added once even when it hands out several quests here.
   if (quest.room == player.account.room && returned.add(quest.giver)) giver(frames, quest.giver);
   var quality = status(player.account, quest);
   // Remaining times are rounded up to whole seconds. Example: 1500 ms left gives (1500 + 999) /
   // 1000 = 2. A deadline of 0 is sent as 0.
   frames.add(Wire.of("QUEST", quest.id, quest.name, quest.giver, quest.room, quest.level,
    quest.faith, quest.faithLevel, quality, progress(player.account, quest), quest.amount, quest.text,
    reward(quest), qualifies(player.account, quest), Math.max(0, (next(player.account, quest) - System.currentTimeMillis() + 999) / 1000),
    quest.previous, finishRoom(quest), finishName(quest), number(player.account, quest, "deadline") == 0 ? 0 :
     Math.max(0, (number(player.account, quest, "deadline") - System.currentTimeMillis() + 999) / 1000),
    repeatable(player.account, quest), area(quest.room), area(finishRoom(quest)), inRegion(player.account, quest.room),
    inRegion(player.account, finishRoom(quest))));
  }
 }
}
