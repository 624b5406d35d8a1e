package org.melvazo.shared;

/** Titanium is the players' name of the platinum currency: chat commands say titanium, the server's handlers platinum. */
public final class Titanium {
    public static String command(String text) {
        int end = text.indexOf(' ');
        String word = end < 0 ? text : text.substring(0, end);
        // Only the first word is rewritten; "\add_titanium 5" becomes "\add_platinum 5" whatever
        // its case.
        String internal = word.equalsIgnoreCase("\\send_titanium") ? "\\sendpt" : word.replaceAll("(?i)titanium", "platinum");
        // The arguments are kept unchanged.
        return internal + text.substring(word.length());
    }

    private Titanium() {}
}
