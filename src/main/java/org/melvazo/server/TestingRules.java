/*
 * Loads optional numeric tuning overrides from combat-testing.properties under the data root and
 * serves them with defaults supplied by the caller. The constructor checks every loaded value and
 * the profession threshold chain first, so later lookups through number and integer only parse
 * values already known to be numeric.
 */
package org.melvazo.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

final class TestingRules {
  final Properties values = new Properties();

  TestingRules(Path root) throws IOException {
    Path path = root.resolve("combat-testing.properties");
    if (Files.exists(path)) try (InputStream input = Files.newInputStream(path)) {
      values.load(input);
    }
    // Every value, not only known keys, must parse as a finite number from 0 to 1,000,000;
    // otherwise loading fails and names the key.
    for (String key : values.stringPropertyNames()) {
      try {
        double value = Double.parseDouble(values.getProperty(key));
        if (!Double.isFinite(value) || value < 0 || value > 1_000_000d) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException malformed) {
        throw new IOException("Invalid testing combat value: " + key, malformed);
      }
    }
    validateProfessionThresholds();
  }

  void validateProfessionThresholds() throws IOException {
    long previous = 0;
    for (int level = 1; level <= 25; level++) {
      long scale = Math.max(1, integer("profession.xp.scale", 100));
      // The default threshold is scale × level²; with the default scale of 100, level 3 needs 900.
      double required = number("profession.threshold." + level, scale * level * level);
      if (required <= previous || required != Math.rint(required)
          || required > Integer.MAX_VALUE) {
        throw new IOException("Profession thresholds must be increasing positive integers: level "
            + level);
      }
      previous = (long) required;
    }
  }

  double number(String key, double fallback) {
    return Double.parseDouble(values.getProperty(key, Double.toString(fallback)));
  }

  int integer(String key, int fallback) {
    return (int) number(key, fallback);
  }

  double healingEfficiency(String type, int level) {
    int bounded = Math.max(1, Math.min(20, level));
    double defaultBase = type.equals("Cure") ? 12d : 2.4d;
    // Rises linearly from the base at level 1 to five times the base at level 20; Cure at level 20
    // gives 12 × 5 = 60.
    double fallback = defaultBase * (1 + 4d * (bounded - 1) / 19);
    return number("healing." + type.toLowerCase(Locale.ROOT) + ".efficiency." + bounded, fallback);
  }
}
