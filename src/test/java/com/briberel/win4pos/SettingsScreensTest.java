package com.briberel.win4pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.db.BizListDb;
import app.db.DeviceDataDb;
import app.db.VerifyDatabase;
import app.pay.base.BasePosActivity;
import app.pay.base.SchemeLaunchTask;
import app.payment.SendClient;
import app.payment.core.AppPrefs;
import app.payment.core.StringUtils;
import app.payment2.DeviceSession;
import app.remote.RemoteApi;

import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;
import com.briberel.win4pos.device.UsbReaderTest;
import com.briberel.win4pos.device.UsbTraffic;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import devicesim.DeviceSimulator;
import standin.ManagementServer;
import standin.PaymentHost;
import util.AppState;

/** The launcher WIN4POS_SET and its screens, driven through their own views, with the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer tms;
    private PaymentHost van;
    /**
     * Kept so tearDown can close the launcher; open and attachLaunchWithTwoUsbReaders replace it.
     */
    private ActivityController<WIN4POS_SET> controller;
    private WIN4POS_SET set;

    @Before
    public void setUp() throws Exception {
        tms = ManagementServer.start(0);
        van = PaymentHost.start(0);
        RemoteApi.baseUrl = tms.url();
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(van.port()));
        // The singletons are nulled so they are rebuilt against this test's servers and
        // preferences.
        SendClient.instance = null;
        AppPrefs.instance = null;
        // A fresh list is needed because tests both read the device sessions and append to them.
        AppState.deviceSessions = new java.util.ArrayList<>();
        AppState.usbPluginReceiver = null;
        BasePosActivity.bondStateReceiver = null;
        AppState.bluetoothScanner = null;
        AppState.deviceListener = null;
        AppState.pendingFinish = false;
    }

    @After
    public void tearDown() throws Exception {
        // Some tests destroy the launcher themselves, and destroying it twice would fail, so
        // tearDown checks first.
        if (controller != null && !set.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        tms.stop();
        van.stop();
    }

    private void open() {
        // setup() runs create, start and resume; the MAIN intent makes this an ordinary launch,
        // unlike the USB-attach launch below.
        controller = Robolectric.buildActivity(WIN4POS_SET.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, WIN4POS_SET.class)).setup();
        set = controller.get();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 300 ms of looper time, including delayed
        // posts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls up to 800 times, each time advancing 50 ms of looper time and sleeping 10 ms of real
     * time, so background threads can finish; the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so a view
        // without a listener fails here.
        assertTrue(set.findViewById(id).performClick());
        idle();
    }

    private static boolean connected(int session) {
        // The size check comes first, so a session index that does not exist yet reads as not
        // connected instead of throwing.
        return AppState.deviceSessions.size() > session && AppState.deviceSessions.get(session).connector != null
                && AppState.deviceSessions.get(session).connector.isConnected();
    }

    private String text(int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    private int rows(int listId) {
        // Uses the adapter count, which does not depend on the RecyclerView having been laid out.
        return ((RecyclerView) set.findViewById(listId)).getAdapter().getItemCount();
    }

    /** A confirmed main business as POS download stores it (terminal number Base64). */
    private void storeMainBusiness() {
        BizListDb db = new BizListDb(app);
        db.open();
        ContentValues v = new ContentValues();
        String[][] cols = {{"PosConfirm", "Y"}, {"UsedCheck", "Y"},
                {"TerminalNumber", Base64.encodeToString("1047000001".getBytes(), Base64.NO_WRAP)},
                {"BizNumber", "1234567890"}, {"BizName", "TEST SHOP"}, {"OwnersName", "KIM"},
                {"BizAddress", "SEOUL"}, {"BizCallNumber", "0212345678"}, {"PosNumber", "P000000001"},
                {"KeyIndex", "01"}, {"Destpk", ""}, {"NOCVMAmount", "50000"}};
        for (String[] c : cols) {
            v.put(c[0], c[1]);
        }
        // The row is inserted directly into BIZ_LIST, skipping the download screen.
        db.database.insert("BIZ_LIST", null, v);
        db.close();
    }

    /** A card reader on the simulator's serial port, saved as the device screen saves it. */
    private void saveSerialReader(DeviceSimulator sim) {
        DeviceDataDb devices = new DeviceDataDb(app);
        devices.open();
        ContentValues v = new ContentValues();
        // The port and model come from the simulator, so the launcher can reconnect to it on
        // start.
        v.put("DeviceType", AppState.cardReaderVendor);
        v.put("ConnectType", "SERIAL");
        v.put("BluetoothName", "");
        v.put("DevicePortNumber", sim.portName);
        v.put("DeviceDeviceName", sim.model);
        v.put("DeviceBaudRate", "9600");
        devices.database.insert("DEVICE_DATA_LIST", null, v);
        devices.close();
    }

    /** Taps the simulator's port in the serial port popup and saves the device it connects to. */
    private void pickPortAndSave(DeviceSimulator sim) throws InterruptedException {
        // Waits until the popup exists and has bound rows, since ports are listed asynchronously.
        waitFor(() -> set.deviceFragment.cardReaderPopup != null
                && set.deviceFragment.cardReaderPopup.recyclerView.getChildCount() > 0);
        RecyclerView ports = set.deviceFragment.cardReaderPopup.recyclerView;
        for (int i = 0; i < ports.getChildCount(); i++) {
            TextView port = ports.getChildAt(i).findViewById(R.id.txt_serial_port_info_item);
            // Clicks only the row whose text equals the simulator's port name; other ports are
            // left alone.
            if (port.getText().toString().equals(sim.portName)) {
                port.performClick();
            }
        }
        // A device popup appearing means the connection to the chosen port succeeded; confirming
        // it saves the device.
        waitFor(() -> set.deviceFragment.devicePopup != null);
        click(R.id.btn_popup_confirm);
    }

    /** Registers the simulator in the slot just added: serial connection, search, the pad kind if any (else 0). */
    private void registerSerial(DeviceSimulator sim, int serialButton, int padKind) throws InterruptedException {
        click(R.id.btn_connect_type);
        click(serialButton);
        click(R.id.btn_connect_search);
        // A value of 0 skips the pad-kind choice, which reader registrations do not have.
        if (padKind != 0) {
            click(padKind);
        }
        pickPortAndSave(sim);
    }

    /** Opens the device screen and adds a slot of the kind (btn_add_reader, btn_add_signpad, btn_add_cat). */
    private void addDevice(int kind) {
        click(R.id.constraint_device_set);
        click(R.id.btn_add_device);
        click(kind);
    }

    @Test
    public void menuOpensEachScreenAndItsCloseReturns() {
        open();
        // The certification line is checked on the main screen before any navigation.
        assertEquals("인증식별 : #WIN4POSMBLA [Ver 1001]-[1.0.7CODE42]", text(R.id.txt_certification_info));
        int[] rows = {R.id.constraint_device_set, R.id.constraint_posdownload_set, R.id.constraint_verify_set,
                R.id.constraint_user_set};
        String[] titles = {"장치 설정", "포스다운로드", "무결성검사", "사용자설정"};
        // rows and titles are paired by index; each close must return to Fragment_Main and restore
        // the certification text.
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertEquals(titles[i], text(R.id.txt_title));
            click(R.id.btn_close);
            assertEquals("Fragment_Main", set.currentFragment);
            assertNotNull(set.findViewById(R.id.txt_certification_info));
        }
    }

    @Test
    public void debuggableAppFailsTheIntegrityGate() {
        // Marking the shared ApplicationInfo debuggable makes the launcher finish at once with the
        // integrity toast.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            open();
            assertTrue(set.isFinishing());
            assertEquals("FinPayVcat 앱의 무결성 오류로 진행이 불가 합니다.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleared in finally so the flag does not outlive this test, even when an assertion
            // fails.
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void updateCheckNotifiesAndUploadsTodaysLog() throws Exception {
        storeMainBusiness();
        tms.updateUrl = "http://127.0.0.1/update.apk";
        // An empty log date still produces one log upload, as the wait below shows.
        tms.sendLogDate = "";
        // The update notification needs this permission before it can be posted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        open();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait covers three results of the update check: one notification, one uploaded log
        // and a stored push key.
        waitFor(() -> shadowOf(nm).size() == 1 && tms.logs.size() == 1
                && !AppPrefs.getInstance(app).getPushKey().isEmpty());
        Intent view = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("http://127.0.0.1/update.apk", view.getDataString());
        assertNull(view.getPackage()); // any browser may open it
    }

    @Test
    public void updateCheckAskingForTodaysLogByDateUploadsThatFile() throws Exception {
        storeMainBusiness();
        // The server asks for a log by yyMMdd date; today's date is used so the app's current log
        // file exists.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        tms.sendLogDate = today;
        open();
        waitFor(() -> tms.logs.size() == 1);
        String name = tms.logs.keySet().iterator().next();
        // The file name joins the business number, the POS number, and the requested date twice,
        // as start and end.
        assertEquals("FinPayVcat_1234567890_P000000001_" + today + "_" + today + ".txt", name);
        // The uploaded log already holds the update-check entry written during this launch.
        assertTrue(new String(tms.logs.get(name), "UTF-8").contains("WIN4POS_PAY [getupdateinfo()]"));
    }

    @Test
    public void forcedUpdateDialogOpensTheUpdateUrl() throws Exception {
        storeMainBusiness();
        tms.updateUrl = "http://127.0.0.1/update.apk";
        // Update type "F" shows a confirm dialog, whose button opens the URL and finishes the
        // launcher.
        tms.updateType = "F";
        open();
        waitFor(() -> set.confirmButton != null);
        set.confirmButton.findViewById(R.id.btn_confirm).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals("http://127.0.0.1/update.apk", next.getDataString());
        assertTrue(set.isFinishing());
    }

    @Test
    public void unsavedDeviceSlotIsReusedAndTwoSavedDevicesAreTheLimit() {
        open();
        addDevice(R.id.btn_add_reader);
        // Adding a sign pad while the reader slot is still unsaved replaces that slot, leaving one
        // row named for the sign pad.
        click(R.id.btn_add_device);
        click(R.id.btn_add_signpad);
        assertEquals(1, rows(R.id.list_add_device));
        assertEquals("사인패드", set.deviceFragment.addedDevices.get(0).name);
        assertEquals("장치와 연결 되어 있지 않습니다.", text(R.id.txt_device_detail));
        click(R.id.btn_close);
        for (int i = 0; i < 2; i++) {
            // Two sessions are added directly as saved devices, reaching the limit without any
            // hardware.
            DeviceSession saved = new DeviceSession();
            saved.vendorName = AppState.cardReaderVendor;
            saved.deviceLabel = "USB";
            saved.modelName = "KRE-100" + i;
            AppState.deviceSessions.add(saved);
        }
        click(R.id.constraint_device_set);
        assertEquals(2, rows(R.id.list_add_device));
        click(R.id.btn_add_device);
        // A third add is refused with a toast, and no slot is created.
        assertEquals("최대 연결 기기는 2대까지 가능 합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serialReaderIsRegisteredVerifiedAndDeleted() throws Exception {
        DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.READER);
        try {
            open();
            addDevice(R.id.btn_add_reader);
            registerSerial(sim, R.id.btn_serial, 0);
            assertEquals(1, AppState.deviceSessions.size());
            assertEquals(sim.model, AppState.deviceSessions.get(0).modelName);
            assertTrue(text(R.id.txt_device_detail).contains(sim.model));

            // The verify button opens the integrity list, which gets one row once the reader
            // answers.
            click(R.id.btn_device_verify);
            waitFor(() -> set.findViewById(R.id.list_verify) != null && rows(R.id.list_verify) == 1);

            click(R.id.btn_close);
            click(R.id.constraint_device_set);
            // Deleting removes the session and its row in the device list together.
            click(R.id.btn_device_delete);
            assertEquals(0, AppState.deviceSessions.size());
            assertEquals(0, rows(R.id.list_add_device));
        } finally {
            sim.close();
        }
    }

    @Test
    public void savedSerialReaderReconnectsAtStartAndItsFailedDailyVerifyRaisesTheAlert() throws Exception {
        DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.READER);
        // With the simulator's verify flag set to "N", the daily check at start fails and shows
        // the alert frame.
        sim.verifyFlag = "N";
        try {
            saveSerialReader(sim);
            open();
            waitFor(() -> connected(0)
                    && set.findViewById(R.id.frame_verify).getVisibility() == View.VISIBLE);
            // The alert text is the failure string, a newline, and the model of the device that
            // failed.
            assertEquals(set.getString(R.string.err_txt_fail_verify) + "\n" + sim.model, text(R.id.txt_alert_message));
            click(R.id.btn_alert_confirm);
            assertEquals(View.GONE, set.findViewById(R.id.frame_verify).getVisibility());
        } finally {
            sim.close();
        }
    }

    @Test
    public void serialReaderAndMultipadRegisteredTogetherReconnectAndAreEachChecked() throws Exception {
        try (DeviceSimulator reader = new DeviceSimulator(DeviceSimulator.Role.READER);
             DeviceSimulator pad = new DeviceSimulator(DeviceSimulator.Role.PAD)) {
            open();
            addDevice(R.id.btn_add_reader);
            registerSerial(reader, R.id.btn_serial, 0);
            click(R.id.btn_add_device);
            click(R.id.btn_add_signpad);
            registerSerial(pad, R.id.btn_pad_set_serial, R.id.btn_type_multipad);
            assertEquals(2, AppState.deviceSessions.size());

            // Destroying the launcher disconnects both devices; the sessions are then reset so the
            // reopened launcher rebuilds them from the saved rows.
            controller.pause().stop().destroy();   // disconnects both
            AppState.deviceSessions = new java.util.ArrayList<>();
            open();
            click(R.id.constraint_verify_set);
            // Counts "E1/51" frames received by both simulators, which the test uses to measure
            // integrity checks sent to devices.
            IntSupplier checks = () -> Collections.frequency(reader.received, "E1/51") + Collections.frequency(pad.received, "E1/51");
            // Two checks at start (one per device) must match two listed rows; the manual check
            // then doubles both to four.
            waitFor(() -> connected(0) && connected(1) && listed(checks, 2));   // each is checked once at start
            click(R.id.btn_verify_check);
            waitFor(() -> listed(checks, 4));
        }
    }

    /** True once the day's integrity rows, and the checks the devices answered, are both count. */
    private boolean listed(IntSupplier checks, int count) {
        // Clicks search on every poll, because the list only refreshes on search.
        click(R.id.btn_search);
        return rows(R.id.list_verify) == count && checks.getAsInt() == count;
    }

    @Test
    public void networkCatIsRegisteredAndItsConnectionTested() throws Exception {
        DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.CAT);
        try {
            // The simulator listens on a free TCP port, which is typed into the port field.
            int port = sim.listenTcp();
            open();
            addDevice(R.id.btn_add_cat);
            int[] ip = {R.id.edit_ip_1, R.id.edit_ip_2, R.id.edit_ip_3, R.id.edit_ip_4};
            String[] parts = {"127", "0", "0", "1"};
            for (int i = 0; i < 4; i++) {
                ((TextView) set.findViewById(ip[i])).setText(parts[i]);
            }
            ((TextView) set.findViewById(R.id.edit_port)).setText(String.valueOf(port));
            click(R.id.btn_connect_search);
            waitFor(() -> set.deviceFragment.devicePopup != null);
            click(R.id.btn_popup_confirm);
            // A network terminal is saved with label "CAT" and the model the simulator reports.
            assertEquals("CAT", AppState.deviceSessions.get(0).deviceLabel);
            assertEquals(sim.model, AppState.deviceSessions.get(0).modelName);
            click(R.id.btn_connect_device_test);
            // Success of the connection test is seen only through its toast.
            waitFor(() -> "연결 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            sim.close();
        }
    }

    @Test
    public void serialSignPadIsRegistered() throws Exception {
        DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.PAD);
        try {
            open();
            addDevice(R.id.btn_add_signpad);
            registerSerial(sim, R.id.btn_pad_set_serial, R.id.btn_type_signpad);
            // Sign pads are saved under AppState.padVendor, not the card reader vendor.
            assertEquals(AppState.padVendor, AppState.deviceSessions.get(0).vendorName);
            assertEquals(sim.model, AppState.deviceSessions.get(0).modelName);
        } finally {
            sim.close();
        }
    }

    @Test
    public void savedUsbSignPadGetsAPadConnectorForTheConnectionTest() {
        open();
        DeviceSession pad = new DeviceSession();
        pad.vendorName = AppState.padVendor;
        pad.deviceLabel = "USB";
        // The session has no connector; pressing the connection test creates a USB_PAD for it, as
        // asserted below.
        AppState.deviceSessions.add(pad);
        click(R.id.constraint_device_set);
        click(R.id.btn_connect_device_test);
        assertTrue(pad.connector instanceof USB_PAD);
    }

    @Test
    public void bluetoothSearchListsTheReadersFound() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth scanning needs both permissions and an enabled adapter before the search opens
        // the scan popup.
        shadowOf(adapter).setEnabled(true);
        open();
        addDevice(R.id.btn_add_reader);
        click(R.id.btn_connect_type);
        click(R.id.btn_bluetooth);
        click(R.id.btn_connect_search);
        assertNotNull(set.deviceFragment.scanPopup);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("SR-E10B 0001");
        // Takes the callback the app registered with the LE scanner and feeds it a result
        // directly, standing in for a real scan.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(reader, null, -50, 0));
        idle();
        assertEquals(1, set.deviceFragment.scanPopup.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void networkCatNeedsAnIpBeforeTheSearch() {
        open();
        addDevice(R.id.btn_add_cat);
        // The IP fields show for a network terminal; searching with them empty gives a toast
        // instead.
        assertEquals(View.VISIBLE, set.findViewById(R.id.linear_ip_wrap).getVisibility());
        click(R.id.btn_connect_search);
        assertEquals("ip를 입력해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDeviceAndUserSettingsUploadsTheConfig() throws Exception {
        storeMainBusiness();
        open();
        click(R.id.constraint_device_set);
        click(R.id.btn_close);
        waitFor(() -> tms.masters.containsKey("P000000001|1234567890"));
        // The map is cleared so the next wait proves that leaving user settings uploads again,
        // separately from device settings.
        tms.masters.clear();
        click(R.id.constraint_user_set);
        click(R.id.img_btn_back);
        waitFor(() -> tms.masters.containsKey("P000000001|1234567890"));
        assertEquals("Fragment_Main", set.currentFragment);
    }

    @Test
    public void posDownloadRejectsAShortBusinessNumber() {
        open();
        click(R.id.constraint_posdownload_set);
        ((TextView) set.findViewById(R.id.edt_prod_no)).setText("P000000001");
        click(R.id.btn_certification);
        assertEquals("사업자번호 또는 제품번호를 정확히 입력 해 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void posDownloadCertifiesTheMainBusinessAndItsSubBusiness() throws Exception {
        // The server holds one sub business for the main business, so certifying should list two
        // rows.
        tms.subBiz.put("P000000001|1234567890", new org.json.JSONArray(
                "[{\"subRegistrationNo\":\"2234567890\",\"subSerialNo\":\"P000000002\"}]"));
        open();
        click(R.id.constraint_posdownload_set);
        // The empty-state view shows before any business is stored.
        assertEquals(View.VISIBLE, set.findViewById(R.id.constraint_empty).getVisibility());
        ((TextView) set.findViewById(R.id.edt_biz_no)).setText("1234567890");
        ((TextView) set.findViewById(R.id.edt_prod_no)).setText("P000000001");
        click(R.id.btn_certification);
        waitFor(() -> rows(R.id.list_biz_list) == 2);
        // The main business is confirmed ("Y"), and the sub business follows it in the list.
        assertEquals("Y", set.posDownloadFragment.bizList.get(0).posConfirm);
        assertEquals("2234567890", set.posDownloadFragment.bizList.get(1).bizNumber);
    }

    @Test
    public void posDownloadDeleteOnAnEmptyListDoesNothing() {
        open();
        click(R.id.constraint_posdownload_set);
        click(R.id.btn_delete_biz);
        assertEquals(0, rows(R.id.list_biz_list));
        assertTrue(set.posDownloadFragment.bizList.isEmpty());
    }

    @Test
    public void posDownloadExchangesTheKeyOfTheConnectedReader() throws Exception {
        DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.READER);
        try {
            saveSerialReader(sim);
            open();
            waitFor(() -> connected(0));
            click(R.id.constraint_posdownload_set);
            ((TextView) set.findViewById(R.id.edt_biz_no)).setText("1234567890");
            ((TextView) set.findViewById(R.id.edt_prod_no)).setText("P000000001");
            click(R.id.btn_certification);
            // With a reader connected, certification is followed by a key exchange with it, which
            // the toast reports.
            waitFor(() -> ShadowToast.showedToast("연결된 리더기의 키교환이 완료 되었습니다."));
        } finally {
            sim.close();
        }
    }

    @Test
    public void subBusinessAddedByHandIsReportedOnCloseAndDeleted() throws Exception {
        storeMainBusiness();
        open();
        click(R.id.constraint_posdownload_set);
        waitFor(() -> rows(R.id.list_biz_list) == 1);
        click(R.id.btn_add_biz);
        // Adding a business shows the not-found message until one is certified.
        assertEquals(set.getString(R.string.edt_err_msg_not_found_company), text(R.id.txt_biz_detail));
        ((TextView) set.findViewById(R.id.edt_biz_no)).setText("3234567890");
        ((TextView) set.findViewById(R.id.edt_prod_no)).setText("P000000003");
        click(R.id.btn_certification);
        // The sub row counts as ready only once its terminal number has been filled in.
        waitFor(() -> rows(R.id.list_biz_list) == 2
                && !StringUtils.isEmpty(set.posDownloadFragment.bizList.get(1).terminalNumber));
        click(R.id.btn_close);
        // Closing the screen reports the sub-business list to the server under the main business
        // key.
        waitFor(() -> tms.subBiz.containsKey("P000000001|1234567890"));
        click(R.id.constraint_posdownload_set);
        waitFor(() -> rows(R.id.list_biz_list) == 2);
        // Selects the sub row, at index 1, so the delete removes it and not the main business.
        set.posDownloadFragment.selectBiz(1);
        click(R.id.btn_delete_biz);
        assertEquals(1, rows(R.id.list_biz_list));
        // The delete is also sent to the server, whose list for this key becomes empty.
        waitFor(() -> tms.subBiz.get("P000000001|1234567890").length() == 0);
    }

    @Test
    public void integrityHistoryListsTheRecordsOfTheChosenDays() {
        VerifyDatabase db = new VerifyDatabase(app);
        db.open();
        // Result and flag are stored encoded with StringUtils.encode, so the screen must decode
        // them to show text.
        db.insertVerify("2024-01-10", "10:00:00", "KRE-1000", StringUtils.encode("검증성공".getBytes()),
                StringUtils.encode("Y".getBytes()), "1");
        db.insertVerify("2024-02-10", "10:00:00", "KRE-1000", StringUtils.encode("검증실패".getBytes()),
                StringUtils.encode("N".getBytes()), "1");
        db.close();
        open();
        click(R.id.constraint_verify_set);
        // Neither record falls in the range the screen starts with.
        assertEquals(0, rows(R.id.list_verify));
        ((TextView) set.findViewById(R.id.txt_start_date)).setText("2024-01-01");
        ((TextView) set.findViewById(R.id.txt_end_date)).setText("2024-01-31");
        click(R.id.btn_search);
        assertEquals(1, rows(R.id.list_verify));
        RecyclerView list = set.findViewById(R.id.list_verify);
        // A measure and layout pass is needed before the RecyclerView creates child views that can
        // be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        TextView result = list.getChildAt(0).findViewById(R.id.txt_result);
        assertEquals("검증성공", result.getText().toString());
        // A successful record is drawn in color_kpn_blue.
        assertEquals(set.getColor(R.color.color_kpn_blue), result.getCurrentTextColor());
    }

    /**
     * Two permitted USB readers saved and attached, then the launcher started by their attach, until both are
     * connected; their connections are then read as the readers would.
     */
    private void attachLaunchWithTwoUsbReaders() throws Exception {
        UsbManager usb = app.getSystemService(UsbManager.class);
        DeviceDataDb devices = new DeviceDataDb(app);
        devices.open();
        for (String name : new String[]{"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"}) {
            // The true argument grants permission for each device, so the app can open them
            // without a permission prompt.
            shadowOf(usb).addOrUpdateUsbDevice(UsbReaderTest.device(name, 0x0403, 0x6001), true);
            ContentValues v = new ContentValues();
            // ChipSerialNumber holds the device path, which ties each saved row to one of the two
            // attached devices.
            String[][] cols = {{"DeviceType", AppState.cardReaderVendor}, {"ConnectType", "USB"},
                    {"ChipSerialNumber", name}, {"DeviceDeviceName", "KRE-1000"}, {"DeviceBaudRate", "115200"},
                    {"BluetoothName", ""}, {"DevicePortNumber", ""}};
            for (String[] c : cols) {
                v.put(c[0], c[1]);
            }
            devices.database.insert("DEVICE_DATA_LIST", null, v);
        }
        devices.close();
        controller = Robolectric.buildActivity(WIN4POS_SET.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, WIN4POS_SET.class)).setup();
        set = controller.get();
        assertEquals(View.GONE, set.findViewById(R.id.fragment_container).getVisibility());
        assertEquals("장치가 감지 되었습니다.\n설정된 장치를 연결 중 입니다.", text(R.id.txt_progress_message));
        waitFor(() -> connected(0) && connected(1));
        for (int i = 0; i < 2; i++) {
            // Reads the data the readers would see on each connection, clearing it from the
            // simulated USB traffic.
            UsbTraffic.drain(((USB_DEVICE) AppState.deviceSessions.get(i).connector).mUsbConnection);
        }
    }

    @Test
    public void usbAttachLaunchConnectsTheSavedReadersAndStaysOpen() throws Exception {
        try {
            attachLaunchWithTwoUsbReaders();
            waitFor(() -> set.findViewById(R.id.frame_progress).getVisibility() == View.GONE);
            assertFalse(set.isFinishing());
        } finally {
            // usbAttached is static and is set by the attach launch, so it is cleared even when an
            // assertion fails.
            AppState.usbAttached = false;
        }
    }

    @Test
    public void usbAttachLaunchAfterAPaymentResultFinishesOnceConnected() throws Exception {
        WIN4POS_PAY pay = Robolectric.buildActivity(WIN4POS_PAY.class).get();
        // A successful payment callback URL; running the launch task with it finishes the payment
        // activity.
        pay.schemeUrl = "authcallback://default?setleSuccesAt=O";
        new SchemeLaunchTask(pay).run();
        assertTrue(pay.isFinishing());
        try {
            attachLaunchWithTwoUsbReaders();
            // After that payment result, the attach launch finishes itself once both readers
            // connect, while without it the launcher stays open, as the test above shows.
            waitFor(() -> set.isFinishing());
        } finally {
            AppState.usbAttached = false;
        }
    }

    @Test
    public void verifyCheckOfACatAsksForTheConfirmPopup() {
        open();
        DeviceSession cat = new DeviceSession();
        cat.vendorName = "CAT";
        cat.deviceLabel = "CAT";
        AppState.deviceSessions.add(cat);
        click(R.id.constraint_verify_set);
        click(R.id.btn_verify_check);
        // A network terminal cannot be checked directly, so the check shows a confirm overlay, and
        // confirming removes it.
        assertNotNull(set.verifyFragment.overlayView);
        click(R.id.btn_confirm);
        assertEquals(null, set.verifyFragment.overlayView);
    }

    @Test
    public void userSettingsStoreSwitchesAndStartTheTestCaller() {
        open();
        click(R.id.constraint_user_set);
        SwitchCompat cashPad = set.findViewById(R.id.switch_use_cash_pad);
        boolean before = AppPrefs.getInstance(app).isUseCashpad();
        cashPad.performClick();
        // Each switch click writes straight to AppPrefs, so the stored value flips at once.
        assertEquals(!before, AppPrefs.getInstance(app).isUseCashpad());
        click(R.id.btn_test_pay);
        // The test-payment button starts WIN4POS_AUTH and finishes the launcher.
        assertEquals(WIN4POS_AUTH.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    @Test
    public void logUploadShowsTheServerAnswer() throws Exception {
        storeMainBusiness();
        open();
        click(R.id.constraint_user_set);
        click(R.id.btn_upload_log);
        // The toast shows the server's upload answer, which contains "fileName".
        waitFor(() -> tms.logs.size() == 1 && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("fileName"));
    }
}
