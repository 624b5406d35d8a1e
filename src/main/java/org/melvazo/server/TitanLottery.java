/*
 * Sets up a purchasable lottery chest and its prize items, then resolves what happens when any of
 * them is bought, opened or used. install adds chests, prizes and buff potions to the world
 * catalog and places chest offers in shops; buy debits platinum for a chest. openAll or use turns
 * each chest into three random draws. use sends every other lottery item to a branch by item id.
 * Inventory changes are first built on a copy and checked against stack limits and carrying
 * capacity, then written back and saved. Buffs granted with a lock leave a "lottery.lock.<buff>"
 * expiry in the account's premium map, and protectedBuff reads it.
 */
package org.melvazo.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import org.melvazo.net.Wire;

/** Titan lottery catalog, validated rewards, premium consumables and special item use. */
final class TitanLottery {
    /**
     * WARD and WISDOM are not in PRIZES, so draw never yields them; install registers them and use
     * applies them as locked buffs.
     */
    static final String TICKET = "titan_lottery", WARD = "titan_unbroken", WISDOM = "titan_oracle";
    /**
     * Serves as the catalog buy price, the shop offer price and the amount buy subtracts from
     * platinum.
     */
    static final int PRICE = 15;
    /**
     * A non-empty effect makes use apply the prize as a buff of that name with this power and
     * minutes. An empty effect routes the prize to its own branch in use. power also becomes the
     * catalog item's power.
     */
    record Prize(String key, String name, String effect, int power, int minutes, String description) {
        /**
         * For example, key "greed" gives id "lot48_greed"; prize(id) matches on this string.
         */
        String id() { return "lot48_" + key; }
        String art() { return "item-titan48-" + key + ".png"; }
    }
    /**
     * draw picks by index, so each of the 34 entries has equal weight; the chest description and
     * info text hardcode 34 and must change with this list.
     */
    static final List<Prize> PRIZES = List.of(
            new Prize("greed", "Curse of Greed", "", 30, 0, "Protects your corpses against 30 theft attempts; excludes their owner."),
            new Prize("insurance", "Insurance Contract", "Insurance Contract", 1, 1440, "Belongings stay with you on death. Death reduces remaining duration by 20%, at most 60:00."),
            new Prize("indulgence", "Indulgence", "", 0, 0, "Removes one religion defeat."),
            new Prize("power", "Divine Power-up", "Damage Reward", 100, 60, "Doubles damage against monsters for 60:00."),
            new Prize("accuracy", "Unexcelled Accuracy", "Unexcelled Accuracy", 100, 60, "Guaranteed hit and cast accuracy against monsters for 60:00."),
            new Prize("generosity", "Divine Generosity", "Divine Generosity", 200, 60, "Triples monster gold for 60:00."),
            new Prize("absorb", "Divine Absorb", "Divine Absorb", 50, 60, "Absorbs half of incoming monster damage for 60:00."),
            new Prize("reflect", "Divine Reflect", "Divine Reflect", 50, 60, "Reflects half of monster damage for 60:00."),
            new Prize("empathy", "Divine Empathy", "Divine Empathy", 1, 60, "Aggressive monsters will not initiate attacks for 60:00."),
            new Prize("reward", "Divine Reward", "Experience Reward", 200, 60, "Triples combat experience rewards for 60:00."),
            new Prize("encouragement", "Divine Encouragement", "Divine Encouragement", 200, 60, "Triples religion experience for 60:00."),
            new Prize("intervention", "Divine Intervention", "Divine Intervention", 1, 720, "Protects religion experience when you die for 720:00."),
            new Prize("permanence", "Elixir of Permanence", "Permanence", 1, 60, "Prevents death shortening supported reward buffs for 60:00."),
            new Prize("experience", "100,000 Experience Potion", "", 100000, 0, "Adds 100,000 experience. Requires level 500 or higher."),
            new Prize("awareness", "Awareness", "Awareness", 1, 45, "Prevents pickpocketing for 45:00."),
            new Prize("buffout", "Buffout", "", 0, 0, "Applies all supported positive spell buffs to yourself, including self-only defenses. Sanctuary remains 3:00."),
            new Prize("horn", "Horn of Plenty", "Horn of Plenty", 200, 60, "Triples gathering yields for 60:00. Normal countdown aboard ships; pauses offline and in protected rest locations."),
            new Prize("crops", "Carrot Beds Storm", "", 200, 0, "Activates a crop locator with 200 successful searches. Use again to locate a growing crop in your region."),
            new Prize("snack", "Snack for Familiar", "Familiar Snack", 1, 60, "For 60:00 your active pet receives double your combat XP share; you receive none."),
            new Prize("key", "Blessed Key", "", 30, 0, "Opens 30 keyed-door crossings. Activates automatically from inventory when needed. Does not grant access to clan estates."),
            new Prize("antiseptic", "Divine Antiseptic", "", 0, 0, "Cures Dog's Distemper, Disorientation, Mumps and Inadequacy."),
            new Prize("cup", "Cup of Gods", "", 0, 0, "Removes your current superpower and infections."),
            new Prize("oil", "Blacksmith Oil", "", 5, 0, "Five equipment repairs in a laboratory. Cannot repair temporary crafted gear."),
            new Prize("hammer", "Hammer of Hephaestus", "", 1, 0, "Repairs a selected damaged artifact or ordinary item in a laboratory. Temporary crafted gear is excluded."),
            new Prize("love", "Hopeless Love", "Hopeless Love", 1, 5, "Nearby ordinary monsters defend you against eligible player attackers for 5:00."),
            new Prize("tranquilizer", "Tranquilizer", "", 0, 0, "Stops your current opponent fleeing until combat ends or they use an antidote."),
            new Prize("antidote", "Antidote", "", 0, 0, "Removes Tranquilization."),
            new Prize("returner", "Returner", "", 0, 0, "Brings your eligible unsealed corpses to your current location."),
            new Prize("buffs", "Buff Selection Chest", "", 0, 0, "Choose ten common buff potions, or three Sanctuary potions."),
            new Prize("herbs", "Herb Selection Sack", "", 0, 0, "Choose a bundle of 50 herbs."),
            new Prize("unbroken", "Unbroken Buff Elixir", "", 0, 0, "Random one of 12 buffs, lasting 30:00 or 180:00; immune to dispelling and retained on death."),
            new Prize("regeneration", "Divine Regeneration", "Divine Regeneration", 100, 720, "Mana regeneration blessing for 720:00."),
            new Prize("satiety", "Potion of Satiety", "", 0, 4320, "Keeps your selected familiar fed for 4320:00."),
            new Prize("license", "License to Kill", "License to Kill", 1, 10, "Allows attacks in Order zones for 10:00, preserving safe-building, level-range and group protections."));
    /**
     * The index into this list is part of every buff potion id and art name, so reordering it
     * changes which buff an existing "lot48_buff_<i>_<m>" item grants.
     */
    static final List<String> BUFFS = List.of("Steel Body", "Tigers Strength", "Cats Grace", "Wisdom of the Owl",
            "Bears Blood", "Frenzy", "Astral Carnival", "Colossal Endurance", "Protection from Fire",
            "Protection from Cold", "Protection from Lightning", "Light Steps");
    /**
     * Both spellings of the distemper name are listed; antiseptic and cup remove every one of
     * these keys from the account's buffs.
     */
    static final Set<String> INFECTIONS = Set.of("Dogs Distemper", "Dog's Distemper", "Disorientation", "Mumps", "Inadequacy", "AH1N1");

