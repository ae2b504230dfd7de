package app.payment.core;

import static org.junit.Assert.assertEquals;

import amount.Amount2;
import app.matrix.ByteSlicer;

import com.briberel.win4pos.device.TerminalPacket;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fixed-width fillers and readers on a CAT cancel request built by TerminalPacket, and the middle mask. */
@RunWith(RobolectricTestRunner.class)
public class FixedFieldsTest {

    @Test
    public void cancelRequestFieldsReadBack() {
        Amount2 amount = new Amount2();
        amount.total = new BigDecimal(15000);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("APPROVAL_NUM_CANCEL", "12345678");
        extra.put("APPROVAL_DATE_CANCEL", "240102");
        byte[] f = TerminalPacket.makeTerminalPay("KAKAOPAY", false, "1234567890", 0, amount, "20240105", extra);

        assertEquals("1234567890", StringUtils.readString(f, 3, 11)); // from the separator
        assertEquals("15000", StringUtils.readString(f, 18, 5));
        // spaces, the total left-filled with zeros, spaces; a read field is trimmed
        assertEquals("000015000", StringUtils.readString(f, 26, 27));
        assertEquals(' ', f[26]);
        assertEquals("12345678", StringUtils.readString(f, 54, 8));
        // a six-digit date gets the century in front
        assertEquals("20240102", StringUtils.readString(f, 63, 8));
        assertEquals(3, f[f.length - 2]);
        assertEquals(ByteSlicer.checksum(f, f.length), f[f.length - 1]);
    }

    @Test
    public void middleMaskShowsNoShortTextInFull() {
        assertEquals("300****9", StringUtils.maskMiddle("300123459"));
        assertEquals("****", StringUtils.maskMiddle("ab"));
        assertEquals("****", StringUtils.maskMiddle("abcd"));
    }
}
