/*
 * Static aliases that pass their arguments unchanged to StringUtils. Because of this, toHex and
 * dump give the same result, and so do toAscii and toText.
 */
package common;

import app.payment.core.StringUtils;

/**
 * Field readers of the BLE reader frames (bodies in StringUtils).
 */
public final class DataUtil {

    private DataUtil() {
    }

    public static int toInt(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
    public static String toHex(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String dump(byte[] b) { return StringUtils.bytesToHex(b); }
    public static boolean isEmpty(String s) { return StringUtils.isEmpty(s); }
    /**
     * Despite its name, this decodes through readEucKr, the same call toText makes.
     */
    public static String toAscii(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String toText(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String byteToHex(byte b) { return StringUtils.byteToHex(b); }
    public static String toHexRange(byte[] b, int off, int len) { return StringUtils.bytesToHexRange(b, off, len); }
}
