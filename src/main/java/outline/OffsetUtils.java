package outline;

import calc.OffsetCalc;

/**
 * Offset sums (body in OffsetCalc).
 */
public final class OffsetUtils {

    private OffsetUtils() {
    }

    public static int adjustOffset(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
