package format;

import java.text.DecimalFormat;

/**
 * Number and zero-fill formatting of the amount and counter fields.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    /** Formats with a DecimalFormat pattern; "##########" gives the whole number without grouping. */
    public static String formatNumber(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * Left-fills value from the mask to the mask's length: ("7", "000000") gives "000007". A value
     * as long as the mask or longer is returned unchanged.
     */
    public static String padLeft(String value, String mask) {
        if (value.length() >= mask.length()) {
            return value;
        }
        return mask.substring(value.length()) + value;
    }
}
