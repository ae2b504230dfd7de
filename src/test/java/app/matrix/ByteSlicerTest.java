package app.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.briberel.win4pos.device.FiservPacket;
import com.briberel.win4pos.device.TerminalPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each check-byte algorithm against the frames whose check bytes the code gives as constants. */
@RunWith(RobolectricTestRunner.class)
public class ByteSlicerTest {

    @Test
    public void crcOfTheReaderResetFrameIsTheFixedE6B7() {
        // FFDPacket sends the reset with sequence 0 and the fixed check bytes E6 B7.
        byte[] reset = FiservPacket.makeDongleInit();
        reset[1] = 0;
        assertArrayEquals(new byte[] { (byte) 0xE6, (byte) 0xB7 }, ByteSlicer.crc(reset, 8));
    }

    @Test
    public void lrcMatchesTheSignPadReplies() {
        // USB_PAD accepts 02 00 02 06 03 07 and 02 00 02 BC 03 BD as complete replies.
        assertEquals(0x07, ByteSlicer.lrc(new byte[] { 2, 0, 2, 6, 3, 7 }, 4));
        assertEquals((byte) 0xBD, ByteSlicer.lrc(new byte[] { 2, 0, 2, (byte) 0xBC, 3, (byte) 0xBD }, 4));
    }

    @Test
    public void checksumMatchesTheFixedCatFrames() {
        byte[] verify = TerminalPacket.makeVerify();
        byte[] info = TerminalPacket.makeDeviceInfo();
        assertEquals(0x7A, ByteSlicer.checksum(verify, verify.length));
        assertEquals(0x7D, ByteSlicer.checksum(info, info.length));
    }
}
