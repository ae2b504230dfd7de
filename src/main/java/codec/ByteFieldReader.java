/*
 * Maps the method names the frame readers call onto StringUtils, with no logic of its own. Every
 * String reader that takes a range decodes through readEucKr, and every int reader goes through
 * readInt32. Every other single-array or single-byte method returns hex text from bytesToHex or
 * byteToHex. clearBuffer is the only method that returns nothing.
 */
package codec;

import app.payment.core.StringUtils;

/**
 * Field readers of the reader and terminal frames, under the names these callers use (bodies in StringUtils).
 */
public final class ByteFieldReader {

    private ByteFieldReader() {
    }

    /**
     * This is StringUtils' own array, not a copy, so a write through either name changes both.
     */
    public static final char[] HEX_DIGITS = StringUtils.HEX_CHARS;

    public static String readString(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    public static String readAscii(byte[] b, int off, int len) { return StringUtils.readEucKr(b, off, len); }
    /**
     * readInt, readUnsigned and readNumber all return the same readInt32 result; the different
     * names do not change the decoding.
     */
    public static int readInt(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
    public static int readUnsigned(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
    public static int readNumber(byte[] b, int off, int len) { return StringUtils.readInt32(b, off, len); }
    public static String readHex(byte[] b, int off, int len) { return StringUtils.bytesToHexRange(b, off, len); }
    public static String toHex(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String toHexString(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String toHexString(byte b) { return StringUtils.byteToHex(b); }
    public static String bytesToHex(byte[] b) { return StringUtils.bytesToHex(b); }
    /**
     * validate through finalizeFrame each return what bytesToHex returns for the array, the same
     * text as toHex.
     */
    public static String validate(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String decode(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String encode(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String readChecksum(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String unscramble(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String inspect(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String finalizeFrame(byte[] b) { return StringUtils.bytesToHex(b); }
    public static String byteToString(byte b) { return StringUtils.byteToHex(b); }
    public static String hexOf(byte b) { return StringUtils.byteToHex(b); }
    public static String logByte(byte b) { return StringUtils.byteToHex(b); }
    /**
     * Forwards to StringUtils.wipe, the only member here with no return value.
     */
    public static void clearBuffer(byte[] b) { StringUtils.wipe(b); }
}
