/*
 * Runs TerminalInitTask against a PaymentHost listening on loopback and checks the outcome the
 * task hands to its listener. setUp points the VAN client at the host through two system
 * properties and drops any cached SendClient, so a client from an earlier test is not reused.
 * run() starts the task, then pumps the main looper until a listener callback has written the
 * outcome. The tests cover three cases: an issued terminal id that is also copied onto the device
 * item, a business number the host refuses with its own code and text, and a stopped host that
 * yields a communication-failure code.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.payment2.TransactionSession;

import com.briberel.win4pos.device.DeviceInfoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PaymentHost;

/** Terminal initialisation (POS download) from the request to the listener, against the payment-host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TerminalInitTaskTest {

    private PaymentHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port to the host; host.port() supplies the port it actually
        // listens on, which the next lines pass to the client.
        host = PaymentHost.start(0);
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(host.port()));
        // The cached client is cleared after the properties are set, so the next one is built with
        // this test's host address and port.
        SendClient.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Runs the task for a business number; returns "ok:"+terminal id or "fail:"+code+message. */
    private static String run(DeviceInfoItem item) throws InterruptedException {
        // A one-element array lets the anonymous listener store its outcome, because a captured
        // local must stay effectively final; a null slot means no callback has come yet.
        String[] out = new String[1];
        TerminalInitTask task = new TerminalInitTask(RuntimeEnvironment.getApplication(), item);
        task.listener = new TerminalInitTask.Listener() {
            @Override
            public void onFailure(String code, String message) {
                out[0] = "fail:" + code + ":" + message;
            }

            @Override
            public void onSuccess(DeviceInfoItem device, TransactionSession request) {
                out[0] = "ok:" + request.request.terminalId;
            }
        };
        // The three arguments are empty strings, and the outcome comes back only through the
        // listener set above.
        task.execute("", "", "");
        // Up to 500 rounds of idling the main looper and sleeping 10 ms give the task about five
        // seconds; callbacks posted to the main thread run only when it is idled, and null is
        // returned if none arrived.
        for (int i = 0; i < 500 && out[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return out[0];
    }

    private static DeviceInfoItem business(String bizNo) {
        DeviceInfoItem item = new DeviceInfoItem();
        item.setCompanyNum(bizNo);
        item.setProductNum("P000000001");
        return item;
    }

    @Test
    public void certifiedBusinessGetsItsTerminalId() throws Exception {
        DeviceInfoItem item = business("1234567890");
        String result = run(item);
        // The host records the terminal id it issued, keyed by business number, so the test can
        // compare it with what the listener reported.
        String issued = host.terminalIds.get("1234567890");
        assertEquals("ok:" + issued, result);
        // Besides reporting it, the task writes the issued id onto the DeviceInfoItem it was
        // given.
        assertEquals(issued, item.getCatId());
    }

    @Test
    public void refusedBusinessReportsTheHostCode() throws Exception {
        // The hyphenated business number is refused by the host; the result must carry its code
        // 8001 followed by its message text.
        assertTrue(run(business("12345-6789")).startsWith("fail:8001:BIZ NO INVALID"));
    }

    @Test
    public void noHostReportsCommunicationFailure() throws Exception {
        // Stopping the host before the run leaves nothing listening on the port, so the task fails
        // with code 10001 rather than a host code.
        host.stop();
        assertTrue(run(business("1234567890")).startsWith("fail:10001:"));
    }
}
