/*
 * Maps an essence name to its image file name by exact, case-sensitive match. The cases cover each
 * of the 24 names in EssenceFormula.NAMES, listed alphabetically with file numbers rising in that
 * order.
 */
package org.melvazo.shared;

public final class EssenceArtwork {
    public static String image(String essence) {
        return switch (essence) {
            case "Elements" -> "item-titan40-325.png";
            case "Flame" -> "item-titan40-326.png";
            case "Hatred" -> "item-titan40-327.png";
            case "Health" -> "item-titan40-328.png";
            case "Ice" -> "item-titan40-329.png";
            case "Knowledge" -> "item-titan40-330.png";
            case "Lightness" -> "item-titan40-331.png";
            case "Lightning" -> "item-titan40-332.png";
            case "Might" -> "item-titan40-333.png";
            case "Mind" -> "item-titan40-334.png";
            case "Mystic" -> "item-titan40-335.png";
            case "Power" -> "item-titan40-336.png";
            case "Precision" -> "item-titan40-337.png";
            case "Quickness" -> "item-titan40-338.png";
            case "Reflection" -> "item-titan40-339.png";
            case "Soaking" -> "item-titan40-340.png";
            case "Sorcery" -> "item-titan40-341.png";
            case "Spring" -> "item-titan40-342.png";
            case "Stone" -> "item-titan40-343.png";
            case "Suppression" -> "item-titan40-344.png";
            case "Understanding" -> "item-titan40-345.png";
            case "Vampire" -> "item-titan40-346.png";
            case "Violence" -> "item-titan40-347.png";
            case "Wind" -> "item-titan40-348.png";
            // Any other string throws IllegalArgumentException; a null essence makes the switch
            // itself throw NullPointerException.
            default -> throw new IllegalArgumentException("Unknown essence kind");
        };
    }
}
