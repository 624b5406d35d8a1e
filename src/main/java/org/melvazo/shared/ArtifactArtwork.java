package org.melvazo.shared;

/**
 * Image lookup for artifacts. Both arrays are indexed by Spec.type, so their order must follow
 * ArtifactFormula.TYPES.
 */
public final class ArtifactArtwork {
    /**
     * Picture of the equipped item, one per type, 16 entries.
     */
    private static final String[] EQUIPMENT = {
        "item-titan41-007.png", // Helm
        "item-titan41-000.png", // Necklace
        "item-titan41-004.png", // Cloak
        "item-titan41-008.png", // Armor
        "item-titan41-006.png", // Gloves
        "item-titan41-012.png", // Shield
        "item-titan41-002.png", // Belt
        "item-titan41-010.png", // Pants
        "item-titan41-003.png", // Boots
        "item-titan41-011.png", // Ring
        "item-titan41-015.png", // Sword
        "item-titan41-001.png", // Axe
        "item-titan41-009.png", // Maul
        "item-titan41-013.png", // Spear
        "item-titan41-014.png", // Staff
        "item-titan41-005.png"  // Dagger
    };
    /**
     * Scroll picture per type, in the same order as EQUIPMENT.
     */
    private static final String[] SCROLLS = {
        "item-titan41-023.png", // Helm
        "item-titan41-016.png", // Necklace
        "item-titan41-020.png", // Cloak
        "item-titan41-024.png", // Armor
        "item-titan41-022.png", // Gloves
        "item-titan41-028.png", // Shield
        "item-titan41-018.png", // Belt
        "item-titan41-026.png", // Pants
        "item-titan41-019.png", // Boots
        "item-titan41-027.png", // Ring
        "item-titan41-031.png", // Sword
        "item-titan41-017.png", // Axe
        "item-titan41-025.png", // Maul
        "item-titan41-029.png", // Spear
        "item-titan41-030.png", // Staff
        "item-titan41-021.png"  // Dagger
    };

    /**
     * There is no range check here. A type outside 0..15 throws ArrayIndexOutOfBoundsException, so
     * pass only validated specs.
     */
    public static String image(ArtifactFormula.Spec spec) {
        return EQUIPMENT[spec.type()];
    }

    public static String scroll(ArtifactFormula.Spec spec) {
        return SCROLLS[spec.type()];
    }
}
