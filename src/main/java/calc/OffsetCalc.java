package calc;

/**
 * Offset arithmetic of the length-prefixed packet readers.
 */
public final class OffsetCalc {

    private OffsetCalc() {
    }

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * Offset after a field of width bytes at pos and the length bytes of data that follow it. data
     * and offset name the skipped data; they are not read.
     */
    public static int skip(int pos, int width, byte[] data, int offset, int length) {
        return pos + width + length;
    }
}
