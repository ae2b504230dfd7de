/*
 * Forwards to Concat: pad appends spaces to an sb already holding s, and appendAll extends the
 * given builder and returns all of its text.
 */
package strings;

import text.Concat;

/**
 * Joining and padding (bodies in Concat).
 */
public final class StrUtils {

    private StrUtils() {
    }

    public static String pad(String s, int len, StringBuilder sb) { return Concat.padTo(s, len, sb); }
    public static String concat(String a, String b) { return Concat.join(a, b); }
    public static String concatAll(String a, String b, String c) { return Concat.concat(a, b, c); }
    public static String appendAll(StringBuilder sb, String a, String b) { return Concat.appendAndBuild(sb, a, b); }
}
