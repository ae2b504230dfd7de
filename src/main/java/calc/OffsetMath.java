/*
 * Both static methods forward to OffsetCalc.sum and return a + b + c + d unchanged.
 */
package calc;

/**
 * Offset sums (body in OffsetCalc).
 */
public final class OffsetMath {

    private OffsetMath() {
    }

    public static int advance(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
    public static int add(int a, int b, int c, int d) { return OffsetCalc.sum(a, b, c, d); }
}
