/*
 * Covers three conversions in the payment path. DeviceResponseParser turns a hand-built
 * card-reader reply frame into a VAN request: the fixed-width body is kept in suffix, and
 * getTerminalMessage() prefixes it with a 1020-character header. ReceiptData.parseResponse reads
 * approval fields out of a space-padded host reply at fixed offsets into itself and its terminal
 * object. PaymentUriParams reads the caller's request URI, deriving the supply amount from total
 * and vat, and treats a request carrying hipassRegist differently.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import amount.Amount2;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card-read reply to VAN request, VAN reply to approval fields, and the caller's request URI. */
@RunWith(RobolectricTestRunner.class)
public class VanMessageTest {

    /**
     * Copies the string's platform-default bytes with its char count as the length, so only
     * single-byte text lands correctly; nothing checks that the field fits.
     */
    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(), 0, b, at, s.length());
    }

    /** E3 card-data reply: Base64 track at 23, key data, 304 record bytes, then the reader's info block at 400. */
    private static byte[] cardReply() {
        // 440 bytes hold every offset written below, up to the info block that starts at 400 and
        // ends with the 34 characters put at 402.
        byte[] f = new byte[440];
        f[0] = 2;
        f[6] = (byte) 0xE3;
        f[11] = 0x01;
        // Read as a big-endian pair, 0x01 0x83 is 387.
        f[12] = (byte) 0x83; // 387 + 13 = offset of the info block length
        put(f, 15, "000000");
        // The 21-byte track encodes to 28 Base64 characters, which is the count written in front;
        // the parser is expected to decode it back to the plain track seen at the start of the
        // body.
        put(f, 21, "28" + Base64.encodeToString("9410123456789012=2512".getBytes(), Base64.NO_WRAP) + "C");
        put(f, 54, "00000008KSN123450008QUJDREVG00000000");
        // Bytes 92 to 395, 304 in all, are filled with '1' as the record; part of it reappears in
        // the body as the run of ones at 285.
        Arrays.fill(f, 92, 396, (byte) '1');
        f[401] = 38;
        put(f, 402, "12MODEL-ABC12304" + "1.0210SN0000000101");
        return f;
    }

    @Test
    public void cardReplyBecomesFixedWidthVanRequest() {
        Amount2 amounts = new Amount2();
        amounts.amount = new BigDecimal(1004);
        // The terminal number is given Base64-encoded; the header is expected to hold it decoded,
        // as CAT00001 at 896.
        TerminalConfig cfg = new TerminalConfig("Y", android.util.Base64.encodeToString("CAT00001".getBytes(), android.util.Base64.NO_WRAP), "1234567890", "Shop", "Owner", "Addr", "021234", "POS0000001", "01", "pk");
        DeviceResponseParser req = new DeviceResponseParser(RuntimeEnvironment.getApplication(), cfg, new DeviceInfoItem(),
                false, amounts, 3, cardReply(), null);
        String body = req.suffix;
        String msg = req.getTerminalMessage();

        // The VAN body is fixed at 575 characters whatever the track length.
        assertEquals(575, body.length());
        // The track is left-aligned in 37 characters, and the 16 characters after it end in the
        // amount 1004 right-aligned with zeros.
        assertEquals(String.format("%-37sC034100000001004", "9410123456789012=2512"), body.substring(0, 53));
        assertEquals("0000000000000000", body.substring(261, 277)); // tax and tip
        assertEquals("111111111111111", body.substring(285, 300)); // chip record: label, response code, flag
        // The message is a 1020-character header followed by the body, so the body begins at index
        // 1020.
        assertEquals(1020 + body.length(), msg.length());
        assertEquals(body, msg.substring(1020));
        // The header carries the reader's model and version, taken from the info block at 402 and
        // joined differently from how they were written.
        assertEquals("01$PS0000MODEL-ABC1231.02#WIN4POSMBLA1001     ", msg.substring(0, 46));
        // The serial number comes from the info block, the POS number from the config, and the key
        // data is copied from offset 54 of the card reply.
        assertEquals("SN00000001      POS0000001      0008KSN123450008QUJDREVG    ", msg.substring(46, 106));
        assertEquals("0695A5CCS1 SCAT00001POS0000001FDK_TEST  FDK_IT00  ", msg.substring(896, 946));
        assertTrue(msg.substring(958, 964).matches("\\d{6}"));
    }

    @Test
    public void parseResponseReadsApprovalFieldsAtTheirOffsets() {
        // The reply is pre-filled with spaces, so unset fields read back as blanks and padded
        // values need trim().
        byte[] reply = new byte[1700];
        Arrays.fill(reply, (byte) ' ');
        put(reply, 908, "CAT00001");
        put(reply, 965, "0000");
        // Only 12345678 is expected back, so the parser strips the leading letters and the
        // trailing '=' from this field.
        put(reply, 1020, "REFNO12345678=");
        put(reply, 1305, "251216123000");
        put(reply, 1323, "300123456789");
        put(reply, 1337, "MERCHANT0000001");
        put(reply, 1363, "APPROVED");
        put(reply, 1586, "THANK YOU");
        // parseResponse writes the terminal id and result code into data.terminal, which therefore
        // has to exist before the call.
        ReceiptData data = new ReceiptData();
        data.terminal = new CardTerminalRequest();
        data.parseResponse(reply);

        assertEquals("CAT00001", data.terminal.terminalId);
        assertEquals("0000", data.terminal.resultCode);
        assertEquals("12345678", data.referenceNumber);
        assertEquals("251216123000", data.transactionDateTime);
        assertEquals("300123456789", data.approvalNumber);
        assertEquals("MERCHANT0000001", data.merchantNumber);
        assertEquals("APPROVED", data.messageLine1.trim());
        assertEquals("THANK YOU", data.receiptLine1.trim());
    }

    @Test
    public void requestUriOfTheTestCaller() {
        // With total 11000 and vat 1000 the supply amount is 11000 - 1000 = 10000; this request
        // sends no noneSign parameter and noSignature comes out true.
        PaymentUriParams p = new PaymentUriParams(Uri.parse("fpispkpn://default?cardCashSe=CARD&delngSe=1&total=11000&vat=1000"
                + "&taxxpt=0&instlmtMonth=03&callbackAppUrl=authcallback://default&useCancelBtn=Y&startPopup=Y&useCashPad=Y"));
        assertEquals("CARD", p.cardCashType);
        assertEquals("1", p.dealType);
        assertEquals("03", p.installmentMonth);
        assertEquals("authcallback://default", p.callbackAppUrl);
        assertEquals(10000, p.getSupplyAmount().intValue());
        assertTrue(p.noSignature);

        // With hipassRegist=1 the parsed values do not follow the URI: delngSe=0 reads back as "1"
        // and total 50000 as 1004, and noneSign=X leaves noSignature false.
        PaymentUriParams hipass = new PaymentUriParams(Uri.parse("fpispkpn://default?cardCashSe=CARD&delngSe=0&total=50000&vat=0"
                + "&hipassRegist=1&hipassUserId=user01&noneSign=X"));
        assertEquals("1", hipass.dealType);
        assertEquals(1004, hipass.getTotal().intValue());
        assertEquals(false, hipass.noSignature);
    }
}
