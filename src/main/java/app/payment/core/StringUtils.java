/*
 * Static helpers for the terminal's byte frames and display strings: hex and Base64 conversion,
 * reading fixed-width fields out of byte buffers, zeroing buffers, padding runs, number and date
 * formatting, and masking card and phone numbers. The methods share no mutable state; each works
 * only on its arguments, with HEX_CHARS as a common lookup table. The block at the end gives the
 * same helpers further names. Most are one-line delegations to the methods above, and a few pass
 * straight to text.Concat and calc.OffsetCalc.
 */
package app.payment.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;

import text.Concat;
import common.ChecksumUtil;

/**
 * 문자열 관련 유틸
 */
public final class StringUtils {

    /** 16진수 문자 */
    public static final char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Boxed zero; Arrays.fill(byte[], byte) unboxes it, so wipe writes plain zero bytes.
     */
    private static final Byte ZERO = new Byte((byte)0x00);

    public static String readCString(byte[] buffer, int offset, int limit) {
        int i = offset;
        int length = 0;
        while ((i < offset + limit) && (buffer[i] != 0)) {
            i++;
            length++;
        }

        char[] string = new char[length];

        int j = 0;
        int end = offset + length;
        while (offset < end){
            string[j] = (char)buffer[offset];
            offset++;
            j++;
        }

        return new String(string);
    }

