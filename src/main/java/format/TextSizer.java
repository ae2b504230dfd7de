/*
 * Exposes StringFormatter's two operations under many names. formatNumber and the double overload
 * of format apply a DecimalFormat pattern, and every String-taking method left-fills value from
 * mask.
 */
package format;

/**
 * The formatting role of TextSizer (the sizing role is font.TextSizer): amounts and zero-filled fields (bodies in StringFormatter).
 */
public final class TextSizer {

    private TextSizer() {
    }

    public static String formatNumber(double value, String pattern) { return StringFormatter.formatNumber(value, pattern); }
    public static String format(double value, String pattern) { return StringFormatter.formatNumber(value, pattern); }
    /**
     * The argument type picks the path: format("7", "000000") gives "000007" by mask filling, and
     * a value at least as long as the mask returns unchanged.
     */
    public static String format(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String padLeft(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String padToMask(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String pad(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String fit(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String padWithPattern(String value, String mask) { return StringFormatter.padLeft(value, mask); }
    public static String F(String value, String mask) { return StringFormatter.padLeft(value, mask); }
}
