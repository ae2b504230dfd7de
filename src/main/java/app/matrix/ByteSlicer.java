package app.matrix;

/**
 * Check bytes of the device frames.
 */
public final class ByteSlicer {

    private ByteSlicer() {
    }

    /**
     * CRC-16 (polynomial 0x8005, initial value 0, not reflected) of the reader and multipad
     * frames over data[1..lastIndex], that is from the byte after STX to the last data byte.
     * Returned high byte first, as it is sent before ETX.
     */
    public static byte[] crc(byte[] data, int lastIndex) {
        int crc = 0;
        for (int i = 1; i <= lastIndex; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
        }
        return new byte[] { (byte) (crc >> 8), (byte) crc };
    }

    /** LRC of the sign-pad and receipt-print frames: XOR of data[1..etxIndex], ETX included. */
    public static byte lrc(byte[] data, int etxIndex) {
        byte lrc = 0;
        for (int i = 1; i <= etxIndex; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * LRC of a CAT terminal frame of length bytes (STX .. ETX LRC): XOR of the bytes after STX up
     * to ETX, with bit 0x20 set.
     */
    public static byte checksum(byte[] data, int length) {
        return (byte) (lrc(data, length - 2) | 0x20);
    }

    public static byte[] crc16(byte[] data, int lastIndex) {
        return crc(data, lastIndex);
    }

    public static byte[] slice(byte[] data, int lastIndex) {
        return crc(data, lastIndex);
    }

    public static byte[] calcCrc(byte[] data, int lastIndex) {
        return crc(data, lastIndex);
    }

    public static byte calcLrc(byte[] data, int etxIndex) {
        return lrc(data, etxIndex);
    }
}
