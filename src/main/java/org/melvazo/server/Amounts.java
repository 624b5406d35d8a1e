package org.melvazo.server;

import java.math.BigInteger;
import java.util.Properties;

/** Exact whole-number amount parsing and comparisons. */
final class Amounts {
    private Amounts() { }
    static BigInteger n(long value) { return BigInteger.valueOf(value); }
    /** Parses a non-negative whole amount without sign, decimal, separator or text fallback. */
    static BigInteger parse(String text) {
        // Only ASCII digits pass, so signs, spaces, decimals and the empty string are rejected.
        // Leading zeros are accepted, and BigInteger gives no upper bound.
        try { if (!text.matches("[0-9]+")) throw new NumberFormatException(); return new BigInteger(text); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a non-negative whole amount."); }
    }
    static BigInteger positive(String text) {
        // Zero parses but is rejected here.
        BigInteger value = parse(text); Game.require(value.signum()>0, "Amount must be greater than zero."); return value; }
    /** Returns a stored amount while rejecting every invalid textual representation. */
    static BigInteger stored(Properties values, String key) { return parse(values.getProperty(key, "0")); }
    /** Compares a balance against a fixed amount. */
    static boolean has(BigInteger balance, long amount) { return balance.compareTo(n(amount)) >= 0; }
    /** Compares a balance against an exact amount. */
    static boolean has(BigInteger balance, BigInteger amount) { return balance.compareTo(amount) >= 0; }
}
