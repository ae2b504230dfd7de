/*
 * Forwards newBuilder to ChecksumUtil.newBuilder and holds no state; the private constructor
 * prevents instances.
 */
package builders;

import common.ChecksumUtil;

/**
 * Builders (body in ChecksumUtil).
 */
public final class BuilderOps {

    private BuilderOps() {
    }

    public static StringBuilder newBuilder(String s) { return ChecksumUtil.newBuilder(s); }
}
