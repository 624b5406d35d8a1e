package org.melvazo.shared;

import java.util.List;
import java.util.Locale;

/** The Titanium packages of the Emporium, at 10 Titanium per US dollar. The amounts are placeholders: the original list is not known. */
public final class TitaniumPackages {
    public record Package(String id, int titanium) {
        /**
         * 10 Titanium per dollar: 500 gives "50.00". Locale.ROOT keeps the dot as the decimal
         * separator.
         */
        public String usd() { return String.format(Locale.ROOT, "%.2f", titanium / 10.0); }
    }

    public static final List<Package> ALL = List.of(
        new Package("titanium-100", 100),
        new Package("titanium-500", 500),
        new Package("titanium-1000", 1_000),
        new Package("titanium-5000", 5_000));

    private TitaniumPackages() {}
}
