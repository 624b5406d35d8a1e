/*
 * Defines three clan-land plans and the numbers and text derived from each. A Plan's floor count,
 * tiles per floor and feature text branch on its id, with "rent" and "keep" named and any other id
 * taking the largest values. get resolves an id to an ALL entry or to a separate upgrade variant.
 */
package org.melvazo.shared;

import java.util.List;
import java.util.Locale;

public final class ClanLandPackages {
    public record Plan(String id, String title, int width, int titanium, int days) {
        /**
         * Any id besides rent or keep gets 4 floors of 100 tiles: rent has 2×60=120 tiles, keep
         * 3×80=240, citadel 400.
         */
        public int floors() { return id.equals("rent") ? 2 : id.equals("keep") ? 3 : 4; }
        public int perFloor() { return id.equals("rent") ? 60 : id.equals("keep") ? 80 : 100; }
        public int cells() { return perFloor() * floors(); }
        /**
         * Titanium over ten to two decimals, e.g. 1,000 gives "100.00" and 25,000 gives "2500.00".
         */
        public String usd() { return String.format(Locale.ROOT, "%.2f", titanium / 10.0); }
        /**
         * Zero or negative days mean permanent; rent's 30 gives "30 days".
         */
        public String terms() { return days > 0 ? days + " days" : "Permanent ownership"; }
        /**
         * Built as a shared opening, a rent or non-rent middle where keep differs from the rest,
         * and a citadel-only tail.
         */
        public String features() {
            return cells() + " tiles across " + floors() + " floors; every shop, bank, inn, clan bar, laboratory and birthplace star. "
                + (id.equals("rent") ? "A peaceful fishing pond, sheltered farming plots, private hunting grounds, training area and noticeboard. Guild hall, pet school and clan vault are not included."
                : "Universal guild hall and pet school; " + (id.equals("keep") ? "private fishing pond and cultivated farming plots; separate shared clan vault at 50% of clan-bar capacity. " : "private fishing lake and spacious farming grounds; separate shared clan vault at 100% of clan-bar capacity. ")
                + "Training area, noticeboard, trophy records and weekly hunting contracts. Name your estate, choose its landscape and relocate service buildings. ")
                + (id.equals("citadel") ? "Invited visitor courtyard and clan event arena. Vaelrath, the Eclipse Sovereign: exclusive Moon /30 boss with strength scaled to your clan, self-buffs and dispels. Coordinated combat earns high gold, combat XP and religion XP rewards; victory is not guaranteed. One summon every five days, starting on summon." : "");
        }
        public String oldFeatures() {
            return floors() + " floors; all shops, universal guild, pet school, shared estate vault, star, inn, bar, laboratory, normal fishing and farming"
                + (id.equals("citadel") ? "; exclusive Moon /30 clan boss, one summon every five days" : "");
        }
    }

    public static final List<Plan> ALL = List.of(
        new Plan("rent", "Oathbound Sanctuary", 10, 1_000, 30),
        new Plan("keep", "Nightfall Keep", 10, 10_000, 0),
        new Plan("citadel", "Sovereign Citadel", 10, 25_000, 0));

    public static Plan get(String id) {
        // The upgrade keeps id "citadel", so floors, tiles and features equal the full citadel;
        // only the title and the 15,000 price, 10,000 below the full 25,000, differ. A null id
        // throws NullPointerException here.
        if (id.equals("citadel-upgrade")) return new Plan("citadel", "Sovereign Citadel upgrade", 10, 15_000, 0);
        return ALL.stream().filter(plan -> plan.id().equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown clan-land package."));
    }

    private ClanLandPackages() {}
}
