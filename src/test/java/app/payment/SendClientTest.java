/*
 * Sends one built payment request through SendClient to a local PaymentHost and checks the reply,
 * the stored payment-number counters, and the null result when no server listens. Both the
 * SendClient and AppPrefs singletons are cleared before each test, so each is rebuilt for that
 * test's context and address.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.payment.core.AppPrefs;
import app.payment2.TransactionSession;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PaymentHost;

/** SendClient.sendRequest through the native transport to the payment-host stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SendClientTest {

    private PaymentHost host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        host = PaymentHost.start(0);
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(host.port()));
        SendClient.instance = null;
        AppPrefs.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void replyComesBackAndPayNumberWrapsAfter999999() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // The counter starts at 1000000, one past 999999, so this send must wrap it.
        prefs.preferences.edit().putInt("UNIQUE_PAY_NUMBER", 1000000).commit();
        DeviceInfoItem item = new DeviceInfoItem();
        item.setCompanyNum("1234567890");
        TransactionSession session = new TransactionSession(context, item);
        // The request is the payload from session.request followed by the session's request data.
        byte[] reply = SendClient.getInstance(context).sendRequest(session.request.buildPayload() + session.requestData);
        // Read as ISO-8859-1 so each character is one byte and 965 is a byte offset into the
        // reply.
        assertEquals("0000", new String(reply, 965, 4, StandardCharsets.ISO_8859_1));
        // After one send the counter has wrapped to 1, while the NETCANCEL key holds the value
        // from before the send.
        assertEquals(1, prefs.getInt(0, "UNIQUE_PAY_NUMBER"));
        assertEquals(1000000, prefs.getInt(0, "UNIQUE_PAY_NUMBER_NETCANCEL"));
    }

    @Test
    public void noHostGivesNull() throws Exception {
        host.stop();
        // With no server listening, sendRequest returns null rather than throwing.
        assertNull(SendClient.getInstance(context).sendRequest("00"));
    }
}
