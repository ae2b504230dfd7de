/*
 * Runs AuthTask on a Robolectric WIN4POS_SET against a local PaymentHost whose address goes in
 * through system properties. Each test ends in one of two outcomes: a key handed to the reader's
 * connector, or a message in the activity's log with keyExchangeIndex moved on. The connector is
 * replaced by one that only records the key it is given, so no reader is needed.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.pay.base.DongleKeyFailureListener;
import app.payment2.DeviceSession;

import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceInfoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.PaymentHost;

/** The reader key request (AuthTask) from the request to the reader or the failure log, against the payment-host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest {

    private PaymentHost host;
    private WIN4POS_SET activity;
    private byte[] keySent;

    @Before
    public void setUp() throws Exception {
        host = PaymentHost.start(0);
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(host.port()));
        // Cleared so no client built for an earlier test, with another port, is reused.
        SendClient.instance = null;
        activity = Robolectric.buildActivity(WIN4POS_SET.class).get();
        // Starts empty: each failure appends to it, and the polling loop in run stops once it is
        // non-empty.
        activity.logBuilder = new StringBuilder();
        activity.currentDevice = new DeviceSession();
        activity.currentDevice.connector = new DeviceConnector() {
            @Override
            public void sendCommandKeyExchange(byte[] key) {
                keySent = key;
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        // Timers are cancelled so none fires after the host has stopped.
        activity.cancelTimers();
        host.stop();
    }

    private void run(String bizNo) throws InterruptedException {
        DeviceInfoItem reader = new DeviceInfoItem();
        reader.setModelName("SR-E10B");
        reader.setCompanyNum(bizNo);
        reader.setProductNum("P000000001");
        AuthTask task = new AuthTask(activity, reader);
        task.listener = new DongleKeyFailureListener(activity);
        task.execute(new String[] {null, null, null});
        // Polls up to 500 rounds of 10 ms, about five seconds, running main-looper tasks each
        // round, until a key reaches the connector or something is logged.
        for (int i = 0; i < 500 && keySent == null && activity.logBuilder.length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void keyFromTheHostGoesToTheReader() throws Exception {
        run("1234567890");
        // A key reaches the reader as 16 bytes and nothing is logged.
        assertEquals(16, keySent.length);
        assertEquals("", activity.logBuilder.toString());
    }

    @Test
    public void noHostIsLoggedOnceAndTheNextReaderIsTaken() throws Exception {
        // Stopping the host first makes the connection fail.
        host.stop();
        run("1234567890");
        // A further 50 rounds let work posted after the first log entry run before the index is
        // checked.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(activity.logBuilder.toString().contains("인터넷 상태를 확인"));
        // keyExchangeIndex at 1 shows the next reader was taken after the failure.
        assertEquals(1, activity.keyExchangeIndex);
    }

    @Test
    public void refusalIsLoggedAndTheNextReaderIsTaken() throws Exception {
        // A business number with a hyphen is refused by the host, so no key is sent and the
        // refusal text is logged.
        run("12345-6789");
        assertNull(keySent);
        assertTrue(activity.logBuilder.toString().contains("인증정보요청실패. BIZ NO INVALID"));
        assertEquals(1, activity.keyExchangeIndex);
    }
}