    /**
     * Reads limit bytes from offset as big-endian, right-aligned in four bytes with zeros in
     * front. For limit 2 and bytes 0x01 0x02, bytes becomes 00 00 01 02 and the result is 258.
     * With limit above 4 only the last four bytes of the field count, and with limit 4 a leading
     * byte of 0x80 or more gives a negative int.
     */
    public static int readInt32(byte[] array, int offset, int limit) {
        ByteBuffer.allocateDirect(4);
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            if (i + limit < 4) {
                bytes[i] = 0;
            }
            else {
                bytes[i] = array[offset + i + limit - 4];
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        ByteBuffer buf2 = buffer.order(ByteOrder.BIG_ENDIAN);
        int result = buf2.getInt();

        return result;
    }

    /**
     * Writes zeros, then 0xFF, then zeros over the whole array, so a non-empty array ends
     * all-zero; null and empty arrays are left alone.
     */
    public static void wipe(byte[] array) {
        if (array == null) return;
        if (array != null && array.length > 0) {
            Arrays.fill(array, ZERO);
            Arrays.fill(array, (byte)-1);
            Arrays.fill(array, ZERO);
        }
    }

    /** Zeroes length bytes from offset, as wipe does for a whole array. */
    public static void wipe(byte[] array, int offset, int length) {
        // A single pass of zeros over the range; Arrays.fill throws if the range is negative or
        // runs past the end.
        if (array == null) return;
        Arrays.fill(array, offset, offset + length, (byte)0x00);
    }

    /** Bytes of a field in the terminals' character set (EUC-KR), the counterpart of readEucKr. */
    public static byte[] toBytes(String str) {
        // UnsupportedEncodingException is checked, so it is wrapped to keep the signature free of
        // a throws clause.
        try {
            return str.getBytes("EUC-KR");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Base64 without line breaks, the stored form of the verify history. */
    public static String encode(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /**
     * Inverse of encode; android.util.Base64.decode throws IllegalArgumentException on malformed
     * input.
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
    }

    /** 4자리마다 대시를 삽입해 문자열로 반환 */
    public static String groupByFour(final String s) {
        // Steps through s four characters at a time and passes the text so far plus the next group
        // to Concat.join with a dash. A last group shorter than four is taken as it is, and a dash
        // left at the very end is cut off. For "12345678901" the groups are 1234, 5678 and 901. An
        // empty s returns "", since startsWith with offset -1 is false.
        String acc = "";
        int i = 0;
        while (i < s.length()) {
            if (s.length() < i + 4) {
                acc = Concat.join(ChecksumUtil.newBuilder(acc).append(s.substring(i, s.length())).toString(), "-");
            }
            else {
                acc = Concat.join(ChecksumUtil.newBuilder(acc).append(s.substring(i, i+4)).toString(), "-");
            }
            i += 4;
        }
        if (acc.startsWith("-", acc.length()-1)) {
            acc = acc.substring(0, acc.length()-1);
        }
        return acc;
    }

    /** # 문자열 연결 */
    public static String repeatHash(final int howMany) {
        // One "#" per step through Concat.join; zero or negative counts give an empty string, as
        // in the three helpers below.
        if (howMany <= 0) return "";
        String s = "";
        for (int i = 0; i < howMany; i++) {
            s = Concat.join(s, "#");
        }
        return s;
    }

    /** 여백만 연결 */
    public static String repeatSpace(final int howMany) {
        // Used under five further names in the alias block for padding fixed-width text fields.
        if (howMany <= 0) return "";
        String s = "";
        for (int i = 0; i < howMany; i++) {
            s = Concat.join(s, " ");
        }
        return s;
    }

    /** 20 문자열 연결 */
    public static String repeatTwenty(final int howMany) {
        // Adds the two-character "20" per step, so a count of 3 adds it three times and the result
        // is twice as long as the count.
        if (howMany <= 0) return "";
        String s = "";
        for (int i = 0; i < howMany; i++) {
            s = Concat.join(s, "20");
        }
        return s;
    }

    /** 0 문자열 연결 */
    public static String repeatZero(final int howMany) {
        if (howMany <= 0) return "";
        String s = "";
        for (int i = 0; i < howMany; i++) {
            s = Concat.join(s, "0");
        }
        return s;
    }

    /** 숫자를 포맷해서 문자열로 반환.
     * @param num 포맷할 문자열. 10진수로 변환가능해야함
     * @return 컴마가 삽입된 포맷 문자열
     * @exception NumberFormatException
     */
    public static String formatThousands(final String num) {
        // Parsed as a long first, so the input must be plain digits with an optional sign and fit
        // in 64 bits, and leading zeros vanish. The pattern groups by threes from the right:
        // "1234567" gives "1,234,567" and "-5000" gives "-5,000". The separator comes from the
        // default locale's symbols.
        final String pattern = "###,###";
        final DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(Long.parseLong(num));
    }

    /** 공백으로 구분된 바이트 문자열을 바이트열로 변환.
     * 홀수개이거나 16진수 문자열이 아닌 경우 런타임예외. <br/>
     * 예)
     * <pre>
     *   9000 6e 9100 6c
     *   → {(byte)0x90, (byte)0x00, (byte)0x6e, (byte)0x91, (byte)0x00, (byte)0x6c}
     * </pre>
     * @param hexRaw 16진수로 표현된 바이트 문자열.
     * @return 바이트열.
     */
    public static byte[] parseHexSpaced(final String hexRaw) {
        // Tokens are split on spaces and joined again before pairing, so the spaces need not fall
        // on byte borders: "9 0" reads as the one byte 0x90. The even-length check applies to the
        // joined text, a non-hex pair throws NumberFormatException, and a string of spaces only
        // returns an empty array.
        if (hexRaw.length() == 0) return new byte[] {};
        final StringTokenizer tk = new StringTokenizer(hexRaw, " ", false);
        final StringBuilder sb = new StringBuilder();
        while (tk.hasMoreElements()) {
            sb.append(tk.nextElement());
        }
        final String hex = sb.toString();
        if (hex.length() == 0) return new byte[] {};
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Input string must contain an even number of characters: " + hex);
        }
        final byte[] result = new byte[hex.length()/2];
        final char[] enc = hex.toCharArray();
        for (int i=0; i<enc.length; i+=2) {
            final StringBuilder curr = new StringBuilder(2);
            curr.append(enc[i]).append(enc[i+1]);
            // The cast keeps the low 8 bits, so "90" (144) is stored as -112.
            result[i/2] = (byte) Integer.parseInt(curr.toString(), 16);
        }
        return result;
    }

    /** 왼쪽 0 자르기 */
    public static String stripLeadingZeros(String num) {
        // Only '0' is skipped, so the first other character starts the result even if it is a
        // space. "00120" gives "120", " 012" is returned unchanged, and "0000" or a blank string
        // gives "0".
        if (num == null) return "0";
        if (num.replaceAll(" ", "").length() == 0) return "0";
        for (int i=0; i<num.length(); i++) {
            final char c = num.charAt(i);
            if ('0' != c) return num.substring(i);
        }
        return "0";
    }

    /** 년도 패딩 */
    public static String padYearPrefix(String yyMMdd) {
        // Input shorter than eight characters, normally yyMMdd, gets the first two digits of the
        // current year in front; eight or more characters come back unchanged.
        if (yyMMdd.length() >= 8) return yyMMdd;
        return Concat.join(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2), yyMMdd);
    }

    /** 한글 읽기 */
    public static String readEucKr(byte[] buffer, int offset, int len) {
        // Copies exactly len bytes, so offset + len must lie within buffer, then decodes them as
        // EUC-KR. The trim drops the space padding of fixed-width fields along with any control
        // characters at the ends.
        byte[] byteBuf = new byte[len];
        String output = null;
        System.arraycopy(buffer, offset, byteBuf, 0, byteBuf.length);
        try {
            output = new String(byteBuf, "EUC-KR");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return output.trim();
    }

    /**
     * Expects plain hex with no separators, each pair becoming one byte, so "9A" gives 0x9A. An
     * odd length fails with StringIndexOutOfBoundsException when the last pair is read.
     */
    public static byte[] parseHex(String hex) {
        int len = hex.length();
        byte[] rv = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            rv[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return rv;
    }

    /** 숫자 판단 */
    public static boolean isNumeric(String str) {
        // Character.isDigit also accepts non-ASCII digits such as full-width ones, whereas
        // isDigitsOnly accepts only '0' to '9'. A space among digits, as in "1 2", makes the
        // result false, and blank input is false.
        if (isBlank(str)) return false;
        try {
            char[] chars = str.toCharArray();
            for(char _char : chars) {
                if(!Character.isDigit(_char)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** null 또는 길이 0 */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** 비어있음 판단 */
    public static boolean isBlank(String str) {

        // Only the space character is removed before the length test, so "   " is blank but a
        // string of tabs or line breaks is not.
        if (str == null) {
            return true;
        }

        if (str.replaceAll(" ", "").length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * After the spaces are dropped, trim also removes tabs and other control characters at the
     * ends, so "\t" counts as blank here but not in isBlank.
     */
    public static boolean isBlankTrimmed(String str) {
        str = str.replaceAll(" ", "");
        str = str.trim();
        if (str == null) return true;
        if (str.length() == 0) return true;
        return false;
    }

    /** 숫자만을 포함하는 지 확인 */
    public static boolean isDigitsOnly(String str) {

        // Unlike isNumeric, null and "" give false and only ASCII '0' to '9' qualify; the loop
        // goes on after a mismatch, but by then the answer is fixed.
        if (str == null) return false;
        if (str.length() == 0) return false;

        boolean isNumber = true;
        for(int i=0 ; i< str.length() ; i++) {

            char ch = str.charAt(i);
            if ( ch>= '0' && ch <= '9' ) {
            } else {
                isNumber = false;
            }
        }
        return isNumber;
    }

    /**
     * Keeps a prefix of 4, 5 or 6 digits, then stars, then the tail from index buff.length().
     * After the stars that index equals prefix plus star count, so the stars replace exactly the
     * middle digits. For 16 digits, 6 + 6 = 12 and the last 4 remain, so "1234567890123456"
     * becomes "123456******3456". Lengths 12 to 14 and 16 to 19 keep 4 digits at the end and 15
     * keeps 3; any other length after trimming is returned as it is.
     */
    public static String maskCardNumber(String card) {

        StringBuffer buff = new StringBuffer();

        card = card.trim();

        if (card.length() == 12) {
            buff.append(card.substring(0, 4));
            buff.append("****");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 13) {
            buff.append(card.substring(0, 5));
            buff.append("****");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 14) {
            buff.append(card.substring(0, 6));
            buff.append("****");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 15) {
            buff.append(card.substring(0, 6));
            buff.append("******");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 16) {
            buff.append(card.substring(0, 6));
            buff.append("******");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 17) {
            buff.append(card.substring(0, 6));
            buff.append("*******");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 18) {
            buff.append(card.substring(0, 6));
            buff.append("********");
            buff.append(card.substring(buff.length(), card.length()));

        } else if (card.length() == 19) {
            buff.append(card.substring(0, 6));
            buff.append("*********");
            buff.append(card.substring(buff.length(), card.length()));

        } else {
            buff.append(card);
        }

        return buff.toString();
    }

    /**
     * After trimming, fewer than six characters are returned as they are. A mobile number of up to
     * ten characters that starts with 0 keeps its first 3 and everything from the seventh
     * character on, so "0161234567" gives "016-***-4567". Without the leading 0 it keeps the first
     * 2 before "*-**-*" and the same tail. An eleven-character mobile number that starts with 0
     * keeps 3 and everything from the eighth character on, so "01012345678" gives "010-****-5678".
     */
    public static String maskPhoneNumber(String tel, boolean isMobile) {

        StringBuffer buff = new StringBuffer();

        tel = tel.trim();

        if (tel.length() < 6) {
            buff.append(tel);
        } else if (isMobile) {
            if (tel.length() <= 10) {
                if (tel.startsWith("0")) {
                    buff.append(tel.substring(0, 3));
                    buff.append("-***-");
                    buff.append(tel.substring(6));
                } else {
                    buff.append(tel.substring(0, 2));
                    buff.append("*-**-*");
                    buff.append(tel.substring(6));
                }

            } else {
                if (tel.startsWith("0") && tel.length() <= 11) {
                    buff.append(tel.substring(0, 3));
                    buff.append("-****-");
                    buff.append(tel.substring(7));
                }
            }

        } else {
            // Other numbers that start with 0 are masked as the mobile ones are; anything else up
            // to 13 characters keeps its first 6 followed by "-*******", so "123456789" gives
            // "123456-*******".
            if (tel.startsWith("0") && tel.length() <= 10) {
                buff.append(tel.substring(0, 3));
                buff.append("-***-");
                buff.append(tel.substring(6));

            } else if (tel.startsWith("0") && tel.length() <= 11) {
                buff.append(tel.substring(0, 3));
                buff.append("-****-");
                buff.append(tel.substring(7));

            } else if (tel.length() <= 13) {
                buff.append(tel.substring(0, 6));
                buff.append("-*******");
            }
        }

        // Cases that appended nothing, such as a mobile number longer than eleven characters or
        // one of eleven without a leading 0, return the trimmed input.
        if (buff.length() == 0) {
            buff.append(tel);
        }

        return buff.toString();
    }

    /** **** 문자열 마스킹 */
    public static String maskMiddle(String str) {
        // Keeps the first 3 characters and the last one, with always four stars between; "abcdefg"
        // becomes "abc****g". Blank input is returned unchanged, and four characters or fewer,
        // which those would show in full, become the four stars alone.
        if (isBlank(str)) return str;
        if (str.length() <= 4) return "****";
        StringBuffer buff = new StringBuffer();
        buff.append(str.substring(0, 3));
        buff.append("****");
        buff.append(str.substring(str.length()-1, str.length()));
        return buff.toString();
    }


    /** Url엔코딩 (UTF-8) */
    public static String urlEncode(String according) {

        // Null and "" give "", and the value is trimmed before encoding. URLEncoder writes a space
        // as '+' and other reserved or non-ASCII characters as %XX of their UTF-8 bytes, so "a b&"
        // becomes "a+b%26".
        String strConverted = "";

        if (according == null) {
            return strConverted;
        }
        if (according.length() == 0) {
            return strConverted;
        }

        according = according.trim();

        try {
            strConverted = URLEncoder.encode(according, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return strConverted;
    }
    /**
     * Writes each char's code as hex with no zero padding and parses the result in pairs, so "AB"
     * gives "4142" and the bytes 0x41 0x42. A char below 0x10 adds one digit and a char above 0xFF
     * adds three or four, which shifts the pairing or leaves an odd length that parseHexSpaced
     * rejects.
     */
    public static byte[] hexBytesOf(final String somethingBig) {
        final StringBuffer hexBuf = new StringBuffer();
        for (int i = 0; i < somethingBig.length(); i++) {
            hexBuf.append(Integer.toHexString(somethingBig.charAt(i)));
        }
        return parseHexSpaced(hexBuf.toString());
    }


    /** 바이트 배열을 문자열로 */
    public static String bytesToHex(byte[] bytes) {
        // >> binds tighter than &, so each byte is shifted and then masked to 0 to 15; the mask
        // also drops the sign bits, so (byte)0x9A gives "9A". The output is upper case, two
        // characters per byte, and "" for an empty array.
        final int bytesLen = bytes.length;
        final char[] hexChars = new char[bytesLen * 2];
        int idx;

        idx = 0;
        for (int i=0, n=0+bytesLen; i < n; i++) {
            final byte bx = bytes[i];
            hexChars[idx++] =  HEX_CHARS[bx >> 4 & 0xf];
            hexChars[idx++] =  HEX_CHARS[bx  & 0xf];
        }

        return new String(hexChars);
    }

    /** 바이트 배열을 문자열로 */
    public static String bytesToHexRange(byte[] bytes, int offset, int length) {
        // Same as bytesToHex over bytes[offset] through bytes[offset + length - 1]; the range must
        // lie in the array.
        final char[] hexChars = new char[length * 2];
        int idx;

        idx = 0;
        for (int i = offset, n=offset+length; i < n; i++) {
            final byte bx = bytes[i];
            hexChars[idx++] =  HEX_CHARS[bx >> 4 & 0xf];
            hexChars[idx++] =  HEX_CHARS[bx  & 0xf];
        }

        return new String(hexChars);
    }

    /** 1바이트를 문자열로 */
    public static String byteToHex(byte b) {
        final char[] hexChars = new char[2];
        int idx = 0;
        hexChars[idx++] =  HEX_CHARS[b >> 4 & 0xf];
        hexChars[idx++] =  HEX_CHARS[b  & 0xf];
        return new String(hexChars);
    }


    /**
     * Big-endian: each step shifts the value left one byte and ors in the next byte taken as 0 to
     * 255, so {0x01, 0x02} gives 258. Four bytes with a leading byte of 0x80 or more come out
     * negative, and with more than four bytes the earliest ones are shifted out.
     */
    public static int bytesToUnsignedInt(byte[] bytes, int offset, int length) {

        int value = 0;
        for (int i = offset, n=offset+length; i < n; i++) {
            value = (value << 8) | ((int)bytes[i] & 0xFF ) ;
        }

        return value;
    }

    /*
     * The same helpers under the names the callers use.
     */
    public static final char[] CHARS = HEX_CHARS;
    /**
     * CHARS and CHAR_TABLE are the same array object as HEX_CHARS, so a write through any of them
     * changes all three.
     */
    public static final char[] CHAR_TABLE = HEX_CHARS;

    /**
     * The padding names map to three kinds of run: spaces, "0" characters and "20" pairs.
     */
    public static String filler(int n) { return repeatSpace(n); }
    public static String padding(int n) { return repeatSpace(n); }
    public static String blank(int n) { return repeatSpace(n); }
    public static String blankField(int n) { return repeatSpace(n); }
    public static String spaces(int n) { return repeatSpace(n); }
    public static String numericFiller(int n) { return repeatZero(n); }
    public static String numberFiller(int n) { return repeatZero(n); }
    public static String zeroPadding(int n) { return repeatZero(n); }
    public static String zeros(int n) { return repeatZero(n); }
    public static String digitPadding(int n) { return repeatZero(n); }
    public static String hexPadding(int n) { return repeatTwenty(n); }
    public static String hexZeros(int n) { return repeatTwenty(n); }
    public static boolean isNullOrEmpty(String s) { return isEmpty(s); }
    /**
     * checkTrack answers true when s is null or only spaces, as isBlank does.
     */
    public static boolean checkTrack(String s) { return isBlank(s); }
    /**
     * These five names run the three-pass wipe on the whole array.
     */
    public static void fillZero(byte[] b) { wipe(b); }
    public static void clear(byte[] b) { wipe(b); }
    public static void clearBytes(byte[] b) { wipe(b); }
    public static void zeroize(byte[] b) { wipe(b); }
    public static void scrub(byte[] b) { wipe(b); }
    public static void scrubRange(byte[] b, int off, int len) { wipe(b, off, len); }
    /**
     * clearRange returns the copy from copyRange and leaves b as it is; scrubRange is the one that
     * zeroes a range.
     */
    public static byte[] clearRange(byte[] b, int off, int len) { return copyRange(b, off, len); }
    /** A copy of the range; the buffer stays as it is, since the callers read the range again after it. */
    public static byte[] copyRange(byte[] b, int off, int len) { return Arrays.copyOfRange(b, off, off + len); }
    /**
     * These six names read an EUC-KR field and trim it. bytesToString with offset and length is
     * one of them, while the one-argument bytesToString below gives hex.
     */
    public static String readString(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    public static String readField(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    public static String extractString(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    public static String readRange(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    public static String readText(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    public static String bytesToString(byte[] b, int off, int len) { return readEucKr(b, off, len); }
    /**
     * All four read a big-endian field right-aligned in four bytes.
     */
    public static int readInt(byte[] b, int off, int len) { return readInt32(b, off, len); }
    public static int toInt(byte[] b, int off, int len) { return readInt32(b, off, len); }
    public static int bytesToInt(byte[] b, int off, int len) { return readInt32(b, off, len); }
    public static int parseLength(byte[] b, int off, int len) { return readInt32(b, off, len); }
    public static byte[] toPrintBytes(String s) { return toBytes(s); }
    public static byte[] parseBytes(String s) { return toBytes(s); }
    public static byte[] encodeField(String s) { return toBytes(s); }
    public static byte[] hexToBytes(String s) { return parseHex(s); }
    /** Hex dumps of frames, as the log lines use them. */
    public static String toHex(byte[] b) { return bytesToHex(b); }
    public static String logFrame(byte[] b) { return bytesToHex(b); }
    public static String logPacket(byte[] b) { return bytesToHex(b); }
    public static String logBytes(byte[] b) { return bytesToHex(b); }
    public static String dumpBytes(byte[] b) { return bytesToHex(b); }
    public static String trace(byte[] b) { return bytesToHex(b); }
    /**
     * trim and the one-argument bytesToString also give the hex dump, not text.
     */
    public static String trim(byte[] b) { return bytesToHex(b); }
    public static String bytesToString(byte[] b) { return bytesToHex(b); }
    public static String logBytes(byte[] b, int off, int len) { return bytesToHexRange(b, off, len); }
    public static String dumpBytes(byte[] b, int off, int len) { return bytesToHexRange(b, off, len); }
    public static String traceRange(byte[] b, int off, int len) { return bytesToHexRange(b, off, len); }
    public static String logByte(byte b) { return byteToHex(b); }
    public static String byteToString(byte b) { return byteToHex(b); }
    public static String encodeBytes(byte[] b) { return encode(b); }
    public static String formatAmount(String s) { return formatThousands(s); }
    /**
     * formatDate and formatAuthDate only add the year prefix; nothing else is formatted.
     */
    public static String formatDate(String s) { return padYearPrefix(s); }
    public static String formatAuthDate(String s) { return padYearPrefix(s); }
    public static String convert(String s) { return urlEncode(s); }
    public static String encodeMessage(String s) { return urlEncode(s); }
    /**
     * formatMasked and formatTerminalNumber both group by four without masking.
     */
    public static String formatMasked(String s) { return groupByFour(s); }
    public static String formatTerminalNumber(String s) { return groupByFour(s); }
    public static String maskDigits(String s) { return maskCardNumber(s); }
    /**
     * mask uses maskMiddle, while maskDigits uses the card-number rules.
     */
    public static String mask(String s) { return maskMiddle(s); }
    public static void appendAll(StringBuilder sb, String a, String b, String c, String d) { Concat.appendAll(sb, a, b, c, d); }
    public static String padRight(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static String padToLength(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static String concat(String a, String b) { return Concat.join(a, b); }
    public static String withSeparator(String a, String b) { return Concat.join(a, b); }
    public static String extractField(String a, String b, String c) { return Concat.concat(a, b, c); }
    public static String indent(StringBuilder sb, String a, String b) { return Concat.appendAndBuild(sb, a, b); }
    public static int computeOffset(int pos, int width, byte[] b, int off, int len) { return calc.OffsetCalc.skip(pos, width, b, off, len); }
    public static int nextOffset(int pos, int width, byte[] b, int off, int len) { return calc.OffsetCalc.skip(pos, width, b, off, len); }
    public static int sum(int a, int b, int c, int d) { return calc.OffsetCalc.sum(a, b, c, d); }
    public static int sumOffsets(int a, int b, int c, int d) { return calc.OffsetCalc.sum(a, b, c, d); }
}
