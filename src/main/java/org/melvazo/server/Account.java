/*
 * Holds one player's saved state: credentials, stats, currencies as BigInteger, inventory counts,
 * worn equipment, buffs, mail and corpses. Inventory is a map in which a missing key means zero,
 * and add keeps it that way. Equipment is split in two: the RIGHT slot lives in the equipped field
 * and every other slot lives in the equipment map. worn and setEquipment hide that split.
 * reconcileEquipment compares the two with inventory counts and unequips any slot that wears more
 * copies than are owned.
 */
package org.melvazo.server;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class Account {
    final String name; final String salt; final String passwordHash; String race; final Map<String, String> premium = new TreeMap<>(); long shipArrival; int shipDestination; String familiar = ""; boolean familiarSummoned; final Map<String, Familiars.Pet> familiars = new TreeMap<>(); long levelDownReadyAt; long mentorBonusUntil; long academicBonusUntil; int mentorBonus; long doppelUntil;

    /**
     * While doppelUntil is still in the future, the roster shows the fixed name "Doppelganger"
     * instead of label().
     */
    String rosterName() { return doppelUntil > System.currentTimeMillis() ? "Doppelganger" : label(); } BigInteger herbalismXp = BigInteger.ZERO;
    final Map<String, BigInteger> professions = new TreeMap<>();
    final Map<String, Integer> toolUses = new TreeMap<>(); String miningRegion = ""; String miningItem = ""; long miningUntil; String displayName = ""; String gender = "Male";
    /**
     * The candidate is stripped before comparing. The isBlank guard matters because an all-space
     * candidate strips to "", which would otherwise match an unset display name.
     */
    boolean matchesName(String candidate) { return name.equalsIgnoreCase(candidate.strip()) || (!displayName.isBlank() && displayName.equalsIgnoreCase(candidate.strip())); }
    String superpower = ""; int superpowerStage; long superpowerUntil; String label() { return displayName.isEmpty() ? name : displayName; } int room = 100; int birth; int level; int strength = 8; int constitution = 8; int dexterity = 8; int intelligence = 8; int hp = 72; int bonusHp; int bonusDamage; BigInteger xp = BigInteger.ZERO; BigInteger gold = Amounts.n(30L); BigInteger bank = BigInteger.ZERO; String equipped = "practice_blade"; final Map<String, String> equipment = new TreeMap<>();
    /**
     * Slots are visited in Equipment.SLOTS order, so the map keeps that order, and empty slots are
     * left out.
     */
    Map<String, String> worn() { Map<String, String> result = new LinkedHashMap<>(); for (String slot : Equipment.SLOTS) { String slotItem = slot.equals("RIGHT") ? equipped : equipment.getOrDefault(slot, ""); if (!slotItem.isEmpty()) result.put(slot, slotItem); } return result; }
    int equippedCount(String item) { return (int) worn().values().stream().filter(item::equals).count(); }
    /**
     * An empty item clears the slot. For RIGHT the field is set to "" rather than removed, so
     * worn() skips it.
     */
    void setEquipment(String slot, String equipped) { if (slot.equals("RIGHT")) this.equipped = equipped; else if (equipped.isEmpty()) equipment.remove(slot); else equipment.put(slot, equipped); }
    /**
     * Copies are counted slot by slot while walking the worn() copy, so changing slots mid-loop is
     * fine. For example, with one ring owned but worn in two slots, the first slot counts 1, which
     * is not more than 1, so it stays; the second counts 2, which is more than 1, so that slot is
     * cleared.
     */
    void reconcileEquipment() { Map<String, Integer> counts = new HashMap<>(); for (Map.Entry<String, String> entry : worn().entrySet()) if (counts.merge(entry.getValue(), 1, Integer::sum) > count(entry.getValue())) setEquipment(entry.getKey(), ""); }
    BigInteger platinum = BigInteger.ZERO; long mutedUntil; long bannedUntil; String banReason = ""; boolean noTell; boolean autoCollect = true; int wimpy; int layeredPower; long layeredUntil; long layeredReadyAt; long buffClock; boolean buffsPaused; final Set<String> buffWarnings = new HashSet<>();
    /** Gold bars, farm supplies and power-up items stack without limit; everything else stops at 999. */
    static int stackLimit(String item) { return item.equals("gold_bar") || item.equals("farm_water") || item.equals("farm_sapropel") || item.equals("farm_potash") || PowerUps.isItem(item) ? Integer.MAX_VALUE : 999; }
    /**
     * The remaining milliseconds are rounded up to whole minutes, with a floor of 1. For example,
     * 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2. An already expired mute still reads as
     * 1 minute.
     */
    String silenceMessage() { long minutes = Math.max(1, (mutedUntil - System.currentTimeMillis() + 59_999) / 60_000); return "You are silenced for " + minutes + " minutes."; }
    int mana = -1; long castReadyAt; long battleReadyAt; long racialReadyAt; boolean prodigyAvailable; boolean castCombat; boolean castPeace; boolean backstab; boolean focused; boolean stealth; boolean autoAssist; String autoSpell = ""; final Map<String, String> effectOwners = new HashMap<>(); final Map<String, String> spellKeys = new TreeMap<>(); record Buff(int level, long until, int power) {} final Map<String, Buff> buffs = new TreeMap<>(); record Mail(String id, String sender, String text, long sentAt, boolean read) {} final List<Mail> mail = new ArrayList<>(); final Map<String, Integer> inventory = new TreeMap<>(); final Map<String, Integer> inn = new TreeMap<>(); final Map<Integer, Integer> guilds = new TreeMap<>(); final Map<Integer, Integer> lessons = new TreeMap<>(); final Map<Integer, Integer> cults = new TreeMap<>(); String religion = ""; int religionLevel; int religionPenalties; BigInteger religionXp = BigInteger.ZERO; long religionChangedAt; long heartUsedAt;
    /**
     * The int constructor converts both amounts through Amounts.n and delegates, keeping the same
     * gold-then-lostXp order. lostXp is fixed, but gold can still change.
     */
    static final class Corpse { final String id; final int room; final BigInteger lostXp; BigInteger gold; long createdAt; boolean equipmentKnown; final Set<String> lootAllowed = new TreeSet<>(); final Map<String, Integer> protectedItems = new TreeMap<>(); final Map<String, Integer> items = new TreeMap<>(); Corpse(String id, int room, int goldAmount, int lostXpAmount) { this(id, room, Amounts.n(goldAmount), Amounts.n(lostXpAmount)); } Corpse(String id, int room, BigInteger gold, BigInteger lostXp) { this.id = id; this.room = room; this.gold = gold; this.lostXp = lostXp; } } final List<Corpse> corpses = new ArrayList<>();
    /**
     * New accounts start owning one practice_blade, the same item as the default equipped value,
     * so reconcileEquipment leaves it worn.
     */
    Account(String name, String salt, String passwordHash, String race) { this.name = name; this.salt = salt; this.passwordHash = passwordHash; this.race = race; inventory.put("practice_blade", 1); inventory.put("test_potion", 3); }
    int count(String item) { return inventory.getOrDefault(item, 0); }
    /**
     * Math.addExact throws on int overflow. A negative total throws before anything changes, so
     * stock never drops below zero. A zero total removes the key, which keeps the map free of zero
     * entries. stackLimit is not applied here.
     */
    void add(String item, int amount) { int total = Math.addExact(count(item), amount); if (total < 0) throw new IllegalArgumentException("Insufficient items"); if (total == 0) inventory.remove(item); else inventory.put(item, total); }
}
