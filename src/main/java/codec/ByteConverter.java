package codec;

import app.payment.core.StringUtils;

/**
 * Text and numbers of the device info frames (bodies in StringUtils).
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static String toText(byte[] b) { return StringUtils.readEucKr(b, 0, b.length); }
    public static String toAscii(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String toHex(byte[] b) { return StringUtils.bytesToHex(b); }
    public static int toNumber(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
}