    /**
     * Returns null when no prize has this id; use depends on that to decline items it does not
     * handle.
     */
    static Prize prize(String id) { return PRIZES.stream().filter(prize -> prize.id().equals(id)).findFirst().orElse(null); }
    /**
     * For example, buffId(3, 180) gives "lot48_buff_3_180"; use splits this on "_" and reads index
     * and minutes from parts 2 and 3.
     */
    static String buffId(int index, int minutes) { return "lot48_buff_" + index + "_" + minutes; }
    static void install(World world) {
        world.items.put(TICKET, new World.Item(TICKET, "Fatebound Lottery Chest", "LOTTERY", PRICE, -1, 0, "item-titan48-chest.png"));
        world.itemDescriptions.put(TICKET, "15 Titanium. Three independent rewards from 34 approved prize categories, each with equal 1/34 chance. The unbroken category selects equally among 12 buffs and two durations. No cash redemption.");
        for (Prize prize : PRIZES) { world.items.put(prize.id(), new World.Item(prize.id(), prize.name(), "LOTTERY", 0, -1, prize.power(), prize.art())); world.itemDescriptions.put(prize.id(), prize.description()); }
        // 12 buffs times two durations registers 24 buff potion items.
        for (int buffIndex = 0; buffIndex < BUFFS.size(); buffIndex++) for (int minutes : new int[] {30, 180}) {
            String id = buffId(buffIndex, minutes); world.items.put(id, new World.Item(id, "Unbroken " + BUFFS.get(buffIndex) + " (" + minutes + ":00)", "LOTTERY", 0, -1, 10, "item-titan48-buff-" + buffIndex + ".png"));
            world.itemDescriptions.put(id, "Level 10 " + BUFFS.get(buffIndex) + ", " + minutes + ":00. Undispellable and retained on death; cannot replace a stronger buff.");
        }
        world.items.put(WARD, new World.Item(WARD, "Unbroken Sanctuary", "LOTTERY", 0, -1, 0, "item-titan48-intervention.png"));
        world.items.put(WISDOM, new World.Item(WISDOM, "Oracle's Unbroken Wisdom", "LOTTERY", 0, -1, 0, "item-titan48-buff-3.png"));
        // Keeps every field of these four existing items except the art; oil, tranquilizer,
        // antidote and returner prizes unpack into exactly these ids.
        for (var entry : Map.of("45537", "oil", "11637", "tranquilizer", "11638", "antidote", "11639", "returner").entrySet()) {
            World.Item item = world.items.get(entry.getKey()); if (item != null) world.items.put(item.id(), new World.Item(item.id(), item.name(), item.type(), item.buy(), item.sell(), item.power(), "item-titan48-" + entry.getValue() + ".png"));
        }
        world.shops.alchemyItems.add(TICKET); world.shops.markets.put(TICKET, "ARTIFACT");
        // Chest offers go only to rooms that are both platinum shops and alchemists, with a sell
        // value of -1.
        for (World.Room room : world.rooms.values()) if (world.shops.platinumShop(room) && ShopStock.alchemist(room)) world.shops.locations.computeIfAbsent(room.id(), key -> new LinkedHashMap<>()).put(TICKET, new ShopStock.Offer(TICKET, PRICE, -1, "PLATINUM"));
    }

