/*
 * Computes an essence bonus from an attack level, a rank 1 to 5, a kind 0 to 23, a ratio 0 to 1
 * and an enhancement 0 to 25. A base grows with the square root of attack; kinds below 18 scale it
 * by a per-kind multiplier, kinds 18 to 23 follow their own rules, and enhancement raises the
 * result by a tenth per point.
 */
package org.melvazo.shared;

public final class EssenceFormula {
    public static final String[] NAMES = "Health,Sorcery,Violence,Hatred,Precision,Knowledge,Power,Quickness,Mind,Might,Wind,Stone,Spring,Mystic,Flame,Ice,Lightning,Elements,Vampire,Reflection,Soaking,Understanding,Suppression,Lightness".split(",");
    public static final String[] STATS = "health,mana,damageBonus,magicBonus,hitBonus,castBonus,strength,dexterity,intelligence,constitution,armor,absorb,healthRegen,manaRegen,fireResist,coldResist,lightningResist,elements,vampire,reflection,soaking,understanding,suppression,lightness".split(",");

    public static int bonus(int attack, int rank, int kind, double ratio, int enhancement) {
        if (attack < 0 || rank < 1 || rank > 5 || kind < 0 || kind > 23 || ratio < 0 || ratio > 1 || enhancement < 0 || enhancement > 25) {
            throw new IllegalArgumentException("Invalid essence parameters");
        }
        // E.g. attack 0: base 1/1.5≈0.667; kind 0 (×12) gives ac 8, rank 1 gives imp round(8)+1 =
        // 9, ratio 0 keeps 9, and enhancement 10 gives round(9+9) = 18.
        double base = (1.0 + Math.sqrt(attack / 2.3)) / 1.5;
        // Only these exact attack values get extra base; neighbouring values do not.
        if (attack == 500) base += 2;
        if (attack == 520) base += 3;
        if (attack == 540) base += 4;
        double rankBonus = new double[] {1, 1.3, 1.5, 1.7, 2}[rank - 1];
        double value;
        if (kind < 18) {
            double ac = base * new double[] {12, 9, 1, 1, 3, 3, 1, 1, 1, 1, 9, 3, 6, 1, 9, 9, 9, 4.5}[kind];
            // Kind 17 rounds its scaled base before the rank multiplier; the other kinds do not.
            if (kind == 17) ac = Math.floor(ac + .5);
            double imp = Math.floor(ac * rankBonus + .5) + 1;
            value = imp + Math.floor(imp * ratio);
        } else {
            double stat = switch (kind) {
                case 18 -> 4 * base;
                case 19 -> 4;
                case 20 -> 0;
                case 21 -> base / 1.5;
                case 22 -> 1;
                default -> base;
            };
            double imp = Math.floor(stat * rankBonus + .5);
            // Fixed-value kinds ignore the rank multiplier and just add the rank
            if (kind == 19 || kind == 20 || kind == 22) value = (kind == 19 ? 4 : kind == 22 ? 1 : 0) + rank;
            else value = imp + 1 + Math.floor((imp + 1) * ratio);
        }
        // value/10 × enhancement adds a tenth of value per point, so enhancement 25 multiplies by
        // 3.5 before rounding half up.
        return (int) Math.floor(value + value / 10 * enhancement + .5);
    }
}
