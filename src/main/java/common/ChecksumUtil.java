/*
 * Three names for one step: each returns a new StringBuilder seeded with start, and builderFor and
 * builderOf delegate to newBuilder.
 */
package common;

/**
 * Starts the builders the request code appends to.
 */
public final class ChecksumUtil {

    private ChecksumUtil() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderFor(String start) {
        return newBuilder(start);
    }

    public static StringBuilder builderOf(String start) {
        return newBuilder(start);
    }
}