    /**
     * True only while the buff has not expired and its lock time, written by buff with lock set,
     * is still in the future.
     */
    static boolean protectedBuff(Account account, String name, long now) {
        Account.Buff buff = account.buffs.get(name);
        return buff != null && buff.until() > now && PremiumDevices.number(account, "lottery.lock." + name) > now;
    }
    static boolean active(Account account, String name) { return Magic.effect(account, name, System.currentTimeMillis()) > 0; }
    /**
     * Selection has two stages: first a uniform prize, then, for "unbroken", a uniform buff and a
     * coin flip for 30 or 180 minutes. One given potion such as "lot48_buff_0_30" therefore has
     * 1/34 × 1/12 × 1/2 = 1/816 chance per draw. The "lot48_unbroken" id itself is never returned.
     */
    static String draw(Random random) { Prize prize = PRIZES.get(random.nextInt(PRIZES.size())); return prize.key().equals("unbroken") ? buffId(random.nextInt(BUFFS.size()), random.nextBoolean() ? 30 : 180) : prize.id(); }

    /**
     * The caller's count must equal the whole chest stack, so a stack that changed since the
     * client asked is refused instead of partly opened.
     */
    static void openAll(Game game, Game.Player player, int count) throws java.io.IOException {
        Account account = player.account;
        Game.require(count > 0 && account.count(TICKET) == count, "Your chest stack changed; select Open All again.");
        Game.require(player.target.isEmpty(), "Finish combat before opening chests.");
        // original is kept so the in-memory inventory can be restored if saving fails; current
        // collects the accepted chests.
        LinkedHashMap<String, Integer> original = new LinkedHashMap<>(account.inventory),
                current = new LinkedHashMap<>(original);
        Map<String, Integer> rewards = new LinkedHashMap<>();
        // Taking the larger of current load and maximum lets an overloaded player open chests
        // without growing the load. For example, load 120 and maximum 100 give capacity 120.
        long capacity = Math.max(game.carrying.current(account), game.carrying.maximum(account));
        int opened = 0;
        // Chests are tried one by one and opening stops at the first whose rewards do not fit;
        // earlier chests stay opened and that chest's draws are discarded.
        for (int chest = 0; chest < count; chest++) {
            Map<String, Integer> trial = new LinkedHashMap<>(current), drawn = new LinkedHashMap<>();
            // Removes the key when the last chest is taken instead of leaving a zero count.
            trial.compute(TICKET, (key, count1) -> count1 == 1 ? null : count1 - 1);
            boolean fits = true;
            // A reward whose stack is already at its limit fails the whole chest, even if its
            // other draws would fit.
            for (int draw = 0; draw < 3; draw++) { String reward = draw(game.random); if (trial.getOrDefault(reward, 0) >= Account.stackLimit(reward)) { fits = false; break; } trial.merge(reward, 1, Integer::sum); drawn.merge(reward, 1, Integer::sum); }
            // trial was built as a LinkedHashMap, so the cast holds; rewards sums per-id totals
            // across all accepted chests.
            if (!fits || game.carrying.total(trial) > capacity) break; current = (LinkedHashMap<String, Integer>) trial; drawn.forEach((id, n) -> rewards.merge(id, n, Integer::sum)); opened++;
        }
        // Throwing here leaves the account untouched, as the message states.
        Game.require(opened > 0, "Make room for lottery rewards first. No chests were consumed.");
        account.inventory.clear(); account.inventory.putAll(current);
        // If saving fails, the pre-opening inventory is restored and the error rethrown, so memory
        // matches the store.
        try { game.store.save(account); } catch (java.io.IOException error) { account.inventory.clear(); account.inventory.putAll(original); throw error; }
        game.event(player, "Opened " + opened + " Fatebound Lottery chests; " + account.count(TICKET) + " unopened.");
        rewards.forEach((id, amount) -> game.event(player, "Fatebound Lottery reward: " + amount + " x " + game.world.items.get(id).name() + "."));
    }
    /**
     * Swaps one consumedId for amount of rewardId after checking a projected inventory; it does
     * not save, so each caller saves afterwards.
     */
    static void grant(Game game, Account account, String consumedId, String rewardId, int amount) {
        Game.require(amount > 0 && game.world.items.containsKey(rewardId), "Prize unavailable.");
        Map<String, Integer> inventory = new LinkedHashMap<>(account.inventory);
        Game.require(account.count(consumedId) > 0, "You do not carry that item.");
        inventory.compute(consumedId, (key, count) -> count == 1 ? null : count - 1);
        // Written as existing <= limit - amount to test the final stack. For example, limit 100,
        // 60 held and amount 50 gives 60 <= 50, which is refused.
        Game.require(inventory.getOrDefault(rewardId, 0) <= Account.stackLimit(rewardId) - amount, "Make room in that item stack.");
        inventory.merge(rewardId, amount, Integer::sum); game.carrying.requireInventory(account, inventory);
        account.add(consumedId, -1); account.add(rewardId, amount);
    }
    /**
     * Every check runs before platinum is debited or the chest added: event flag, alchemist room,
     * funds, carrying space, then stack room.
     */
    static void buy(Game game, Game.Player player) throws java.io.IOException {
        Account account = player.account;
        Game.require(game.adminTools.lottery && ShopStock.alchemist(game.world.rooms.get(account.room)), "Buy lottery chests at a Titanium alchemist while the event is enabled.");
        Game.require(Amounts.has(account.platinum, PRICE), "A Fatebound Lottery Chest costs 15 Titanium.");
        game.carrying.requireSpace(account, TICKET, 1);
        Game.require(account.count(TICKET) < Account.stackLimit(TICKET), "Chest stack is full.");
        account.platinum = account.platinum.subtract(Amounts.n(PRICE)); account.add(TICKET, 1); game.store.save(account);
        game.event(player, "Fatebound Lottery Chest purchased for 15 Titanium. Open it in your inventory.");
    }
    /**
     * Extends a buff from the later of now and its current end, replacing level and power. For
     * example, 10 minutes left plus 20 gives 30 minutes from now. addExact throws if the end time
     * overflows.
     */
    static void buff(Account account, String name, int power, int level, int minutes, long now, boolean lock) {
        // Without a lock, a stronger active buff is left alone silently, which lets Buffout skip
        // it; with a lock, the next line throws instead.
        if (!lock && Magic.effect(account, name, now) > level) return;
        Game.require(Magic.effect(account, name, now) <= level, "A stronger " + name + " is active.");
        Account.Buff buff = account.buffs.get(name); long until = now + minutes * 60_000L;
        if (buff != null) until = Math.addExact(Math.max(now, buff.until()), minutes * 60_000L);
        account.buffs.put(name, new Account.Buff(level, until, power));
        // The lock expiry equals the buff's new end, so protectedBuff turns false once the buff
        // lapses.
        if (lock) account.premium.put("lottery.lock." + name, Long.toString(until));
    }
    /**
     * Used when no choice is given, which makes choice prizes send their option list.
     */
    static boolean use(Game game, Game.Player player, String itemId) throws java.io.IOException { return use(game, player, itemId, ""); }
    /**
     * Returns false for items outside this lottery so the caller can try other handlers; true
     * means the item was handled or its options were sent.
     */
    static boolean use(Game game, Game.Player player, String itemId, String choice) throws java.io.IOException {
        if (!itemId.equals(TICKET) && !itemId.equals(WARD) && !itemId.equals(WISDOM) && prize(itemId) == null && !itemId.startsWith("lot48_buff_")) return false;
        Account account = player.account; Game.require(account.count(itemId) > 0, "You do not carry that item."); long now = System.currentTimeMillis();
        // One chest draws three rewards on a copy, and any full stack or carrying failure throws
        // before the real inventory changes. Reward names are announced only after saving.
        if (itemId.equals(TICKET)) { Map<String, Integer> inventory = new LinkedHashMap<>(account.inventory); inventory.compute(itemId, (key, count) -> count == 1 ? null : count - 1); List<String> drawn = new ArrayList<>(); for (int index = 0; index < 3; index++) { String reward = draw(game.random); Game.require(inventory.getOrDefault(reward, 0) < Account.stackLimit(reward), "Make room in the reward stack."); inventory.merge(reward, 1, Integer::sum); drawn.add(reward); } game.carrying.requireInventory(account, inventory); account.inventory.clear(); account.inventory.putAll(inventory); game.store.save(account); for (String reward : drawn) game.event(player, "Fatebound Lottery reward: " + game.world.items.get(reward).name() + "."); return true; }
        if (itemId.startsWith("lot48_buff_") || itemId.equals(WARD) || itemId.equals(WISDOM)) {
            String buffName; int minutes;
            // A non-numeric index or minutes segment makes parseInt throw before the range check.
            if (itemId.startsWith("lot48_buff_")) { String[] parts = itemId.split("_"); int buffIndex = Integer.parseInt(parts[2]); minutes = Integer.parseInt(parts[3]); Game.require(buffIndex >= 0 && buffIndex < BUFFS.size() && (minutes == 30 || minutes == 180), "Invalid buff potion."); buffName = BUFFS.get(buffIndex); }
            else { buffName = itemId.equals(WARD) ? "Sanctuary" : "Wisdom of the Owl"; minutes = itemId.equals(WARD) ? 3 : 20; }
            // Locked, so a stronger active buff of the same name makes this throw and the potion
            // is kept.
            buff(account, buffName, 0, buffName.equals("Sanctuary") ? 1 : 10, minutes, now, true); account.add(itemId, -1); game.store.save(account); return true;
        }
        Prize prize = prize(itemId); String key = prize.key();
        // These prizes take two calls: with an empty choice the options are sent to the client,
        // and the next call applies the chosen option.
        if (key.equals("buffs") || key.equals("herbs") || key.equals("hammer")) {
            Map<String, String> choices = new LinkedHashMap<>();
            if (key.equals("herbs")) for (String herb : Herbalism.HERBS) { if (game.world.items.containsKey(herb)) choices.put(herb, game.world.items.get(herb).name() + " x50"); }
            else if (key.equals("buffs")) { for (World.Item item : game.world.items.values()) if (item.type().equals("EFFECT_POTION") && Set.of("Steel Body", "Tigers Strength", "Feline Grace", "Cats Grace", "Wisdom of the Owl", "Bears Blood", "Frenzy", "Astral Carnival", "Sanctuary").contains(item.name())) choices.putIfAbsent(item.id(), item.name() + " x" + (item.name().equals("Sanctuary") ? 3 : 10)); }
            else for (String stored : account.inventory.keySet()) { ItemInstances.Instance instance = ItemInstances.parse(stored); if (instance != null && !instance.base().startsWith("temp~") && instance.durability() < instance.maximum() && account.count(stored) > account.equippedCount(stored)) choices.put(stored, game.world.items.get(stored).name()); }
            Game.require(!choices.isEmpty(), key.equals("hammer") ? "Unequip a damaged, repairable item first." : "No choices available.");
            // The ITEM_TARGET payload holds the item id and prompt, then alternating option id and
            // description; nothing is consumed.
            if (choice.isEmpty()) { List<Object> list = new ArrayList<>(List.of(itemId, "Choose: " + prize.name())); choices.forEach((id, description) -> { list.add(id); list.add(description); }); player.peer.send(List.of(Wire.of("ITEM_TARGET", list.toArray()))); return true; }
            // The choice is checked against the freshly rebuilt list, so a stale or forged id is
            // rejected.
            Game.require(choices.containsKey(choice), "Select an available choice.");
            // The lab and combat rule applies only when the repair happens, not when options are
            // listed. The instance is rebuilt with durability set to its maximum, and the hammer
            // is consumed.
            if (key.equals("hammer")) { Game.require(player.target.isEmpty() && game.world.rooms.get(account.room).kind().equals("LAB"), "Repair at a laboratory outside combat."); ItemInstances.Instance instance = ItemInstances.parse(choice); ItemInstances.replace(account, choice, new ItemInstances.Instance(instance.base(), instance.serial(), instance.kind(), instance.tier(), instance.maximum(), instance.maximum(), instance.quint(), instance.boosted()).id()); account.add(itemId, -1); }
            else grant(game, account, itemId, choice, key.equals("herbs") ? 50 : game.world.items.get(choice).name().equals("Sanctuary") ? 3 : 10);
            game.store.save(account); return true;
        }
        // Unpacks into existing item "45537", which install restyled with oil art.
        if (key.equals("oil")) { grant(game, account, itemId, "45537", 1); game.store.save(account); game.event(player, "Blacksmith Oil unpacked. Use it in the laboratory for five repairs."); return true; }
        if (Set.of("tranquilizer", "antidote", "returner").contains(key)) { grant(game, account, itemId, key.equals("tranquilizer") ? "11637" : key.equals("antidote") ? "11638" : "11639", 1); game.store.save(account); game.event(player, prize.name() + " unpacked. Use it from inventory."); return true; }
        // Once crop charges exist, using a crops item runs a search without consuming it; the
        // first use falls through to the switch, which sets the charges and consumes it.
        if (key.equals("crops") && PremiumDevices.number(account, "lottery.crops") > 0) { locate(game, player, now); game.store.save(account); return true; }
        if (!prize.effect().isEmpty()) {
            if (key.equals("snack")) Game.require(Familiars.ready(account, now), "Summon or select a living, fed familiar first.");
            // Effect prizes are always applied at level 1 with the prize's power and duration,
            // locked, then normalized before saving.
            buff(account, prize.effect(), prize.power(), 1, prize.minutes(), now, true); account.add(itemId, -1); game.magic.normalize(account, now); game.store.save(account); game.event(player, prize.name() + " applied for " + prize.minutes() + ":00."); return true;
        }
        switch (key) {
            case "greed" -> { Game.require(PremiumDevices.number(account, "greed.charges") == 0, "Curse of Greed is already active."); account.premium.put("greed.charges", "30"); }
            case "indulgence" -> { Game.require(account.religionPenalties > 0, "No religion defeat to remove."); account.religionPenalties--; }
            case "experience" -> { Game.require(account.level >= 500, "Level 500 is required."); account.xp = account.xp.add(Amounts.n(100000)); }
            // Buffout proceeds only if a buff is missing or has under 1,195,000 ms (19:55) left,
            // or under 175,000 ms (2:55) for Sanctuary. Buffs are applied unlocked, so stronger
            // ones are kept. Passive names get an "Elixir: " prefix. Levels are 1 for Sanctuary,
            // 15 for protections and 10 otherwise.
            case "buffout" -> { Game.require(player.target.isEmpty(), "Use Buffout outside combat."); Game.require(Stream.concat(Magic.BUFFS.stream().map(name -> game.magic.passive(name) ? "Elixir: " + name : name), Stream.of("Light Steps", "Paladins Aura")).anyMatch(name -> Magic.effect(account, name, now) == 0 || account.buffs.get(name).until() - now < (name.equals("Sanctuary") ? 175_000 : 1_195_000)), "Your buffs are already at full duration; Buffout was not consumed."); for (String buffName : Magic.BUFFS) if (game.magic.passive(buffName)) buff(account, "Elixir: " + buffName, 0, 10, 20, now, false); else buff(account, buffName, buffName.equals("Radiant Sphere") || buffName.equals("Iron Skin") ? 5 : 0, buffName.equals("Sanctuary") ? 1 : buffName.startsWith("Protection from") ? 15 : 10, buffName.equals("Sanctuary") ? 3 : 20, now, false); buff(account, "Light Steps", 0, 1, 20, now, false); buff(account, "Paladins Aura", 100, 1, 20, now, false); }
            case "crops" -> { account.premium.put("lottery.crops", "200"); game.event(player, "Crop locator activated: 200 searches. Use \\crop_find to locate crops."); }
            // 259,200,000 ms is 72 hours, matching the prize's 4320 minutes; feeding extends from
            // the later of now and the current fed time.
            case "satiety" -> { Familiars.Pet pet = Familiars.active(account); Game.require(pet != null, "Select your familiar first."); pet.satiety = 100; pet.fedUntil = Math.max(now, pet.fedUntil) + 259_200_000L; }
            // Both greed and key refuse while charges remain, so charges are reset to 30, never
            // stacked.
            case "key" -> { Game.require(PremiumDevices.number(account, "lottery.keys") == 0, "Your Blessed Key still has uses remaining."); account.premium.put("lottery.keys", "30"); }
            case "antiseptic" -> { Game.require(account.buffs.keySet().stream().anyMatch(INFECTIONS::contains), "No infection to cure."); account.buffs.keySet().removeAll(INFECTIONS); }
            case "cup" -> { Game.require(account.superpowerStage > 0 || account.buffs.keySet().stream().anyMatch(INFECTIONS::contains), "No superpower or infection to remove."); account.superpower = ""; account.superpowerStage = 0; account.superpowerUntil = 0L; account.buffs.keySet().removeAll(INFECTIONS); }
            // Swaps the item for a random buff potion, with the same odds as draw's second stage.
            case "unbroken" -> { grant(game, account, itemId, buffId(game.random.nextInt(BUFFS.size()), game.random.nextBoolean() ? 30 : 180), 1); game.store.save(account); return true; }
            default -> throw new IllegalArgumentException("Unsupported lottery reward.");
        }
        // Adds the duration to the message only for timed prizes, for example "applied for
        // 4320:00" for satiety.
        account.add(itemId, -1); game.magic.normalize(account, now); game.store.save(account); game.event(player, prize.name() + " applied" + (prize.minutes() > 0 ? " for " + prize.minutes() + ":00" : "") + "."); return true;
    }
    static void locate(Game game, Game.Player player, long now) {
        Account account = player.account; Game.require(PremiumDevices.number(account, "lottery.crops") > 0, "Activate Carrot Beds Storm first."); Game.require(player.target.isEmpty() && !World.combatSafe(game.world.rooms.get(account.room)), "Search outside combat and peaceful buildings.");
        // Plots count when unexpired and in a known room of the player's current region.
        String region = game.world.rooms.get(account.room).region(); List<Farming.Plot> plots = game.ground.plots.values().stream().filter(plot -> plot.expires() > now && game.world.rooms.containsKey(plot.cell()) && game.world.rooms.get(plot.cell()).region().equals(region)).toList();
        Game.require(!plots.isEmpty(), "No crops in this region; no use spent."); Farming.Plot plot = plots.get(game.random.nextInt(plots.size())); List<?> route = Navigation.route(game.world, account.room, plot.cell());
        account.premium.put("lottery.crops", "" + (PremiumDevices.number(account, "lottery.crops") - 1));
        // Reports the chosen plot's cell, the route length and, when the route is non-empty, its
        // first tile.
        game.event(player, game.world.items.get(plot.herb()).name() + " at #" + plot.cell() + "; " + route.size() + " steps" + (route.isEmpty() ? "" : "; next tile #" + route.get(0)) + ".");
    }
    /**
     * The text hardcodes the price, 34 categories and 12 buffs, matching PRICE, PRIZES and BUFFS
     * as they stand.
     */
    static void info(Game game, Game.Player player) { game.event(player, "Fatebound Lottery Chest: 15 Titanium. Three independent rewards per chest. Each of 34 prize categories has equal 1/34 chance (about 2.94%). Unbroken buffs then choose equally among 12 types and 30:00 / 180:00 durations. No cash redemption."); for (Prize prize : PRIZES) game.event(player, prize.name() + ": " + prize.description()); }
}
