package org.melvazo.shared;

import java.util.Set;

/** Alchemists that sell for gold although they stand where Titanium alchemists do. */
public final class ShopKinds {
    /**
     * These are room ids, matched exactly.
     */
    private static final Set<Integer> GOLD_ALCHEMISTS = Set.of(2008, 12799);

    public static boolean goldAlchemist(int roomId) {
        return GOLD_ALCHEMISTS.contains(roomId);
    }

    private ShopKinds() {}
}
