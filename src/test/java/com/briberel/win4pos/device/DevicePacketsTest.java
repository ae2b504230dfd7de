/*
 * Tests the byte layouts of the device code without a live device. Reply frames built by frame are
 * parsed into DeviceInfoItem and DeviceEventItem. The request builders are checked against
 * ParserForPacket, the key placement of the IPEK frame, and the check byte of the terminal frames.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.payment.core.StringUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Reader replies parsed into the data classes, and the check bytes of the request frames. */
@RunWith(RobolectricTestRunner.class)
public class DevicePacketsTest {

    /**
     * Two-digit counts precede each value: 12 before MODEL-ABC123, 04 before 1.02 and 10 before
     * SN00000001, for 34 bytes in all.
     */
    private static final String INFO = "12MODEL-ABC12304" + "1.0210SN0000000101";

    /**
     * Builds STX at 0, command at 6, a two-byte length at 7 and 8 that counts the sub and result
     * bytes plus the data, sub at 9, result at 10, data from 11 and ETX last. The total is 14 plus
     * the data, so 12 plus the length: 48 data bytes give a length of 50 and a 62-byte frame.
     */
    private static byte[] frame(int cmd, int sub, int result, byte[] data) {
        byte[] f = new byte[11 + data.length + 3];
        f[0] = 2;
        f[6] = (byte) cmd;
        f[7] = (byte) ((data.length + 2) >> 8);
        f[8] = (byte) (data.length + 2);
        f[9] = (byte) sub;
        f[10] = (byte) result;
        System.arraycopy(data, 0, f, 11, data.length);
        f[f.length - 1] = 3;
        return f;
    }

    @Test
    public void infoReplyAndEventReplyParse() {
        // Sub 11: check value "1234AB" (security code, key version), 2 skipped bytes, then the info fields.
        byte[] info = ("\0\006" + "1234AB" + "\0\0" + INFO + "\0\0\001\005").getBytes(StandardCharsets.ISO_8859_1);
        byte[] reply = frame(0xE1, 0x11, 0, info);
        // Parsing starts at 9, the sub byte, and spans the length field, which is 50 here: 48 data
        // bytes plus sub and result.
        DeviceInfoItem item = new DeviceInfoItem(reply, 9, StringUtils.readInt32(reply, 7, 2), DeviceInfoItem.TYPE_INFO);
        assertEquals("MODEL-ABC123", item.getModelName());
        assertEquals("1.02", item.getDeviceVersion());
        assertEquals("SN00000001", item.getDongleSerial());
        assertEquals("1234", item.getSecurityCode());
        assertEquals("AB", item.getPublicKeyVer());

        // Event: result E0, 4-byte code at 11, info length at 15, info block at 17.
        byte[] event = frame(0xE1, 0x41, 0xE0, ("\0\013\200\022\0\046" + INFO + "\0\0\0\0").getBytes(StandardCharsets.ISO_8859_1));
        // Bytes 11 to 14 are 0, 11, 128 and 18, read as 0x000B8012 = 753682, while 720896 is
        // 0x000B0000.
        DeviceEventItem ev = new DeviceEventItem(StringUtils.readInt32(event, 11, 4));
        assertEquals(753682, ev.getState());
        assertFalse(ev.isResultOk());
        assertNotNull(ev.getMessage());
        assertTrue(new DeviceEventItem(720896).isResultOk());
        // The length at 15 is 38: the 34 info bytes plus four zero bytes.
        DeviceInfoItem evInfo = new DeviceInfoItem(event, 17, StringUtils.readInt32(event, 15, 2), DeviceInfoItem.TYPE_EVENT);
        assertEquals("SN00000001", evInfo.getDongleSerial());
    }

    @Test
    public void readerRequestCrcIsAcceptedAndADamagedFrameIsNot() {
        byte[] request = FiservPacket.makeDongleInfo();
        // Bytes 6 to 9 carry E1 as the command, a length of 1 and 0x11 as the sub, in the same
        // places frame uses for replies.
        assertArrayEquals(new byte[] {11, 1, 14, 1, (byte) 0xE1, 0, 1, 0x11}, java.util.Arrays.copyOfRange(request, 2, 10));
        ParserForPacket parser = new ParserForPacket();
        parser.addToBuffer(request.clone());
        assertEquals(2, parser.parsePacketFiserv());
        assertArrayEquals(request, parser.getPacket());

        byte[] damaged = FiservPacket.makeDongleInfo();
        // Flipping one bit turns the sub byte 0x11 into 0x10, so the check no longer matches and
        // the parser returns 1 instead of 2.
        damaged[9] ^= 1;
        ParserForPacket other = new ParserForPacket();
        other.addToBuffer(damaged);
        assertEquals(1, other.parsePacketFiserv());
    }

    @Test
    public void bleFrameWithAnEmptyPayloadIsACompletePacket() {
        // STX, total 1, current 1, length 0, LRC 0, ETX.
        ParserForPacket parser = new ParserForPacket();
        parser.addToBuffer(new byte[] {2, 1, 1, 0, 0, 3});
        assertEquals(2, parser.parsePacket());
        // Only the payload comes back, and it is empty here.
        assertEquals(0, parser.getPacket().length);
    }

    @Test
    public void keyInjectionFrameKeepsTheKeyOutOfTheLog() {
        byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = FFDPacket.makeIPEKExchange("CAT00001", key);
        // The 16 key bytes sit at positions 24 to 39 of the frame.
        assertArrayEquals(key, java.util.Arrays.copyOfRange(frame, 24, 40));
        // No log line written while the frame was built may contain the key in hex.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(StringUtils.bytesToHex(key)));
        }
    }

    /**
     * XORs every byte except the first and last and then sets bit 0x20; the asserts compare the
     * result with each frame's check byte.
     */
    private static byte catCheck(byte[] f) {
        byte x = 0;
        for (int i = 1; i < f.length - 1; i++) {
            x ^= f[i];
        }
        return (byte) (x | 0x20);
    }

    @Test
    public void catFramesCarryTheCheckByteOfTheFixedFrames() {
        byte[] verify = TerminalPacket.makeVerify();
        assertEquals(verify[7], catCheck(verify));
        byte[] download = TerminalPacket.makePosDownload("1234567890", "CAT0000001");
        // The download frame is 28 bytes long, with ETX at 26 and the check byte at 27, and
        // catCheck includes that ETX in its XOR.
        assertEquals(28, download.length);
        assertEquals(3, download[26]);
        assertEquals(catCheck(download), download[27]);
        byte[] print = TerminalPacket.makePrintReceipt("RECEIPT");
        assertEquals(catCheck(print), print[print.length - 1]);
    }
}
