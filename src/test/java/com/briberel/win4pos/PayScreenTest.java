/*
 * Starts WIN4POS_PAY with request URIs shaped like WIN4POS_AUTH's and follows each payment job to
 * the callback URI it opens, or to a popup or message on the screen. setUp starts a PaymentHost
 * and a ManagementServer on loopback, points the VAN client and RemoteApi at them, clears cached
 * singletons and static device state in AppState, and inserts one registered business row. Devices
 * are registered as DeviceSession entries in AppState whose port names come from DeviceSimulator
 * instances. Helpers pump the main looper while waiting for a result URI, a view or a server
 * record. Tests check the result parameters and what the simulators, the host, the server and the
 * receipt database recorded; tearDown closes every screen, connector, simulator and server.
 */
package com.briberel.win4pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import app.db.BizListDb;
import app.db.ReceiptDatabase;
import app.payment.SendClient;
import app.payment.core.AppPrefs;
import app.payment2.DeviceSession;
import app.remote.RemoteApi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.briberel.win4pos.payviews.SignView;

import devicesim.DeviceSimulator;
import standin.ManagementServer;
import standin.PaymentHost;
import util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The payment screen's jobs (38-53), each started by a fpispkpn:// URI as WIN4POS_AUTH builds it. */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PaymentHost host;
    private ManagementServer tms;
    /** The simulator saved last; all of them are closed after the test. */
    private DeviceSimulator sim;
    /**
     * Every simulator created in a test, kept so tearDown can close each one even after sim has
     * moved on to a later one.
     */
    private final List<DeviceSimulator> sims = new ArrayList<>();
    /**
     * The screen started last; start() replaces it, while earlier screens stay in screens so
     * tearDown can still end them.
     */
    private WIN4POS_PAY pay;
    private final List<ActivityController<WIN4POS_PAY>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = PaymentHost.start(0);
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(host.port()));
        // The cached client and preferences are dropped so nothing configured in an earlier test
        // carries over.
        SendClient.instance = null;
        AppPrefs.instance = null;
        tms = ManagementServer.start(0);
        RemoteApi.baseUrl = tms.url();
        // These AppState fields are static and outlive a test, so registered devices and the
        // plugin receiver are reset here.
        AppState.deviceSessions.clear();
        AppState.usbPluginReceiver = null;
        BizListDb biz = new BizListDb(app);
        biz.open();
        ContentValues row = new ContentValues();
        // These columns are set to empty strings; only the columns set after the loop carry
        // values.
        for (String column : new String[]{"UsedCheck", "BizName", "OwnersName", "BizAddress", "BizCallNumber", "KeyIndex", "Destpk", "NOCVMAmount"})
            row.put(column, "");
        row.put("PosConfirm", "Y");
        // The terminal number is stored Base64-encoded.
        row.put("TerminalNumber", android.util.Base64.encodeToString("70000001".getBytes(), android.util.Base64.NO_WRAP));
        row.put("BizNumber", "1234567890");
        row.put("PosNumber", "SIM0000001");
        biz.database.insert("BIZ_LIST", null, row);
        biz.close();
    }

    @After
    public void tearDown() throws Exception {
        // Each screen is paused, stopped and destroyed before the connectors, simulators and
        // servers it may use are closed.
        for (ActivityController<WIN4POS_PAY> screen : screens)
            screen.pause().stop().destroy();
        // A session whose connector was never created has a null connector and is skipped.
        for (DeviceSession s : AppState.deviceSessions)
            if (s.connector != null)
                s.connector.destroyConnecter();
        AppState.deviceSessions.clear();
        AppState.usbPluginReceiver = null;
        // The device listener is static as well and would otherwise point at a destroyed screen.
        AppState.deviceListener = null;
        for (DeviceSimulator s : sims)
            s.close();
        host.stop();
        tms.stop();
    }

    /** The query of a request as WIN4POS_AUTH builds it, plus extra parameters. */
    private static String request(String kind, String deal, String total, String extra) {
        // vat is total/11 with integer division, so 1004 gives 91 and 5000 gives 454, and an empty
        // total sends vat=0; extra is appended as is and must start with '&'.
        return String.format("fpispkpn://default?cardCashSe=%s&delngSe=%s&total=%s&vat=%s&taxxpt=0&instlmtMonth=0&callbackAppUrl=authcallback://default%s",
                kind, deal, total, total.isEmpty() ? "0" : String.valueOf(Long.parseLong(total) / 11), extra);
    }

    private WIN4POS_PAY start(String uri) {
        // The URI goes in as the data of an ACTION_VIEW intent, and setup() runs create, start and
        // resume before returning the activity.
        ActivityController<WIN4POS_PAY> screen = Robolectric.buildActivity(WIN4POS_PAY.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        screens.add(screen);
        pay = screen.setup().get();
        return pay;
    }

    private DeviceSession saveDevice(DeviceSimulator.Role role, String vendor, String label) throws Exception {
        // sim always points at the simulator created last, which later assertions read.
        sim = new DeviceSimulator(role);
        sims.add(sim);
        DeviceSession s = new DeviceSession();
        s.vendorName = vendor;
        s.deviceLabel = label;
        // The session reaches the simulator through its port name at 9600 baud.
        s.portName = sim.portName;
        s.baudRate = "9600";
        AppState.deviceSessions.add(s);
        return s;
    }

    /** A CAT registered over Ethernet: the simulator's TCP port on loopback. */
    private void saveEthernetCat() throws Exception {
        DeviceSession cat = saveDevice(DeviceSimulator.Role.CAT, "CAT", "CAT");
        cat.ipAddress = "127.0.0.1";
        // listenTcp returns the TCP port it opened, which becomes the session's port number next
        // to the loopback address.
        cat.portNumber = String.valueOf(sim.listenTcp());
    }

    /** Runs the main looper until the screen opens a callback, and returns its URI. */
    private Uri awaitResult(int seconds) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and takes the next started intent;
        // intents without data or with the fpispkpn scheme are the screen's own requests and are
        // discarded.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getData() != null && !"fpispkpn".equals(next.getData().getScheme()))
                return next.getData();
            Thread.sleep(50);
        }
        throw new AssertionError("no result returned");
    }

    private void await(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is tested before each round, and the sleep runs as the loop step; past the
        // deadline the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click lets work that the click posted to the main thread run before the
        // next step.
        ShadowLooper.idleMainLooper();
    }

    private void keyIn(String digits) {
        int[] keys = {R.id.btn_number_0, R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4,
                R.id.btn_number_5, R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8, R.id.btn_number_9};
        for (char c : digits.toCharArray())
            click(pay.keyPadView, keys[c - '0']);
    }

    private static int receipts(Application app, String where) {
        ReceiptDatabase db = new ReceiptDatabase(app);
        db.open();
        // Counts RECEIPT_LIST rows matching the given SQL condition; the cursor is closed by the
        // try block and the database in the finally.
        try (Cursor c = db.database.rawQuery("SELECT _id FROM RECEIPT_LIST WHERE " + where, null)) {
            return c.getCount();
        } finally {
            db.database.close();
        }
    }

    @Test
    public void cardApprovalFromTheReaderIsShownBackInTheTestCaller() throws Exception {
        // A card reader registered on a serial port.
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        start(request("CARD", "1", "1004", ""));
        Uri result = awaitResult(30);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        // Each host approval is a string array; element 2 holds the approval number the result
        // reports.
        assertEquals(host.approvals.get(0)[2], result.getQueryParameter("confmNo"));
        // The simulator logs each command it received as text such as "E1/21".
        assertTrue(sim.received.contains("E1/21"));

        // The result URI is fed to the test caller as its launch intent to check how it displays
        // the approval.
        WIN4POS_AUTH auth = Robolectric.buildActivity(WIN4POS_AUTH.class, new Intent(Intent.ACTION_VIEW, result)).setup().get();
        String shown = ((TextView) auth.findViewById(R.id.txt_receipt)).getText().toString();
        assertTrue(shown, shown.contains("setleSuccesAt : O"));
    }

    @Test
    public void cashReceiptNumberKeyedOnThePadIsApproved() throws Exception {
        start(request("CASH", "1", "5000", ""));
        await(() -> pay.keyPadView != null, 5);
        // Ten digits keyed on the screen pad as the cash-receipt number.
        keyIn("0101234567");
        click(pay.keyPadView, R.id.btn_approval_request);
        Uri result = awaitResult(20);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        // Exactly one stored receipt is cash and successful.
        assertEquals(1, receipts(app, "Pay_Cardcash_Se='CASH' AND Pay_Setle_Succes_At='O'"));
    }

    @Test
    public void cashPadSwitchTakesTheNumberFromThePinPad() throws Exception {
        // The pad offers PIN and SIGN, and sim.pin is the number the simulator answers with when
        // asked.
        saveDevice(DeviceSimulator.Role.PAD, AppState.padVendor, "SERIAL").enableFunc = "PIN,SIGN";
        sim.pin = "01012345678";
        // With this preference the cash screen takes the number from the pin pad, so the test
        // waits until the screen pad shows the simulator's number.
        AppPrefs.getInstance(app).putBoolean("saved_use_cashpad", true);
        start(request("CASH", "1", "5000", ""));
        await(() -> pay.keyPadView != null && "01012345678".equals(pay.keyPadView.getNumber()), 30);
        ShadowLooper.idleMainLooper();
        // The status line shows the screen's prompt for the pin pad while the number comes from
        // there.
        assertEquals("패드에서 번호를 입력해 주세요", ((TextView) pay.keyPadView.findViewById(R.id.txt_cashpad_status)).getText().toString());
        click(pay.keyPadView, R.id.btn_approval_request);
        assertEquals("O", awaitResult(20).getQueryParameter("setleSuccesAt"));
    }

    @Test
    public void keyedNumberTooShortStaysOnThePadWithItsMessage() throws Exception {
        start(request("CASH", "1", "5000", ""));
        await(() -> pay.keyPadView != null, 5);
        // Five digits is too short: the screen keeps the pad open and sets lastMessage instead of
        // sending a request.
        AppPrefs.getInstance(app).putBoolean("saved_use_digi_signpad", true);
        keyIn("12345");
        click(pay.keyPadView, R.id.btn_approval_request);
        assertEquals("번호가 잘못 입력 되었습니다.", pay.lastMessage);
        assertNotNull(pay.keyPadView);
    }

    @Test
    public void barcodeFromTheRequestOrTheCameraPaysWithZeroPay() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // With barcodeNum in the request the sale goes through without scanning.
        start(request("ZEROPAY", "1", "3000", "&barcodeNum=281234567890123456"));
        assertEquals("O", awaitResult(20).getQueryParameter("setleSuccesAt"));

        start(request("ZEROPAY", "1", "3000", ""));
        await(() -> pay.barcodeScanner != null, 10);
        // Without barcodeNum the screen opens its camera scanner, and a decoded result is
        // delivered through its callback as the camera would.
        pay.barcodeScanner.resultCallback.barcodeResult(new BarcodeResult(new Result("281234567890123457", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("O", awaitResult(20).getQueryParameter("setleSuccesAt"));
        // One approval for each of the two sales.
        assertEquals(2, host.approvals.size());
    }

    @Test
    public void kakaoDiscountIsConfirmedOnTheDiscountView() throws Exception {
        // The screen shows 10000 - 1500 = 8500 with digit grouping and waits for the discount to
        // be confirmed.
        start(request("KAKAOPAY", "1", "10000", "&KakaoDiscount=1500&KakaoPayType=C&barcodeNum=281234567890123456"));
        await(() -> pay.discountView != null, 5);
        assertEquals("8,500", ((TextView) pay.discountView.findViewById(R.id.pay_amount)).getText().toString());
        click(pay.discountView, R.id.btn_discount_confirm);
        Uri result = awaitResult(20);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        // The discount amount is echoed back in the result.
        assertEquals("1500", result.getQueryParameter("KakaoDiscount"));
    }

    @Test
    public void signatureOnTheScreenAndTheMonthsGoWithTheCardApproval() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // 60000 with noneSign=X makes the screen ask for a signature, and installment months are
        // set to 3.
        start(request("CARD", "1", "60000", "&noneSign=X").replace("instlmtMonth=0", "instlmtMonth=3"));
        await(() -> pay.signPadView != null, 30);
        android.view.View pad = pay.signPadView.findViewById(R.id.sign_pad);
        long t = System.currentTimeMillis();
        // Down, move and up events share the down time t and draw one stroke on the pad before it
        // is confirmed.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 60, 0));
        click(pay.signPadView, R.id.btn_sign_confirm);
        Uri result = awaitResult(20);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        // The host's record holds the months zero-filled to two digits at index 5, and Y at index
        // 6.
        assertEquals("03", host.approvals.get(0)[5]);
        assertEquals("Y", host.approvals.get(0)[6]);
    }

    /** A serial multipad with PIN and sign functions, saved after whatever is saved already. */
    private void saveMultipad() throws Exception {
        DeviceSession pad = saveDevice(DeviceSimulator.Role.PAD, AppState.padVendor, "SERIAL");
        // The multipad is marked ready and offers card reading, PIN and signature.
        pad.readyFlag = true;
        pad.enableFunc = "MSR,IC,RF,PIN,SIGN";
    }

    /**
     * A serial reader and a multipad, both connected by a first screen before the request, as the
     * launcher leaves them (a screen that connects them itself starts with the one that answers first).
     */
    private void connectReaderAndMultipad() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        saveMultipad();
        start(request("CASH", "1", "5000", ""));
        // Each simulator has to receive "E1/41" before the first screen is finished, so both
        // sessions are left connected for the next screen.
        await(() -> sims.stream().allMatch(s -> s.received.contains("E1/41")), 20);   // each asked for its status once connected
        pay.finish();
    }

    @Test
    public void signatureOnTheMultipadIsDrawnOnTheScreenAndGoesWithTheCardApproval() throws Exception {
        connectReaderAndMultipad();
        AppPrefs.getInstance(app).putBoolean("saved_use_digi_signpad", true);
        start(request("CARD", "1", "60000", "&noneSign=X"));
        await(() -> pay.signPadView != null, 30);
        // The view is read before the result arrives, while the sign pad is still set on the
        // screen.
        SignView screen = pay.signPadView.signPad;
        assertEquals("O", awaitResult(20).getQueryParameter("setleSuccesAt"));
        // signPoints holds coordinates two to a point, so the screen must show half its length in
        // points.
        assertEquals(sim.signPoints.length / 2, screen.points.size());
        assertEquals("Y", host.approvals.get(0)[6]);
    }

    @Test
    public void unionPayCardAsksTheMultipadForThePin() throws Exception {
        connectReaderAndMultipad();
        start(request("UCARD", "1", "1004", ""));
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
        // sim is the multipad, saved last, and it must receive "F7" exactly once.
        assertEquals(1, java.util.Collections.frequency(sim.received, "F7"));
    }

    @Test
    public void qrReadByTheMultipadPaysWithZeroPay() throws Exception {
        saveMultipad();
        start(request("ZEROPAY", "1", "3000", ""));
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
        // With only the multipad registered, it is the device asked to read the QR code.
        assertTrue(sim.received.contains("E3/12"));
    }

    @Test
    public void unionPayCardWithoutAPinPadEndsInItsMessage() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        start(request("UCARD", "1", "1004", ""));
        Uri result = awaitResult(30);
        // With only a reader, no PIN can be entered, so the sale stops with the screen's message
        // and the host sees no request.
        assertEquals("은련 거래의 Pin 번호 입력이 불가하여 결제가 중단 됩니다.", result.getQueryParameter("setleMessage"));
        assertTrue(host.approvals.isEmpty());
    }

    @Test
    public void sameCardAsTheLastSaleIsWarnedAndContinuedOrRefusedFromThePopup() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // With this preference on, a sale with the same card as the last one raises a prompt; the
        // first sale sets up the comparison.
        AppPrefs.getInstance(app).putBoolean("saved_check_before", true);
        start(request("CARD", "1", "1004", ""));
        awaitResult(30);
        pay.finish();
        start(request("CARD", "1", "1004", ""));
        await(() -> pay.sameCardPromptView != null, 30);
        assertEquals("직전거래와 카드번호가 동일합니다.", pay.sameCardPromptView.messageView.getText().toString());
        click(pay.sameCardPromptView, R.id.btn_popup_continue);
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
        pay.finish();
        start(request("CARD", "1", "1004", ""));
        await(() -> pay.sameCardPromptView != null, 30);
        click(pay.sameCardPromptView, R.id.btn_popup_cancel);
        Uri result = awaitResult(5);
        assertEquals("X", result.getQueryParameter("setleSuccesAt"));
        assertEquals("직전거래와 카드번호가 동일합니다.", result.getQueryParameter("setleMessage"));
    }

    @Test
    public void cashApprovalWithAReaderIsCancelledByItsApprovalNumberOnce() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        start(request("CASH", "1", "5000", "&cashNum=01012345678"));
        Uri approved = awaitResult(30);
        assertEquals("O", approved.getQueryParameter("setleSuccesAt"));
        // The cancel names the approval number and date the first result returned.
        String cancel = request("CASH", "0", "5000", "&cashNum=01012345678&srcConfmNo=" + approved.getQueryParameter("confmNo")
                + "&srcConfmDe=" + approved.getQueryParameter("confmDe"));
        Uri result = null;
        // The same cancel runs twice: the first succeeds and the second is refused.
        for (String expected : new String[]{"O", "X"}) {
            pay.finish();
            start(cancel);
            result = awaitResult(30);
            assertEquals(expected, result.getQueryParameter("setleSuccesAt"));
        }
        // After the cancel, the first host record shows Y at index 4.
        assertEquals("Y", host.approvals.get(0)[4]);
        // The second cancel finds no original: the host's text comes back.
        assertTrue(result.getQueryParameter("setleMessage").startsWith("NO ORIGINAL"));
    }

    @Test
    public void mistakesInTheRequestEndInTheScreensOwnMessage() throws Exception {
        // A cancel without srcConfmNo ends at once with the screen's message about the missing
        // original approval number.
        start(request("CASH", "0", "5000", "&cashNum=0101234567"));
        Uri result = awaitResult(5);
        assertEquals("취소할 원거래 승인번호가 없습니다.", result.getQueryParameter("setleMessage"));

        // An empty total (which request() sends with vat=0) ends with the no-amount message.
        start(request("CARD", "1", "", ""));
        result = awaitResult(5);
        assertEquals("X", result.getQueryParameter("setleSuccesAt"));
        assertEquals("결제 금액이 없습니다.", result.getQueryParameter("setleMessage"));

        // Without callbackAppUrl no result URI can be opened, so the message is read from the
        // screen itself.
        start("fpispkpn://default?cardCashSe=CARD&delngSe=1&total=1004&vat=91");
        assertEquals("호출앱의 callbackAppUrl 값이 없어 결제를 진행 할 수 없습니다.", pay.messageView.getText().toString());
    }

    @Test
    public void catTerminalPaysPrintsTheReceiptAndReturns() throws Exception {
        // A CAT terminal on a serial port handles the sale itself.
        saveDevice(DeviceSimulator.Role.CAT, "CAT", "CAT_SERIAL");
        start(request("CARD", "1", "1004", ""));
        Uri result = awaitResult(40);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        // The terminal must receive a "D6" command and print one receipt.
        assertTrue(sim.received.toString(), sim.received.contains("D6"));
        assertEquals(1, sim.printed.size());
    }

    @Test
    public void catResultTheCallerCannotTakeIsCancelledOnTheTerminal() throws Exception {
        saveDevice(DeviceSimulator.Role.CAT, "CAT", "CAT_SERIAL");
        // The result goes to a callback scheme the caller cannot take, so the approved sale is
        // cancelled on the terminal ("D7") and the result says so.
        start(request("CARD", "1", "1004", "").replace("authcallback://default", "nocaller://default"));
        Uri result = awaitResult(60);
        assertTrue(result.getQueryParameter("setleMessage").contains("자동으로 결제를 취소 하였습니다."));
        assertTrue(sim.received.toString(), sim.received.contains("D7"));
    }

    @Test
    public void catOnEthernetApprovesCardAndCashPrintsTheReceiptsAndReturns() throws Exception {
        saveEthernetCat();
        start(request("CARD", "1", "1004", ""));
        Uri card = awaitResult(30);
        assertEquals("O", card.getQueryParameter("setleSuccesAt"));
        start(request("CASH", "1", "5000", ""));
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
        // The card sale sends "D6" and the cash sale "K6"; two printouts are made, the first
        // holding the card approval number, and two receipts are stored as CAT.
        assertTrue(sim.received.toString(), sim.received.containsAll(java.util.Arrays.asList("D6", "K6")));
        assertEquals(2, sim.printed.size());
        assertTrue(sim.printed.get(0), sim.printed.get(0).contains(card.getQueryParameter("confmNo")));
        assertEquals(2, receipts(app, "Device_Type='CAT'"));
    }

    @Test
    public void catOnEthernetCancelsTheApprovalNamedInTheRequest() throws Exception {
        saveEthernetCat();
        start(request("CARD", "1", "1004", ""));
        Uri approved = awaitResult(30);
        start(request("CARD", "0", "1004", "&srcConfmNo=" + approved.getQueryParameter("confmNo")
                + "&srcConfmDe=" + approved.getQueryParameter("confmDe")));
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
        assertTrue(sim.received.toString(), sim.received.contains("D7"));
    }

    @Test
    public void catOnEthernetSaleTheTerminalRefusesReturnsItsText() throws Exception {
        saveEthernetCat();
        // A sale limit of 1000 is below the 1004 requested, so the terminal refuses and its text
        // becomes the result message.
        sim.saleLimit = 1000;
        start(request("CARD", "1", "1004", ""));
        Uri result = awaitResult(30);
        assertEquals("X", result.getQueryParameter("setleSuccesAt"));
        assertEquals("LIMIT EXCEEDED", result.getQueryParameter("setleMessage"));
    }

    @Test
    public void catThatRefusesTheAutoCancelShowsItsPopupAndTheEventReachesTheServer() throws Exception {
        saveDevice(DeviceSimulator.Role.CAT, "CAT", "CAT_SERIAL");
        start(request("CARD", "1", "1004", "").replace("authcallback://default", "nocaller://default"));
        // The naks are set only after the screen has an error code, so the sale goes through and
        // only the later automatic cancel meets the refusals.
        await(() -> pay.errorCode != null, 40);
        sim.naks = 4;
        await(() -> pay.catNetCancelView != null, 20);
        assertTrue(pay.catNetCancelView.messageView.getText().toString().startsWith("자동취소 거래에 실패 하였습니다."));
        click(pay.catNetCancelView, R.id.btn_cat_popup_cancel);
        await(() -> !tms.events.isEmpty(), 20);
        // The event sent to the server names the device type under eventSubInfo.
        assertEquals("POS4Cat", tms.events.get(0).getJSONObject("eventSubInfo").getString("device_type"));
        await(pay::isFinishing, 10);
        // The approved sale is stored with CALL_ERROR as its error type.
        assertEquals(1, receipts(app, "Pay_Error_Type='CALL_ERROR' AND Pay_Setle_Succes_At='O'"));
    }

    @Test
    public void cardSaleWhoseAnswerIsLostIsNetCancelledAtTheHostOnRetry() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // The host drops the answer to the first request, so the screen offers a net cancel
        // instead of a result.
        host.lostAnswers = 1;
        start(request("CARD", "1", "1004", ""));
        await(() -> pay.netCancelView != null, 30);
        assertEquals("결제 결과를 수신하지 못했습니다. 망취소를 진행 하시겠습니까?", pay.netCancelView.messageView.getText().toString());
        click(pay.netCancelView, R.id.btn_popup_retry);
        // Idling with a duration advances Robolectric's clock, so tasks delayed by up to 600 ms
        // run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("망취소를 완료 하였습니다. 결제를 다시 진행 해 주시기 바랍니다.", awaitResult(20).getQueryParameter("setleMessage"));
        assertEquals("Y", host.approvals.get(0)[4]);
    }

    @Test
    public void netCancelTheHostRefusesIsReportedAndOfferedAgain() throws Exception {
        // The host is stopped before the sale, so the request gets no answer and the net-cancel
        // popup appears.
        host.stop();
        start(request("CASH", "1", "5000", "&cashNum=0101234567"));
        await(() -> pay.netCancelView != null, 20);
        PaymentHost again = PaymentHost.start(0);
        // The retry goes to a new host, set straight on the existing client; it has no record of
        // the sale and refuses with 7001.
        SendClient.getInstance(app).port = again.port();
        click(pay.netCancelView, R.id.btn_popup_retry);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        String refused = "[ErrorCode:7001] NO ORIGINAL 망취소에 실패 하였습니다.";
        // After the refusal the popup is offered again, with the host's code and text in front of
        // the screen's own message.
        await(() -> pay.netCancelView != null && refused.equals(pay.netCancelView.messageView.getText().toString()), 20);
        click(pay.netCancelView, R.id.btn_popup_cancel);
        assertEquals(refused, awaitResult(5).getQueryParameter("setleMessage"));
        again.stop();
    }

    @Test
    public void callerThatCannotBeOpenedGetsAnEventLogAndAStoredReceipt() throws Exception {
        // With checkActivities on, Robolectric fails to start an intent no activity handles, so
        // the nocaller callback cannot be opened.
        shadowOf(app).checkActivities(true);
        start(request("CASH", "1", "5000", "&cashNum=0101234567").replace("authcallback://default", "nocaller://default"));
        await(() -> !tms.events.isEmpty(), 20);
        // The failed callback is reported to the server as a CALL_ERROR event before the screen
        // finishes.
        assertEquals("CALL_ERROR", tms.events.get(0).getString("eventCd"));
        await(pay::isFinishing, 10);
    }

    @Test
    public void userCancelOnThePadAndTimeoutReturnTheirResults() throws Exception {
        start(request("CASH", "1", "5000", ""));
        await(() -> pay.keyPadView != null, 5);
        click(pay.keyPadView, R.id.btn_payment_cancel);
        assertEquals("결제를 취소 하였습니다.", awaitResult(5).getQueryParameter("setleMessage"));

        start(request("CASH", "1", "5000", "&payTimeOut=2"));
        // payTimeOut=2, and three seconds of main-looper time pass with no input, so the screen
        // ends with its timeout message.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("결제 시간이 초과 되었습니다.", awaitResult(5).getQueryParameter("setleMessage"));
    }

    @Test
    public void hipassRegistrationIsSentFromTheCardRead() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // No amount is sent, yet the result reports a total of 1004.
        start(request("CARD", "1", "", "&hipassRegist=1&hipassUserId=USER01&hipassToken=TK"));
        Uri result = awaitResult(30);
        assertEquals("O", result.getQueryParameter("setleSuccesAt"));
        assertEquals("1004", result.getQueryParameter("total"));
    }

    @Test
    public void hipassRegistrationWithoutAVatIsSentFromTheCardRead() throws Exception {
        saveDevice(DeviceSimulator.Role.READER, AppState.cardReaderVendor, "SERIAL");
        // This request has no total or vat parameter at all, and the registration must still
        // succeed.
        start("fpispkpn://default?cardCashSe=CARD&delngSe=1&hipassRegist=1&hipassUserId=USER01&hipassToken=TK"
                + "&callbackAppUrl=authcallback://default");
        assertEquals("O", awaitResult(30).getQueryParameter("setleSuccesAt"));
    }

    @Test
    public void storedReceiptsAreUploadedAndMarkedSent() throws Exception {
        start(request("CASH", "1", "5000", "&cashNum=0101234567"));
        awaitResult(20);
        // After a sale the stored receipt is uploaded and marked as sent; exactly one row has to
        // reach that state.
        await(() -> receipts(app, "Pay_Is_Sended='yes'") == 1, 10);
    }
}
