package text;

/**
 * String joining and padding used while building the fixed-width request fields.
 */
public final class Concat {

    private Concat() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * builder holds value already. Spaces are appended until it is length characters long, and the
     * builder's text is returned; a longer value is returned whole.
     */
    public static String padTo(String value, int length, StringBuilder builder) {
        for (int i = value.length(); i < length; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

    public static void appendAll(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    public static String appendAndBuild(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String concat(String first, String second) {
        return join(first, second);
    }
}
