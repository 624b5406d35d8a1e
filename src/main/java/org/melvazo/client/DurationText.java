package org.melvazo.client;

import java.util.Locale;

/** A server's count of seconds as the screens show it: m:ss like the server's own texts, h:mm:ss and days for longer times. */
final class DurationText {
	/** Negative counts are permanent effects; text that is not a number is shown as it came. */
	static String seconds(String seconds) {
		long s;
		// Surrounding spaces are allowed. Anything else that is not a whole number, including a
		// value too big for a long, comes back unchanged.
		try { s = Long.parseLong(seconds.strip()); } catch (NumberFormatException notNumber) { return seconds; }
		if (s < 0) return "permanent";
		// For example, 125 gives "2:05", 3725 gives "1:02:05" and 90061 gives "1d 1:01:01".
		long days = s / 86400, hours = s / 3600 % 24, minutes = s / 60 % 60;
		String clock = hours > 0 || days > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, s % 60) : String.format(Locale.ROOT, "%d:%02d", minutes, s % 60);
		return days > 0 ? days + "d " + clock : clock;
	}
}
