/*
 * Encodes an artifact as a Spec of a type index, a level, a grade in hundredths and four stat
 * indexes, and turns it into a stat map and a price. parse reads the "art~" string that Spec.id
 * writes and returns only specs that pass validate. calculate validates again, finds the level's
 * position in LEVELS to read the per-level tables, and picks a weapon or non-weapon formula by
 * type. playable adjusts calculate's output for Staffs, and description renders any Result as
 * sorted "label: value" text.
 */
package org.melvazo.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ArtifactFormula {
    /**
     * type indexes TYPES (10 and up are weapons), level must be a LEVELS value, grade a GRADES
     * value, and a..d index STATS; the record checks none of this itself, validate does.
     */
    public record Spec(int type, int level, int grade, int a, int b, int c, int d) {
        /**
         * The form parse reads back; e.g. Spec(10, 7, 100, 0, 7, 0, 0) gives
         * "art~10~7~100~0~7~0~0".
         */
        public String id() {
            return "art~" + type + "~" + level + "~" + grade + "~" + a + "~" + b + "~" + c + "~" + d;
        }

        /**
         * Grade is shown as a two-decimal fraction with one trailing zero dropped: 50 gives "0.50"
         * then "0.5", 100 gives "1.0", 65 stays "0.65"; so type 0, level 7, grade 50 reads "Helm
         * 0.5 [7]".
         */
        public String name() {
            return TYPES[type] + " "
                + String.format(Locale.ROOT, "%.2f", grade / 100.0).replaceAll("0$", "")
                + " [" + level + "]";
        }
    }

    public record Result(Map<String, Integer> stats, int price) {}

    public static final Integer[] LEVELS = {
        0, 7, 10, 15, 20, 25, 30, 40, 50, 60, 75, 90, 100, 120, 140, 160,
        180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400, 420,
        440, 460, 480, 500, 520, 540, 560, 580, 600
    };
    public static final Integer[] GRADES = {40, 50, 60, 65, 70, 75, 80, 90, 100};
    public static final String[] TYPES = {
        "Helm", "Necklace", "Cloak", "Armor", "Gloves", "Shield", "Belt",
        "Pants", "Boots", "Ring", "Sword", "Axe", "Maul", "Spear", "Staff", "Dagger"
    };
    /**
     * Equipment slot per type in TYPES order; all six weapon types share RIGHT.
     */
    public static final String[] SLOTS = {"HEAD", "NECK", "BACK", "BODY", "HANDS", "LEFT", "WAIST", "LEGS", "FEET", "RING", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT"};
    /**
     * Positions here are the indexes used by a..d, FACTORS and the source arrays in calculate;
     * LABELS holds display text at the same positions.
     */
    public static final String[] STATS = {"armor", "health", "mana", "intelligence", "constitution", "strength", "dexterity", "hitBonus", "castBonus", "damageBonus", "magicBonus", "fireResist", "coldResist", "lightningResist", "healthRegen", "manaRegen", "absorb"};
    public static final String[] LABELS = {"Armor", "Health", "Mana", "Intelligence", "Constitution", "Strength", "Dexterity", "Chance to hit", "Chance to cast", "Damage", "Magic damage", "Fire resistance", "Cold resistance", "Lightning resistance", "Health recovery", "Mana recovery", "Absorption"};
    /**
     * Per-level tables, 38 entries each to match LEVELS, read at the index r of the spec's level.
     */
    static final double[] AC = {9, 12, 14, 16, 19, 21, 24, 29, 34, 40, 46, 52, 59, 69, 79, 89, 99, 109, 119, 129, 139, 149, 159, 169, 179, 189, 199, 209, 219, 229, 239, 249, 259, 269, 279, 289, 299, 309};
    static final double[] ABS = {1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 17, 19, 21, 23, 25, 28, 29, 31, 33, 35, 37, 39, 41, 43, 45, 47, 49, 51, 53, 55, 57, 59, 61};
    static final double[] DAM = {10, 12, 15, 17, 20, 22, 25, 30, 35, 41, 47, 53, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310};
    static final double[] HIT = {8, 10, 13, 15, 18, 20, 23, 28, 33, 39, 45, 51, 58, 68, 78, 88, 98, 108, 118, 128, 138, 148, 158, 168, 178, 188, 198, 208, 218, 228, 238, 248, 258, 268, 278, 288, 298, 308};
    /**
     * Multipliers for the ten non-weapon types, indexed by type.
     */
    static final double[] KAC = {.5, .2, .4, 1, .3, .8, .3, .4, .3, .2};
    static final double[] KABS = {.5, .35, .4, 1, .35, .8, .25, .45, .3, .25};
    /**
     * Weapon multipliers indexed by type minus ten: KMAX scales DAM to max damage, KD gives min
     * damage as a share of that, KHIT scales HIT.
     */
    static final double[] KD = {.5, .5, .8, .8, .8, .65};
    static final double[] KMAX = {.8, 1, .8, 1, .6, .6};
    static final double[] KHIT = {1, .8, .5, .4, .5, .7};
    /**
     * In STATS order; weapon stats are multiplied by these, and every stat value is divided by its
     * factor when summed into the price total.
     */
    static final double[] FACTORS = {3, 12, 9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 / 3.0, 1 / 3.0, 1};

    /**
     * Same as calculate except for the Staff (type 14), whose "hit" and "hitBonus" are removed and
     * added onto "castBonus"; e.g. hit 8 and hitBonus 5 become castBonus 13.
     */
    public static Result playable(Spec spec) {
        var result = calculate(spec);
        if (spec.type() != 14) return result;
        // result.stats() comes from Map.copyOf and is unmodifiable, so the edit runs on a mutable
        // copy.
        var stats = new LinkedHashMap<>(result.stats());
        for (var key : List.of("hit", "hitBonus")) {
            var value = stats.remove(key);
            if (value != null) stats.merge("castBonus", value, Integer::sum);
        }
        return new Result(Map.copyOf(stats), result.price());
    }

    /**
     * Returns null rather than throwing for a non-String, a missing "art~" prefix, a field count
     * other than eight, a non-integer field or a spec validate rejects.
     */
    public static Spec parse(Object value) {
        try {
            if (!(value instanceof String text) || !text.startsWith("art~")) return null;
            var parts = text.split("~");
            if (parts.length != 8) return null;
            var spec = new Spec(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), Integer.parseInt(parts[7]));
            validate(spec);
            return spec;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException on out-of-range values. For non-weapons, absorption (16) may
     * appear only in b, and all four stats may be equal only on a Necklace (1) or Ring (9);
     * weapons have no further limits.
     */
    public static void validate(Spec spec) {
        if (spec.type < 0 || spec.type >= TYPES.length || !Arrays.asList(LEVELS).contains(spec.level) || !Arrays.asList(GRADES).contains(spec.grade))
            throw new IllegalArgumentException("Invalid artifact level or modifier.");
        for (var stat : new int[] {spec.a, spec.b, spec.c, spec.d})
            if (stat < 0 || stat >= STATS.length) throw new IllegalArgumentException("Invalid artifact stat.");
        if (spec.type < 10) {
            if (spec.a == 16 || spec.c == 16 || spec.d == 16)
                throw new IllegalArgumentException("Absorption is only available in the base absorption slot.");
            if (spec.type != 1 && spec.type != 9 && spec.a == spec.b && spec.b == spec.c && spec.c == spec.d)
                throw new IllegalArgumentException("Only necklaces and rings can assign everything to one stat.");
        }
    }

    /**
     * Converts an armor amount into stat by: armor unchanged, health ×4, mana ×3, indexes 14 to 16
     * ÷9, every other stat ÷3.
     */
    static double fromAc(double value, int by) {
        return by == 0 ? value : by == 1 ? value * 4 : by == 2 ? value * 3 : by >= 14 ? value / 9 : value / 3;
    }

    /**
     * Always three times fromAc for the same stat: armor ×3, health ×12, mana ×9, indexes 14 and
     * up ÷3, others unchanged.
     */
    static double fromAbs(double value, int by) {
        return by == 0 ? value * 3 : by == 1 ? value * 12 : by == 2 ? value * 9 : by >= 14 ? value / 3 : value;
    }

    /**
     * Rounds halves up, e.g. 2.5 to 3 and 7.5 to 8.
     */
    static int round(double value) {
        return (int) Math.floor(value + .5);
    }

    /**
     * Zeros are never stored and a repeated key is summed, which lets calculate add slot and base
     * parts into one stat.
     */
    static void put(Map<String, Integer> map, String stat, int value) {
        if (value != 0) map.merge(stat, value, Integer::sum);
    }

    /**
     * Validating first makes an invalid spec throw before any table is indexed.
     */
    public static Result calculate(Spec spec) {
        validate(spec);
        var r = Arrays.asList(LEVELS).indexOf(spec.level);
        var grade = spec.grade / 100.0;
        double total = 0;
        var map = new LinkedHashMap<String, Integer>();
        map.put("minLevel", spec.level);
        int price;
        // Weapon damage and hit come straight from the level tables; a receives the average damage
        // and b the hit value, both scaled by grade, and equal a and b add into one stat.
        if (spec.type >= 10) {
            int kind = spec.type - 10;
            double high = Math.floor(DAM[r] * KMAX[kind]), low = Math.floor(DAM[r] * KMAX[kind] * KD[kind]);
            double hit = Math.floor(HIT[r] * KHIT[kind]);
            put(map, "damageMin", (int) low);
            put(map, "damageMax", (int) high);
            put(map, "hit", (int) hit);
            var source = new double[17];
            source[spec.a] += (low + high) / 2 * grade;
            source[spec.b] += hit * grade;
            for (int stat = 0; stat < source.length; stat++) {
                int value = round(source[stat] * FACTORS[stat]);
                put(map, STATS[stat], value);
                total += value / FACTORS[stat];
            }
            // E.g. Sword, level 7, grade 100, a=0, b=7: high 9, low 4, hit 10; armor
            // round(6.5×3)=20 and hitBonus 10 give total 20/3+10≈16.67, so price round(416.7)+200
            // = 617.
            price = round(total * (25 * grade)) + 200;
        } else {
            // ac and abs are the slot amounts, stored as armor when a is 0 and as absorb when b is
            // 16, otherwise converted into stats a and b.
            double ac = AC[r] * KAC[spec.type], abs = ABS[r] * KABS[spec.type];
            // Types 0, 2, 3 and 5 halve both slot amounts when any of a..d is mana, intelligence,
            // castBonus, magicBonus or manaRegen.
            var diminishingBase = Set.of(0, 2, 3, 5).contains(spec.type);
            boolean hasOffense = false;
            for (var stat : new int[] {spec.a, spec.b, spec.c, spec.d})
                hasOffense |= Set.of(2, 3, 8, 10, 15).contains(stat);
            double factor = diminishingBase && hasOffense ? .5 : 1;
            ac *= factor;
            abs *= factor;
            var slotSource = new double[17];
            var baseSource = new double[17];
            // Directly stored slot values are truncated by the cast; converted ones are rounded in
            // the loop.
            if (spec.a == 0) put(map, "armor", (int) ac);
            else slotSource[spec.a] += fromAc(ac, spec.a);
            if (spec.b == 16) put(map, "absorb", (int) abs);
            else slotSource[spec.b] += fromAbs(abs, spec.b);
            // Base parts for c and d use the unhalved amounts scaled by grade, and only they feed
            // total and so the price.
            baseSource[spec.c] += fromAc(AC[r] * KAC[spec.type], spec.c) * grade;
            baseSource[spec.d] += fromAbs(ABS[r] * KABS[spec.type], spec.d) * grade;
            // Stops before absorb (16), which validate keeps out of c and d; absorb comes only
            // from b.
            for (int stat = 0; stat < 16; stat++) {
                int value = round(baseSource[stat]);
                put(map, STATS[stat], round(slotSource[stat]) + value);
                total += value / FACTORS[stat];
            }
            // Only types other than 0, 2, 3 and 5 round total before pricing.
            if (!diminishingBase) total = round(total);
            // E.g. Helm, level 7, grade 100, a=0, b=16, c=0, d=0: armor 6 plus round(6+1.5)=8
            // gives 14, absorb (int)0.5 is dropped; total 8/3, price round(66.7)+150 = 217.
            price = round(total * (25 * grade)) + (spec.type == 1 || spec.type == 9 ? 100 : 150);
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified.
        return new Result(Map.copyOf(map), price);
    }

    public static String description(Result result) {
        var parts = new ArrayList<String>();
        for (var entry : result.stats.entrySet()) {
            int index = Arrays.asList(STATS).indexOf(entry.getKey());
            // Keys outside STATS get short fixed labels; any other key is shown as is.
            String label = index < 0 ? switch (entry.getKey()) {
                case "minLevel" -> "Min level";
                case "damageMin" -> "Min DAM";
                case "damageMax" -> "Max DAM";
                case "hit" -> "CHTH";
                default -> entry.getKey();
            } : LABELS[index];
            parts.add(label + ": " + entry.getValue());
        }
        // Sorting the finished strings orders them by label, independent of the map's iteration
        // order.
        Collections.sort(parts);
        return String.join("; ", parts);
    }
}
