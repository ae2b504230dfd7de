/*
 * Forwards to Concat and OffsetCalc; padRight appends spaces only, so sb must already hold s, and
 * its whole text is returned.
 */
package strings;

import calc.OffsetCalc;
import text.Concat;

/**
 * Joining, padding and offsets (bodies in Concat, OffsetCalc).
 */
public final class StringOps {

    private StringOps() {
    }

    public static String padRight(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static String concat(String a, String b, String c) { return Concat.concat(a, b, c); }
    public static int sum(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
