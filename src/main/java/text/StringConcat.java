package text;

/**
 * Joining (body in Concat).
 */
public final class StringConcat {

    private StringConcat() {
    }

    public static String concat(String a, String b, String c) { return Concat.concat(a, b, c); }
}
