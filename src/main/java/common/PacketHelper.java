/*
 * Static forwards: appendAll and padTo call Concat, and skipField and addOffsets call OffsetCalc,
 * passing their arguments in the same order.
 */
package common;

import calc.OffsetCalc;
import text.Concat;

/**
 * Request building of the reader setup (bodies in Concat, OffsetCalc).
 */
public final class PacketHelper {

    private PacketHelper() {
    }

    public static void appendAll(StringBuilder sb, String a, String b, String c, String d) { Concat.appendAll(sb, a, b, c, d); }
    public static String padTo(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    /**
     * Returns what OffsetCalc.skip returns for these arguments.
     */
    public static int skipField(int pos, int width, byte[] b, int off, int len) { return OffsetCalc.skip(pos, width, b, off, len); }
    public static int addOffsets(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
