/*
 * Gives the receipt-record code short static names for fill, read, mask and offset helpers. Every
 * method forwards unchanged to StringUtils, Concat or OffsetCalc, so results and edge cases are
 * theirs. Several pairs are one call under two names: spaces and blankField, zeros and
 * numericField, extract and readField.
 */
package fields;

import app.payment.core.StringUtils;
import calc.OffsetCalc;
import text.Concat;

/**
 * Fillers and readers of the receipt records (bodies in StringUtils, Concat, OffsetCalc).
 */
public final class FieldUtils {

    private FieldUtils() {
    }

    public static String spaces(int n) { return StringUtils.repeatSpace(n); }
    public static String blankField(int n) { return StringUtils.repeatSpace(n); }
    public static String zeros(int n) { return StringUtils.repeatZero(n); }
    public static String numericField(int n) { return StringUtils.repeatZero(n); }
    public static String extract(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String readField(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String readTrailer(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String mask(String s) { return StringUtils.maskCardNumber(s); }
    public static String normalize(String s) { return StringUtils.groupByFour(s); }
    public static void wipe(byte[] b) { StringUtils.wipe(b); }
    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) { Concat.appendAll(sb, a, b, c, d); }
    /**
     * Appends spaces only: sb must already hold s, and the builder's whole text is returned, with
     * a longer s coming back whole.
     */
    public static String padTo(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static int skip(int pos, int width, byte[] b, int off, int len) { return OffsetCalc.skip(pos, width, b, off, len); }
    public static int addOffsets(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
