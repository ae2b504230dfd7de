package util;

import app.payment.core.StringUtils;

/**
 * Field readers and card-number formatting of the payment replies (bodies in StringUtils).
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static String readString(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static int readInt(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
    public static String readHex(byte[] b, int off, int len) { return StringUtils.bytesToHexRange(b, off, len); }
    public static boolean isEmpty(String s) { return StringUtils.isEmpty(s); }
    public static String spaces(int n) { return StringUtils.repeatSpace(n); }
    public static String formatCardNumber(String s) { return StringUtils.groupByFour(s); }
    /** The number is masked the same way whether or not a dongle read it. */
    public static String maskCardNumber(String s, boolean fromDongle) { return StringUtils.maskCardNumber(s); }
    public static void wipe(byte[] b) { StringUtils.wipe(b); }
    public static String validate(byte[] b) { return StringUtils.bytesToHex(b); }
}
