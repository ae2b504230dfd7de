/*
 * Returns whatever StringBuilder ChecksumUtil.newBuilder makes from s.
 */
package text;

import common.ChecksumUtil;

/**
 * Builders (body in ChecksumUtil).
 */
public final class Builders {

    private Builders() {
    }

    public static StringBuilder of(String s) { return ChecksumUtil.newBuilder(s); }
}
