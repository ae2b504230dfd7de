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
}
