/*
 * Int equality, plus a StringBuilder start that delegates to ChecksumUtil.newBuilder.
 */
package common;

public final class LangUtils {

    private LangUtils() {
    }

    public static boolean isSame(int a, int b) {
        return a == b;
    }

    public static StringBuilder newBuilder(String start) {
        return ChecksumUtil.newBuilder(start);
    }
}
