/*
 * Exercises each RemoteApi call against a ManagementServer on loopback, pointing the static
 * baseUrl at it before every test. Answers come back through RemoteApi.ResponseCallback on the
 * main thread, so Reply records a callback and await() pumps the main looper until one arrives.
 * Most calls take the callback as an argument, but post() reports to the static listener field,
 * which has to be set first. The server keeps what it received (events, log files) and serves back
 * what was stored, so each test can check a round trip; one test stops it to check the error
 * callback.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.payment2.TerminalConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.ManagementServer;

/** Each RemoteApi call against the management-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the port to the server, and url() supplies the address it actually uses.
        server = ManagementServer.start(0);
        // baseUrl is static and would otherwise keep the address of an earlier test's server.
        RemoteApi.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records one callback; await() runs the main looper until it came. */
    static final class Reply implements RemoteApi.ResponseCallback {
        /**
         * A boxed Integer, so null means no callback yet; onError sets only the code, which leaves
         * body null.
         */
        Integer code;
        String body;

        @Override
        public void onResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public void onError(int code) {
            this.code = code;
        }

        Reply await() throws InterruptedException {
            // Up to 500 rounds of idling and 10 ms sleeps, about five seconds; it returns this
            // even if no callback came.
            for (int i = 0; i < 500 && code == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return this;
        }

        JSONObject body() throws Exception {
            // The answer must be a JSON object with a nested "body" object, otherwise
            // JSONException is thrown.
            return new JSONObject(body).getJSONObject("body");
        }
    }

    private static JSONObject getMasterInfo(String serialNo, String registrationNo) throws Exception {
        Reply reply = new Reply();
        // post() reports to the static listener, so it is set before each call.
        RemoteApi.listener = reply;
        RemoteApi.post("app/tms/getmasterinfo.json", new JSONObject().put("appCd", "FINPAYVCAT")
                .put("serialNo", serialNo).put("registrationNo", registrationNo));
        return reply.await().body();
    }

    @Test
    public void masterInfoUploadedIsReturnedByGetMasterInfo() throws Exception {
        JSONObject options = new JSONObject().put("saved_use_cashpad", true).put("saved_timeout", "60");
        Reply set = new Reply();
        // Uploads an empty array and the options object for this serial and registration number,
        // with a callback passed directly.
        RemoteApi.setMasterInfo("P000000001", "1234567890", "key", new JSONArray(), options, set);
        assertEquals(200, (int) set.await().code);
        JSONObject body = getMasterInfo("P000000001", "1234567890");
        assertTrue(body.getJSONObject("appOptionInfo").getBoolean("saved_use_cashpad"));
        // The same registration number with another serial number returns no option info, so the
        // stored options are tied to the serial number as well.
        assertTrue(getMasterInfo("P000000002", "1234567890").isNull("appOptionInfo"));
    }

    @Test
    public void subBusinessesRegisteredThenOneDeleted() throws Exception {
        JSONArray subs = new JSONArray()
                .put(new JSONObject().put("subRegistrationNo", "2222222222").put("subSerialNo", "S2"))
                .put(new JSONObject().put("subRegistrationNo", "3333333333").put("subSerialNo", "S3"));
        Reply set = new Reply();
        RemoteApi.listener = set;
        RemoteApi.post("app/tms/setmultibizno.json", new JSONObject().put("appCd", "FINPAYVCAT")
                .put("mainSerialNo", "P1").put("mainRegistrationNo", "1111111111").put("subBizInfo", subs));
        // The registration's status is not checked; the wait only makes sure it finished before
        // the delete is sent.
        set.await();
        Reply delete = new Reply();
        // The delete names the main serial and registration numbers and one sub-business's serial
        // and registration numbers; the other entry must remain.
        RemoteApi.deleteMultiBusinessNo("P1", "1111111111", "S2", "2222222222", delete);
        assertEquals(200, (int) delete.await().code);
        JSONArray left = getMasterInfo("P1", "1111111111").getJSONArray("subBizInfo");
        assertEquals(1, left.length());
        assertEquals("3333333333", left.getJSONObject(0).getString("subRegistrationNo"));
    }

    @Test
    public void eventLogReachesTheServer() throws Exception {
        Reply reply = new Reply();
        RemoteApi.sendEventLog(new JSONArray().put(new JSONObject().put("eventCd", "CALL_ERROR")), reply);
        assertEquals(200, (int) reply.await().code);
        // The server keeps each received event in its events list, in arrival order.
        assertEquals("CALL_ERROR", server.events.get(0).getString("eventCd"));
    }

    @Test
    public void updateCheckAnswersForcedUpdateAndLogRequest() throws Exception {
        // These server fields decide the answer to the update check, which must echo them back as
        // updateYn, updateType and sendLogDate.
        server.updateUrl = "http://127.0.0.1/app.apk";
        server.updateType = "F";
        server.sendLogDate = "261201";
        Reply reply = new Reply();
        // The config's terminal number is passed Base64-encoded, as TerminalConfig takes it
        // elsewhere.
        new RemoteApi().requestUpdateInfo(new TerminalConfig("Y", "NzAwMDAwMDE=", "1234567890", "", "", "", "", "P1", "", ""),
                "app://back", reply);
        JSONObject body = reply.await().body();
        assertEquals(200, (int) reply.code);
        assertEquals("Y", body.getString("updateYn"));
        assertEquals("F", body.getString("updateType"));
        assertEquals("261201", body.getString("sendLogDate"));
    }

    @Test
    public void uploadLogSendsTheFile() throws Exception {
        File log = File.createTempFile("win4pos", ".log");
        Files.write(log.toPath(), "line one\n".getBytes("UTF-8"));
        Reply reply = new Reply();
        RemoteApi.uploadLog(log, reply);
        // The answer names the uploaded file, and the server keeps the bytes under that name, so
        // the content can be compared byte for byte.
        assertTrue(reply.await().body.contains(log.getName()));
        assertEquals("line one\n", new String(server.logs.get(log.getName()), "UTF-8"));
    }

    @Test
    public void nothingListeningGivesOnError() throws Exception {
        // With the server stopped nothing answers on the port, and the call must end in onError
        // with -1 and leave body null.
        server.stop();
        Reply reply = new Reply();
        RemoteApi.sendEventLog(new JSONArray(), reply);
        assertEquals(-1, (int) reply.await().code);
        assertNull(reply.body);
    }
}
