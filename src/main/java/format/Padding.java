package format;

import calc.OffsetCalc;
import text.Concat;

/**
 * Padding and offsets (bodies in Concat, OffsetCalc).
 */
public final class Padding {

    private Padding() {
    }

    public static String padEnd(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static int sum(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
