/*
 * Runs one payment or cancel that another app asks for through a URI, from reading the request to
 * opening the result URL. onCreate parses the URI into payInfo and extraParams and sets started.
 * onResume, or a device's status or info reply, then calls startPay, which picks the CAT, cash,
 * card, barcode or camera path. Card-read, PIN and signature callbacks build payHandler
 * (activeTransaction for cash), and send posts it to the host on a worker thread. approvedUrl or
 * buildResultUrl becomes schemeUrl for SchemeLaunchTask. Static AppState flags block double sends,
 * and a countdown ends a request left unfinished.
 */
package com.briberel.win4pos;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;
import com.briberel.win4pos.payviews.SignView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import amount.Amount2;
import fdk.FDK_Module;
import app.db.ReceiptDatabase;
import app.pay.base.BarcodeScannerReleaser;
import app.pay.base.BasePosActivity;
import app.pay.base.LayoutSizer;
import app.pay.base.SendPaymentRequestTask;
import app.pay.base.QueryCardBarcodeTask;
import app.pay.base.RequestCardReadTask;
import app.pay.base.ResetPaymentTask;
import app.pay.base.StartBplcPaymentTask;
import app.pay.base.QrBarcodePayTask;
import app.pay.base.ReceiptSentCallback;
import app.pay.base.SchemeLaunchTask;
import app.payment.SendClient;
import app.payment.core.AppLog;
import app.payment.core.AppPrefs;
import app.payment.core.StringUtils;
import app.payment2.ApprovalRequest;
import app.payment2.CardPaymentMessage;
import app.payment2.CardTerminalRequest;
import app.payment2.DeviceSession;
import app.payment2.DeviceSetup;
import app.payment2.EmvCardRequest;
import app.payment2.LoyaltyRequest;
import app.payment2.MaskedApprovalRequest;
import app.payment2.PaymentUriParams;
import app.payment2.PosRecord;
import app.payment2.ReceiptData;
import app.payment2.ReceiptStatus;
import app.payment2.ResponseParser;
import app.remote.RemoteApi;
import app.payment2.TerminalConfig;
import app.payment3.BarcodeScannerView;
import app.payment3.NumPadView;
import app.payview.DiscountView;
import app.payview.PayProgressView;
import app.payview.SignPadView;
import app.ui.popup.BeforeCardNumView;
import app.ui.popup.CatNetCancelView;
import app.ui.popup.NetCancelView;
import util.AppState;

/**
 * The payment screen a calling app opens with fpispkpn://default?... It reads the request, drives
 * the saved reader, pad or CAT terminal, sends the approval to the payment host and opens the
 * caller's callbackAppUrl with the result.
 */
public class WIN4POS_PAY extends BasePosActivity {
    public final String logTag = "WIN4POS_PAY";

    public FrameLayout overlayFrame;
    public PayProgressView progressView;
    public NumPadView keyPadView;
    public SignPadView signPadView;
    public DiscountView discountView;
    public BarcodeScannerView barcodeScanner;
    public NetCancelView netCancelView;
    public CatNetCancelView catNetCancelView;
    public BeforeCardNumView sameCardPromptView;
    public View extraView;

    // Overlay sizes in pixels, set by updateLayoutSizes.
    public int progressWidthPx, progressHeightPx, pinRetryCount, retryCount;
    public int callStep, keyPadHeightPx, cardNumberViewHeight;
    public int mediumWidthPx, signPadHeightPx, cashPaymentHeight;
    public int checkCount, deviceIndex;
    public int contentWidthPx, retryCount4, contentWidthPxAlt, contentWidthDpAlt;
    public int paymentRetryCount, cancelCount, extraWidthPx, extraHeightPx;
    /**
     * -1 matches no Configuration orientation, so the first call to updateLayoutSizes always
     * computes the sizes.
     */
    public int orientation = -1;

    /**
     * Request fields parsed from the launch URI. It is null when the activity starts without data,
     * and onResume checks for that.
     */
    public PaymentUriParams payInfo;
    /**
     * Holds payInfo.cardCashType, or HIPASS when hipassRegist is set. The branches in startPay,
     * onCard, send and the save methods all key off this value.
     */
    public String payType;
    /** The card or simple-pay request sent last; its reply fields are read after parseResponse. */
    public ReceiptData payHandler;
    /** The cash-receipt request sent last. */
    public ReceiptStatus activeTransaction;
    /**
     * Named inputs sent with the requests: the cancel references, the user data, BARCODE_TYPE and,
     * for simple pays, BARCODE_DATA.
     */
    public HashMap<String, String> extraParams;
    public TerminalConfig terminalInfo;
    /** The request is a cancel (delngSe=0). */
    public boolean cancelled;
    /** The CAT is reached through its connector, not through FDK over Ethernet. */
    public boolean catOnConnector;
    /**
     * Set to CallbackAppFail once an approved CAT result could not be opened by the caller. While
     * it is non-null, the next CAT result or error is handled as the reply to the auto-cancel.
     */
    public String errorCode;

    /**
     * Chooses what digiSignTask shows. Callers set it just before each run of that task, and
     * startTimeout swaps it only for the length of one run.
     */
    public int displayCode;
    public Runnable digiSignTask;
    public String lastMessage;
    public String resultMessage;
    public Handler uiHandler;
    /**
     * Seconds left on the countdown, taken from payTimeOut or the saved default of 60.
     * startTimeout lowers it by one each second.
     */
    public int cancelDelay;
    /**
     * Non-null once the countdown has started. launchScheme removes it from uiHandler, so the
     * countdown stops once a result leaves.
     */
    public Runnable timeoutTask;

    /** Print text for the CAT. */
    public String catPrintText;
    public String catIpAddress;
    public String catPort;
    /**
     * The URL that SchemeLaunchTask opens. launchScheme sets it, and onTerminalPay sets it earlier
     * so it can test whether the caller can open it.
     */
    public String schemeUrl;
    public String baseUrl;
    public Uri callbackUri;
    /**
     * Used as the message of a saved row for a failed auto-cancel.
     */
    public String pendingResult;
    public boolean resultSent;
    public PrintResultHandler printHandler;
    /**
     * The CAT result handled last. It is compared by identity so that a repeated report of the
     * same object is dropped.
     */
    public ResponseParser terminalResult;
    /**
     * True from a valid onCreate until the first startPay runs. This makes startPay run once per
     * request, however many triggers fire.
     */
    public boolean started;
    /** The PIN pad asked to start PIN entry, until it answers. */
    public USB_PAD pinPad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        AppState.currentActivity = this;
        topFrame = findViewById(R.id.frame_main);
        overlayFrame = topFrame;
        middleFrame = findViewById(R.id.frame_progress);
        messageView = findViewById(R.id.txt_progress_message);
        rootLayout = findViewById(R.id.constraint_progress);
        uiHandler = new Handler(Looper.getMainLooper());
        // One runnable is reused for every overlay change; what it shows depends on displayCode at
        // the moment it runs.
        digiSignTask = new OtherPadRunnable(this);
        printHandler = new PrintResultHandler(this, Looper.getMainLooper());
        terminalInfo = terminalConfig;
        // Called here so the overlay sizes exist before any overlay is shown. orientation starts
        // at -1, so this call always computes them.
        updateLayoutSizes();
        // The once-only guards of the cancel buttons start clear for every request.
        AppState.cancelRequested = false;
        AppState.cancelHandled = false;
        AppState.paymentInProgress = false;
        AppState.isSending = false;
        AppState.signRequested = false;

        // Without launch data there is no request to pay, so the screen closes at once.
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        payInfo = new PaymentUriParams(uri);
        baseUrl = payInfo.callbackAppUrl;
        // hipassRegist overrides the type: any non-empty value makes this a HIPASS request,
        // whatever cardCashType says.
        payType = StringUtils.isEmpty(payInfo.hipassRegist) ? payInfo.cardCashType : "HIPASS";
        // Any other dealType, a missing one included, is treated as an approval.
        cancelled = "0".equals(payInfo.dealType);
        String timeout = StringUtils.isEmpty(payInfo.payTimeOut)
                ? AppPrefs.getInstance(appContext).getString("saved_timeout", "60") : payInfo.payTimeOut;
        // parseInt throws NumberFormatException here if the timeout, from the request or from
        // settings, is not a whole number.
        cancelDelay = Integer.parseInt(timeout);

        extraParams = new HashMap<>();
        if (payInfo.uscMuf != null)
            extraParams.put("USC_MUF", payInfo.uscMuf);
        if (cancelled) {
            // A cancel carries the original approval number and date, and the reference prefixed
            // with REFNO.
            extraParams.put("APPROVAL_NUM_CANCEL", payInfo.sourceConfirmNo);
            extraParams.put("APPROVAL_DATE_CANCEL", payInfo.sourceConfirmDate);
            extraParams.put("REFERENCE_NO", "REFNO" + payInfo.referenceNo);
            // TYPE_CANCEL is 1 for CASH and the three simple-pay types listed here, and 0 for
            // every other type, card included.
            boolean byRef = "CASH".equals(payType) || "ALIPAY".equals(payType) || "WECHATPAY".equals(payType) || "ZEROPAY".equals(payType);
            extraParams.put("TYPE_CANCEL", byRef ? "1" : "0");
        }
        // BARCODE_TYPE is put for every request, card and cash included, from one of two payInfo
        // type fields chosen by payType.
        extraParams.put("BARCODE_TYPE", "KAKAOPAY".equals(payType) ? payInfo.kakaoPayType : payInfo.paycoPayType);

        // The checks run in order and only the first failure is reported. A missing callbackAppUrl
        // is only shown, because there is nowhere to send a result. started stays false after any
        // failure, so no payment begins.
        if (StringUtils.isEmpty(baseUrl)) {
            showMessage("호출앱의 callbackAppUrl 값이 없어 결제를 진행 할 수 없습니다.", true);
        } else if (!"HIPASS".equals(payType) && payInfo.getTotal() == null) {
            sendResultToWeb("결제 금액이 없습니다.");
        } else if (cancelled && StringUtils.isEmpty(payInfo.sourceConfirmNo)) {
            sendResultToWeb("취소할 원거래 승인번호가 없습니다.");
        } else {
            started = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request without a callbackAppUrl only shows its message.
        if (payInfo == null || StringUtils.isEmpty(baseUrl))
            return;
        // Registers this screen for device callbacks. onDestroy clears the registration only if it
        // still points here.
        AppState.deviceListener = this;
        startDrive();
        if (started) {
            // The countdown starts before any device answers, so a device that never replies still
            // ends in a timeout result.
            startTimeout();
            // With saved devices the request starts once one of them answers.
            if (AppState.deviceSessions == null || AppState.deviceSessions.isEmpty())
                uiHandler.postDelayed(this::startPay, 500);
        }
    }

    /**
     * Connects the saved serial devices whose port the scan found. The scan gave a connector to
     * the first serial device only; a reader or pad after it gets its own here.
     */
    @Override
    public void onSerialPortResult(ArrayList<String> ports) {
        // For each session this does two steps: it gives an unconnected SERIAL session a
        // connector, then connects that connector if its port appears in the scanned list.
        for (DeviceSession s : AppState.deviceSessions) {
            if (s.connector == null && s.deviceLabel.equals("SERIAL")) {
                // A session from the saved pad vendor gets a USB_PAD; every other serial session
                // gets a USB_DEVICE.
                DeviceConnector c = AppState.vendorUsbPad.equals(s.vendorName) ? new USB_PAD(appContext) : new USB_DEVICE(appContext, self);
                c.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                // readyFlag is passed to the pad as its multipad setting. onConnect reads the same
                // flag to choose between a logon and a status request.
                if (c instanceof USB_PAD)
                    ((USB_PAD) c).setMultiPad(s.readyFlag);
                s.setConnector(c);
            }
            // This test uses contains while the one above uses equals. So a label that only
            // contains SERIAL connects here only if it already had a connector.
            if (s.deviceLabel.contains("SERIAL") && s.connector != null && !s.connector.isConnected() && ports.contains(s.portName))
                s.connector.autoConnectDevice(s, s.portName);
        }
    }

    /**
     * A device that has just connected is asked for its status, a sign or PIN pad (no multipad)
     * for its logon, as the scan asks them; the answer starts the request.
     */
    @Override
    public void onConnect(Object device) {
        // On each connect, every connected session is asked again, not only the device that just
        // connected.
        for (DeviceSession s : AppState.deviceSessions) {
            // A connected pad whose readyFlag is false gets a logon; every other connected device
            // gets a status request.
            if (s.connector instanceof USB_PAD && !s.readyFlag && s.connector.isConnected())
                s.connector.sendCommandPadDongleLogon();
            else if (s.connector != null && s.connector.isConnected())
                s.connector.sendCommandGetDeviceStatus();
        }
    }

    @Override
    public boolean onDeviceInfo(DeviceInfoItem item) {
        // Only the first reply after onCreate starts the payment. startPay clears started, so
        // later replies do nothing.
        if (started)
            runOnUiThread(this::startPay);
        return false;
    }

    @Override
    public boolean onDeviceStatus(DeviceInfoItem item) {
        // A status reply is handled exactly as an info reply.
        return onDeviceInfo(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        runOnUiThread(new LayoutSizer(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the countdown and any pending startPay or scheme launch posted on uiHandler, so
        // none of them runs after the screen is gone.
        uiHandler.removeCallbacksAndMessages(null);
        if (AppState.deviceListener == this)
            AppState.deviceListener = null;
        destroyActivity();
    }

    /** Picks the first step of the request by its kind. */
    public final void startPay() {
        // started is cleared first, so a second trigger, such as the delayed post and a device
        // reply, returns here.
        if (!started)
            return;
        started = false;
        AppLog.writeLog(self, "WIN4POS_PAY : [startPay] " + payType);
        // A saved CAT takes priority over every pay type, so cash, card and barcode requests all
        // go to the terminal.
        if (session("CAT") != null) {
            // A CAT saved with the label "CAT" is on Ethernet and is reached through FDK_Module.
            catOnConnector = !"CAT".equals(session("CAT").deviceLabel);
            runOnUiThread(new ProgressViewRunnable(this));
            // The device step is posted after the progress view's runnable, so the view comes
            // first.
            uiHandler.post(new StartBplcPaymentTask(this));
        } else if ("CASH".equals(payType)) {
            // Without a number in the request, the number is entered on screen or on a PIN pad.
            // With a number, the request is sent at once.
            if (StringUtils.isEmpty(payInfo.cashNum)) {
                displayCode = 10;
                runOnUiThread(digiSignTask);
                // With the cash pad switch on, the number is keyed on a connected PIN pad.
                if (AppPrefs.getInstance(appContext).isUseCashpad())
                    startPinEntry("");
            } else {
                runOnUiThread(new ProgressViewRunnable(this));
                uiHandler.post(new SendPaymentRequestTask(this));
            }
        } else if ("CARD".equals(payType) || "UCARD".equals(payType) || "HIPASS".equals(payType)) {
            runOnUiThread(new ProgressViewRunnable(this));
            uiHandler.post(new RequestCardReadTask(this));
        } else if (!StringUtils.isEmpty(payInfo.barcodeNum) || !StringUtils.isEmpty(payInfo.referenceNo)) {
            runOnUiThread(new ProgressViewRunnable(this));
            uiHandler.post(new QrBarcodePayTask(this));
        } else if (AppPrefs.getInstance(appContext).isUseCameraScanner() || pad("") == null) {
            uiHandler.post(new CameraStartRunnable(this));
        } else {
            runOnUiThread(new ProgressViewRunnable(this));
            // Otherwise the first connected pad scans the code.
            uiHandler.post(new QueryCardBarcodeTask(this));
        }
    }

    /** The first saved session of the vendor, or for null the first card reader or pad. */
    public final DeviceSession session(String vendor) {
        if (AppState.deviceSessions == null)
            return null;
        for (DeviceSession s : AppState.deviceSessions) {
            // A null vendor matches the first session whose vendor is not CAT, so the order of the
            // list decides which device counts as the reader.
            if (vendor == null ? !"CAT".equals(s.vendorName) : vendor.equals(s.vendorName))
                return s;
        }
        return null;
    }

    /** The connected card reader or pad. */
    public final DeviceConnector reader() {
        DeviceSession s = session(null);
        // Returns null for no session, no connector or a disconnected connector, so callers need
        // only one null check.
        return s == null || s.connector == null || !s.connector.isConnected() ? null : s.connector;
    }

    /** A pad whose functions include the given one ("PIN" or "SIGN"; "" for any pad). */
    public final USB_PAD pad(String function) {
        if (AppState.deviceSessions == null)
            return null;
        for (DeviceSession s : AppState.deviceSessions) {
            // Only connected pads are considered, and the first match in list order wins.
            if (s.connector instanceof USB_PAD && s.connector.isConnected() && s.enableFunc.contains(function))
                return (USB_PAD) s.connector;
        }
        return null;
    }

    /** The reader's identity, or without a reader a blank one, with the terminal's numbers. */
    public final DeviceInfoItem deviceInfo() {
        DeviceConnector c = reader();
        // Without a reader, a blank DeviceInfoItem still carries the terminal's numbers, so cash
        // and barcode requests can be built without a reader.
        DeviceInfoItem item = c != null ? c.getDeviceInfoItem() : new DeviceInfoItem();
        // The numbers from terminalConfig replace whatever the reader reported.
        if (terminalConfig != null) {
            item.setCompanyNum(terminalConfig.bizNumber);
            item.setCatId(terminalConfig.terminalNumber);
            item.setProductNum(terminalConfig.posNumber);
        }
        return item;
    }

    /**
     * The number from getUniquePayNumber; callers send it zero-padded to six digits, for example
     * 42 becomes 000042.
     */
    public final int counter() {
        return AppPrefs.getInstance(appContext).getUniquePayNumber();
    }

    /** Asks the reader for a card. */
    public final void requestCardRead(String message) {
        DeviceConnector c = reader();
        // No connected reader ends the request with a failure result rather than waiting for a
        // card.
        if (c == null) {
            sendResultToWeb("연결된 카드 리더기가 없습니다.");
            return;
        }
        showStatusMessage("카드를 읽어 주세요");
        // The total is sent as plain digits with no exponent; for example, 1.5E+4 becomes 15000.
        String total = payInfo.getTotal().toPlainString();
        // A pad and a reader take different argument lists. The pad gets the installment and VAT
        // as given; the reader gets the terminal id, the counter and a padded VAT.
        if (c instanceof USB_PAD) {
            c.sendCommandRequestCardData(message, true, true, true, false, false, total, payInfo.installmentMonth, payInfo.vatAmount, "0");
        } else {
            String tid = terminalConfig == null ? "" : terminalConfig.terminalNumber;
            // The terminal id is left-aligned in 8 characters and the counter zero-padded to 6.
            // The VAT is zero-padded to 10 digits and is 0 when empty, so 1000 becomes 0000001000.
            c.sendCommandRequestCardData(String.format("%-8s", tid), false, !cancelled, false, "UCARD".equals(payType),
                    !payInfo.noSignature, total, String.format("%06d", counter()), message,
                    String.format("%010d", StringUtils.isEmpty(payInfo.vatAmount) ? 0L : Long.parseLong(payInfo.vatAmount)));
        }
    }

    /** Asks the multipad for a QR or barcode; readers have no such command. */
    public final void queryCardBarcode() {
        // pad("") takes the first connected pad, whatever its functions.
        DeviceConnector c = pad("");
        if (c == null) {
            sendResultToWeb("연결된 카드 리더기가 없습니다.");
            return;
        }
        showStatusMessage("바코드를 읽어 주세요");
        c.sendCommandRequestQRBarcode();
    }

    /** Called when the countdown runs out. */
    public final void resetPayment() {
        // Once a payment is under way the timeout does nothing. Because the countdown has also
        // stopped re-posting, the reply from the host or the CAT finishes the request.
        if (AppState.paymentInProgress)
            return;
        DeviceConnector c = reader();
        if (c != null)
            c.sendCommandResetDongle();
        sendResultToWeb("결제 시간이 초과 되었습니다.");
    }

    /** CAT terminal payment through its connector, or on Ethernet through FDK_Module. */
    public final void startBplcPayment(String message) {
        DeviceSession cat = session("CAT");
        showStatusMessage("단말기에서 결제를 진행해 주세요");
        // Marked as in progress before either path, so the timeout cannot end a terminal payment
        // that has started.
        AppState.paymentInProgress = true;
        if (!catOnConnector) {
            // The Ethernet path runs on its own thread rather than on uiHandler.
            new Thread(() -> payOverEthernet(cat)).start();
            return;
        }
        // The approval flag is !cancelled. The CAT's reply comes back through onTerminalPay or
        // onTerminalError.
        cat.connector.sendCommandRequestCardDataTerminal(payInfo.cardCashType, !cancelled, terminalConfig.bizNumber,
                Integer.parseInt(payInfo.installmentMonth), createPaymentConfig(), terminalConfig.terminalNumber, extraParams);
    }

    /**
     * The payment or cancel on the CAT at the session's IP and port, with the inputs CancelCallbackTask
     * gives its cancels; the reply goes on to onTerminalPay as the connector's does.
     */
    private void payOverEthernet(DeviceSession cat) {
        boolean cash = "CASH".equals(payType);
        // Picks the command template by type: cash receipt, card (CARD and UCARD), or otherwise
        // simple pay. %s becomes Approval or Cancel and %d becomes 6 or 7, so a card cancel runs
        // CreditCancel_D7.
        String command = cash ? "CashReceipt%s_K%d" : "CARD".equals(payType) || "UCARD".equals(payType) ? "Credit%s_D%d" : "Pay_SimplePay%s_P%d";
        // The inputs are name and value pairs in one array: even indexes hold names and the next
        // index holds the value. The cancel-only values are null for approvals, and the user data
        // has + replaced by a space.
        String[] inputs = {"Business Number", terminalConfig.bizNumber, "Transaction Amount", payInfo.getTotal().toPlainString(),
                "Tax Amount", payInfo.vatAmount, "Installment Period", payInfo.installmentMonth,
                "User Data", payInfo.uscMuf == null ? null : payInfo.uscMuf.replace("+", " "), "Select CAT ID", terminalConfig.terminalNumber,
                "@/PaymentTerminal/Ethernet/Use", "true", "@/PaymentTerminal/Ethernet/IP", cat.ipAddress, "@/PaymentTerminal/Ethernet/PORT", cat.portNumber,
                "Original Authorization Date", cancelled ? StringUtils.formatAuthDate(payInfo.sourceConfirmDate) : null,
                "Original Authorization Number", cancelled ? payInfo.sourceConfirmNo : null,
                "Cancel Reason", cancelled && cash ? "1" : null, "Pay Info", cancelled && cash ? "REFNO" + payInfo.referenceNo : null,
                "Pay Barcode", cancelled && !cash ? payInfo.referenceNo : null};
        try {
            // A fresh handle for each run, so inputs from an earlier run do not carry over.
            FDK_Module.Destroy(fdkHandle);
            fdkHandle = FDK_Module.Creat();
            // A null value leaves that input unset rather than sending it empty.
            for (int i = 0; i < inputs.length; i += 2)
                if (inputs[i + 1] != null)
                    FDK_Module.Input(fdkHandle, inputs[i], inputs[i + 1]);
            int ret = FDK_Module.Execute(fdkHandle, "PaymentTerminal/SecuritySafe_Tell/" + String.format(command, cancelled ? "Cancel" : "Approval", cancelled ? 7 : 6));
            // Only 0 and the two AppState codes go on to read the outputs. Any other value goes to
            // onTerminalError with getErrorMessage's text.
            if (ret != 0 && ret != AppState.RET_APPROVED && ret != AppState.RET_HANDLED) {
                onTerminalError(ret, getErrorMessage(ret));
                return;
            }
            // An empty frame gives a parser whose fields are then filled from the module's
            // outputs.
            ResponseParser reply = new ResponseParser(new byte[0]);
            reply.code = FDK_Module.Output(fdkHandle, "Response Code");
            reply.primaryText = FDK_Module.Output(fdkHandle, "Display");
            reply.secondaryText = FDK_Module.Output(fdkHandle, "Notification");
            reply.errorText = FDK_Module.Output(fdkHandle, "Error Message");
            reply.authCode = FDK_Module.Output(fdkHandle, "Authorization Number");
            reply.dateTime = FDK_Module.Output(fdkHandle, "Authorization Date");
            reply.traceNo = FDK_Module.Output(fdkHandle, "Transaction Unique Number");
            reply.issuer = FDK_Module.Output(fdkHandle, "Issuer Name");
            reply.cardNo = FDK_Module.Output(fdkHandle, "Card Number");
            // Response code 0000 passes option 0 and anything else passes AppState.payErrorCode.
            // onTerminalPay itself decides by parser.code.
            onTerminalPay("0000".equals(reply.code) ? 0 : AppState.payErrorCode, reply);
        } catch (UnsupportedEncodingException e) {
            // The encoding exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public final Amount2 createPaymentConfig() {
        Amount2 a = new Amount2();
        // total and amount share one value, as do vat and tax; every other Amount2 field stays
        // zero.
        a.total = a.amount = payInfo.getTotal();
        a.vat = a.tax = payInfo.getVat();
        a.taxExempt = payInfo.getTaxExempt();
        a.cupDeposit = payInfo.getCupDeposit();
        a.supplyAmount = payInfo.getSupplyAmount();
        return a;
    }

    /** Approvals can be cancelled from the key pad only for an approval request. */
    public final boolean isCancelable() {
        return !cancelled;
    }

    private void onCard(byte[] data, DeviceInfoItem item, String method) {
        // A card event that arrives while a request is being sent is dropped, so a second tap
        // cannot start a second payment.
        if (AppState.isSending)
            return;
        if ("HIPASS".equals(payType)) {
            // HIPASS is sent at once, with no same-card check, PIN or signature.
            payHandler = new DeviceSetup(this, payInfo, terminalConfig, false, false, data);
            sendPaymentRequest("");
            return;
        }
        payHandler = new EmvCardRequest(this, terminalConfig, item, false, cancelled, false, createPaymentConfig(), Integer.parseInt(payInfo.installmentMonth), data, extraParams);
        // maskedPan comes from the request object built from the card data on the line above.
        String cardNo = payHandler.maskedPan;
        String lastCard = AppPrefs.getInstance(appContext).getString("LAST_CARD_NUM", "");
        // The current card is stored after the previous one was read, so the check below compares
        // it with the card of the payment before.
        AppPrefs.getInstance(appContext).putString("LAST_CARD_NUM", cardNo);
        // With the setting on, an approval made with the same card as the last payment first asks
        // for confirmation. A cancel or a null card number skips the check.
        if (AppPrefs.getInstance(appContext).getBoolean("saved_check_before") && !cancelled && cardNo != null && cardNo.equals(lastCard)) {
            runOnUiThread(new BeforeCardNumRunnable(this, data, item, method));
            return;
        }
        showStatusMessage(String.format("결제 카드 정보 : %s", cardNo));
        // UCARD needs a PIN unless the reader's model name contains the tested string. Without a
        // PIN pad the request fails.
        if ("UCARD".equals(payType) && !item.getModelName().contains("SR-E10B")) {
            if (!startPinEntry(""))
                sendResultToWeb("은련 거래의 Pin 번호 입력이 불가하여 결제가 중단 됩니다.");
            else
                showStatusMessage("은련카드 Pin 번호 입력 바랍니다.");
        } else if (50000 < payInfo.getTotal().intValue() && !payInfo.noSignature) {
            requestSignature();
        } else {
            sendPaymentRequest("");
        }
    }

    @Override
    public void onICCardPay(byte[] data, DeviceInfoItem item) {
        onCard(data, item, "ICCARD");
    }

    @Override
    public void onRFPay(byte[] data, DeviceInfoItem item) {
        // RF reads take the same path and method label as IC reads.
        onCard(data, item, "ICCARD");
    }

    @Override
    public void onMSCardPay(byte[] data, DeviceInfoItem item) {
        onCard(data, item, "MSCARD");
    }

    @Override
    public void onFallbackPay(byte[] data, DeviceInfoItem item) {
        onCard(data, item, "FALLBACK");
    }

    @Override
    public void onCardReadFail(DeviceInfoItem item) {
        showStatusMessage("카드를 읽지 못했습니다. 다시 읽어 주세요");
    }

    public final void resetReader() {
        DeviceConnector c = reader();
        if (c != null)
            c.sendCommandResetDongle();
    }

    /** Starts PIN entry on a PIN pad; false when none is connected. */
    public final boolean startPinEntry(String message) {
        USB_PAD p = pad("PIN");
        if (p == null)
            return false;
        // Remembered so that onPinInit answers only this PIN request.
        pinPad = p;
        p.sendCommandPinInit(message);
        return true;
    }

    /** The PIN pad is ready (it may say so twice): it is asked once for the card's PIN, for cash the number. */
    @Override
    public void onPinInit(String message) {
        USB_PAD p = pinPad;
        pinPad = null;
        if (p == null)
            return;
        if ("CASH".equals(payType)) {
            showStatusMessage("패드에서 번호를 입력해 주세요");
            p.sendCommandPinRequest(true, "", "", "");
        } else {
            showStatusMessage("은련카드 Pin 번호 입력 바랍니다.");
            // The card's PAN and the total go to the pad for the card PIN, so payHandler must
            // already hold the card request.
            p.sendCommandPinRequest(false, payHandler.pan, "", payInfo.getTotal().toPlainString());
        }
    }

    /** The PIN pad's reply goes into the card request, which is then sent; for cash it is the number. */
    @Override
    public void onPin(byte[] pinData) {
        // A card PIN goes into the card request with the approval flag !cancelled, and the request
        // is then sent.
        if (payHandler instanceof EmvCardRequest) {
            ((EmvCardRequest) payHandler).sendPinResponse("00", pinData, !cancelled);
            sendPaymentRequest("");
        } else if ("CASH".equals(payType) && keyPadView != null) {
            // For cash, the digits start at byte 4, and their count is the length read from bytes
            // 1 and 2 minus 2; for example, a length of 13 gives 11 characters.
            keyPadView.setCardNumber(StringUtils.bytesToString(pinData, 4, StringUtils.parseLength(pinData, 1, 2) - 2));
        }
    }

    /** Signature on a connected sign pad, or else on the screen. */
    public final void requestSignature() {
        // A sign pad is used only when the setting is on and a pad with SIGN is connected. The
        // on-screen sign view is shown in either case.
        USB_PAD p = AppPrefs.getInstance(appContext).getBoolean("saved_use_digi_signpad") ? pad("SIGN") : null;
        if (p != null) {
            AppState.signRequested = true;
            // The total is zero-padded to 9 digits, so 55000 becomes 000055000, and the counter is
            // padded to 6.
            p.sendCommandPadSignRequest(payHandler.pan, String.format("%09d", payInfo.getTotal().longValue()), "410", "0", "0", "0", String.format("%06d", counter()));
        }
        showStatusMessage("서명해 주세요");
        displayCode = 1;
        runOnUiThread(digiSignTask);
    }

    /** The pad's strokes, scaled from the pad's width to the screen's sign view; 0xEE,0xEE ends them. */
    @Override
    public void onDrawSign(int x, int y, int width) {
        runOnUiThread(() -> {
            // The pair 0xEE,0xEE marks the end of the strokes and is not drawn.
            if (signPadView == null || x == 0xEE && y == 0xEE)
                return;
            SignView v = signPadView.signPad;
            // One scale, the view's width over the pad's width, is applied to both axes; for
            // example, a 320-wide pad on a 640-wide view doubles each coordinate.
            float scale = (float) v.getWidth() / width;
            // The last argument is false only for the view's first point and true for every point
            // after it.
            v.points.add(v.new SignPoint(x * scale, y * scale, !v.points.isEmpty()));
            v.invalidate();
        });
    }

    @Override
    public void onSigned(String image) {
        // The image then goes to sendPaymentRequest, which attaches it only to a card request.
        displayCode = -1;
        runOnUiThread(digiSignTask);
        sendPaymentRequest(image);
    }

    @Override
    public void onSignPadCancel() {
        sendResultToWeb("결제를 취소 하였습니다.");
    }

    /**
     * Sends the request built from the card read, or, for cash, from the entered number, and
     * returns the result. signData is the signature, null when none was asked for.
     */
    public final void sendPaymentRequest(String signData) {
        // Both flags are set before the thread starts, so card events (isSending) and the timeout
        // (paymentInProgress) are ignored in the meantime.
        AppState.paymentInProgress = true;
        AppState.isSending = true;
        showStatusMessage("결제 정보를 전송 중 입니다.");
        // Only a non-empty signature is attached, and only to an EmvCardRequest.
        if (!StringUtils.isEmpty(signData) && payHandler instanceof EmvCardRequest)
            ((EmvCardRequest) payHandler).addSignData(signData);
        // Cash builds its request here from payInfo.cashNum; the boolean argument is true only
        // when installmentMonth is "1". Card requests were already built in onCard.
        if ("CASH".equals(payType)) {
            activeTransaction = new MaskedApprovalRequest(this, cancelled, deviceInfo(), createPaymentConfig(), payInfo.cashNum,
                    "1".equals(payInfo.installmentMonth), extraParams);
        }
        new Thread(this::send).start();
    }

    /** Simple pays read from a QR or barcode. */
    @Override
    public void onQRBarcodePay(String data, DeviceInfoItem item) {
        AppLog.writeLog(self, "WIN4POS_PAY : [onQRBarcodePay] " + data);
        // The scanned code replaces any barcode from the request, and startSimplePay uses it.
        payInfo.barcodeNum = data;
        runOnUiThread(new BarcodeScannerReleaser(this));
        // For the two compared types, an approval whose discount is not "0" shows the discount
        // step first. A null discount counts as a discount, and startSimplePay is not called here
        // in that case.
        if (("KAKAOPAY".equals(payType) || "PAYCO".equals(payType)) && !"0".equals(payInfo.discount) && !cancelled) {
            displayCode = 50;
            runOnUiThread(digiSignTask);
        } else {
            startSimplePay();
        }
    }

    public final void sendPaymentInfo() {
        displayCode = 51;
        runOnUiThread(digiSignTask);
        startSimplePay();
    }

    public final void startPaycoPayment() {
        sendPaymentInfo();
    }

    /** Sends the simple-pay request, or for cash the entered number, approval or cancel alike. */
    public final void startSimplePay() {
        // Cash goes through sendPaymentRequest, which builds its own request.
        if ("CASH".equals(payType)) {
            sendPaymentRequest(null);
            return;
        }
        // A scanned or given barcode wins; otherwise the reference number is used as the code.
        String code = StringUtils.isEmpty(payInfo.barcodeNum) ? payInfo.referenceNo : payInfo.barcodeNum;
        extraParams.put("BARCODE_DATA", code);
        DeviceInfoItem item = deviceInfo();
        // The request class is chosen by payType, and any type not matched here uses
        // LoyaltyRequest.
        if ("KAKAOPAY".equals(payType) || "PAYCO".equals(payType)) {
            payHandler = new ApprovalRequest(this, cancelled, item, payInfo, counter(), code, extraParams, "PAYCO".equals(payType) ? 1 : 0);
        } else if ("ALIPAY".equals(payType) || "WECHATPAY".equals(payType)) {
            payHandler = new PosRecord(this, cancelled, item, payInfo, code, "WECHATPAY".equals(payType), extraParams);
        } else if ("ZEROPAY".equals(payType)) {
            payHandler = new CardPaymentMessage(this, cancelled, item, payInfo, code, extraParams);
        } else {
            payHandler = new LoyaltyRequest(this, cancelled, item, payInfo, code, extraParams);
        }
        // Set before the thread starts, as in sendPaymentRequest.
        AppState.paymentInProgress = true;
        AppState.isSending = true;
        new Thread(this::send).start();
    }

    /** Sends the current request to the payment host; a lost reply opens the net-cancel popup. */
    private void send() {
        boolean cash = "CASH".equals(payType);
        // Cash sends its terminal payload plus the suffix; every other type sends its own terminal
        // message.
        String request = cash ? activeTransaction.terminal.buildPayload() + activeTransaction.suffix : payHandler.getTerminalMessage();
        // Blocks this worker thread until the host answers or SendClient returns.
        byte[] reply = SendClient.getInstance(appContext).sendRequest(request);
        AppState.isSending = false;
        // A null reply or one of a single byte counts as no reply. The user is then asked about a
        // net cancel instead of getting a failure result.
        if (reply == null || reply.length <= 1) {
            resultMessage = "결제 결과를 수신하지 못했습니다. 망취소를 진행 하시겠습니까?";
            runOnUiThread(new NetCancelViewRunnable(this));
            return;
        }
        CardTerminalRequest result = readReply(reply);
        // Any result code other than 0000 returns the host's message as a failure.
        if (!"0000".equals(result.resultCode)) {
            sendResultToWeb(cash ? activeTransaction.messageLine1 + activeTransaction.messageLine2 : payHandler.getDisplayMessage());
            return;
        }
        HashMap<String, String> r = new HashMap<>();
        if (cash) {
            r.put("confmNo", trimOrEmpty(activeTransaction.approvalNumber));
            r.put("dateTime", replyDateTimeOrNow(activeTransaction.approvalDateTime));
            r.put("REFERENCE_NO", trimOrEmpty(activeTransaction.transactionId));
            r.put("setleMessage", trimOrEmpty(activeTransaction.messageLine1));
        } else {
            r.put("confmNo", trimOrEmpty(payHandler.approvalNumber));
            r.put("dateTime", replyDateTimeOrNow(payHandler.transactionDateTime));
            r.put("REFERENCE_NO", trimOrEmpty(payHandler.referenceNumber));
            r.put("setleMessage", trimOrEmpty(payHandler.messageLine1));
            r.put("cardNo", payHandler.maskedPan);
            r.put("issuCmpnyCode", trimOrEmpty(payHandler.issuerCode));
            r.put("issuCmpnyNm", trimOrEmpty(payHandler.issuerName));
            r.put("puchasCmpnyCode", trimOrEmpty(payHandler.acquirerCode));
            r.put("puchasCmpnyNm", trimOrEmpty(payHandler.acquirerName));
        }
        // dateTime has 12 or more characters in yyMMddHHmmss form, so substring(6) is the HHmmss
        // time part.
        String dateTime = r.get("dateTime");
        AppState.paymentInProgress = false;
        // The receipt row is stored before the result URL is opened.
        if (cash)
            saveCashPayment(dateTime.substring(6), activeTransaction, terminalConfig, payInfo, "");
        else
            saveCardPayment(dateTime.substring(6), payHandler, terminalConfig, payInfo, "");
        // With now set to true, the URL is opened as soon as the UI thread runs SchemeLaunchTask.
        launchScheme(approvedUrl(r), true);
    }

    /** The success result for the caller, from the reply fields in r. */
    public final String approvedUrl(HashMap<String, String> r) {
        // dateTime is removed from r so it is not sent as its own parameter. It is split into
        // confmDe (the first 6 characters) and confmTime (the rest).
        String dateTime = r.remove("dateTime");
        // O marks success, as X marks failure in buildResult.
        r.put("setleSuccesAt", "O");
        r.put("confmDe", dateTime.substring(0, 6));
        r.put("confmTime", dateTime.substring(6));
        r.put("instlmtMonth", payInfo.installmentMonth);
        r.put("taxxpt", payInfo.taxableAmount);
        r.put("cupDeposit", payInfo.cupDepositAmount);
        if (terminalConfig != null) {
            r.put("trmnlNo", terminalConfig.terminalNumber);
            r.put("bizrno", terminalConfig.bizNumber);
            r.put("bplcNm", terminalConfig.bizName);
            r.put("rprsntvNm", terminalConfig.ownerName);
            r.put("bplcAdres", terminalConfig.bizAddress);
        }
        if ("KAKAOPAY".equals(payType)) {
            r.put("KakaoDiscount", payInfo.discount);
            r.put("KakaoPayType", payInfo.kakaoPayType);
        }
        // The fixed fields are appended as they are, except aditInfo, which is encoded and sent
        // empty when missing.
        StringBuilder sb = new StringBuilder(payInfo.callbackAppUrl).append("?cardCashSe=").append(payInfo.cardCashType)
                .append("&delngSe=").append(payInfo.dealType).append("&total=").append(payInfo.totalAmount)
                .append("&vat=").append(payInfo.vatAmount).append("&aditInfo=").append(Uri.encode(StringUtils.isEmpty(payInfo.additionalInfo) ? "" : payInfo.additionalInfo));
        // Every value in r is Uri-encoded, with null sent as empty. HashMap order means these
        // parameters follow no fixed order.
        for (String key : r.keySet())
            sb.append('&').append(key).append('=').append(Uri.encode(r.get(key) == null ? "" : r.get(key)));
        return sb.toString();
    }

    /** Result of a CAT payment through its connector. */
    @Override
    public void onTerminalPay(int option, ResponseParser parser) {
        // The CAT reports a result again when our ACK times out; each result is taken once.
        if (parser == null || parser == terminalResult)
            return;
        // Recorded before any check, so a repeat of this parser object is dropped.
        terminalResult = parser;
        AppState.paymentInProgress = false;
        // While errorCode is set, this result answers the auto-cancel, not a new payment.
        if (errorCode != null) {
            // The reply to the auto-cancel of a result the caller could not receive.
            StringBuilder sb = new StringBuilder("관리앱으로 결제 결과 전달에 실패하여 ");
            // An accepted auto-cancel is reported to the caller as a failure that asks the user to
            // pay again.
            if ("0000".equals(parser.code)) {
                sb.append("자동으로 결제를 취소 하였습니다.\n결제를 다시 진행 해 주시기 바랍니다.");
                launchScheme(buildResultUrl(payInfo, StringUtils.urlEncode(sb.toString())), true);
            } else {
                sb.append(String.format("[ErrorCode:%s] %s 자동취소 거래에 실패 하였습니다.", parser.code, parser.getPrimaryText()));
                // A refused auto-cancel opens the CAT net-cancel popup with the result URI, so it
                // can be tried again.
                runOnUiThread(new CatNetCancelRunnable(this, sb, callbackUri, payInfo));
            }
            return;
        }
        // A refused payment returns both display texts joined as the failure message.
        if (!"0000".equals(parser.code)) {
            sendResultToWeb(parser.getPrimaryText() + parser.getSecondaryText());
            return;
        }
        HashMap<String, String> r = new HashMap<>();
        r.put("confmNo", trimOrEmpty(parser.authCode));
        r.put("dateTime", replyDateTimeOrNow(parser.dateTime));
        r.put("REFERENCE_NO", trimOrEmpty(parser.traceNo));
        r.put("cardNo", parser.getCardNo());
        r.put("issuCmpnyNm", trimOrEmpty(parser.issuer));
        r.put("setleMessage", parser.getPrimaryText());
        // Stored in schemeUrl so the check below and the later launch use the same URL.
        schemeUrl = approvedUrl(r);
        // A result the caller can't receive is cancelled on the CAT again.
        if (getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl)), 0) == null) {
            errorCode = "CallbackAppFail";
            callbackUri = Uri.parse(schemeUrl);
            // The auto-cancel runs on its own thread, using the approval held in callbackUri.
            scheduleCancel(callbackUri);
            return;
        }
        // The row reads r after approvedUrl has added confmDe and confmTime and removed dateTime.
        HashMap<String, String> row = new HashMap<>();
        row.put("Pay_Confm_No", r.get("confmNo"));
        row.put("Pay_Confm_De", r.get("confmDe"));
        row.put("Pay_Confm_Time", r.get("confmTime"));
        row.put("ReferenceNumber", r.get("REFERENCE_NO"));
        row.put("Pay_Card_Number", r.get("cardNo"));
        row.put("Issuing_Company_Name", r.get("issuCmpnyNm"));
        row.put("Pay_Setle_Message", r.get("setleMessage"));
        saveReceipt(row, payInfo, "");
        // The CAT prints the receipt; PrintEndTask then returns the result.
        catPrintText = buildReceiptText(payInfo) + "승인번호 : " + r.get("confmNo") + "\n";
        printHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTerminalError(int responseCode, String responseMessage) {
        AppState.paymentInProgress = false;
        if (errorCode != null) {
            // The CAT did not take the auto-cancel (D7) of a result the caller could not receive.
            StringBuilder sb = new StringBuilder("관리앱으로 결제 결과 전달에 실패하여 ")
                    .append(String.format("[ErrorCode:%d] %s 자동취소 거래에 실패 하였습니다.", responseCode, responseMessage))
                    .append("\n망취소를 다시 진행 하시려면 다시시도 버튼을 눌러 주시기 바랍니다.");
            runOnUiThread(new CatNetCancelRunnable(this, sb, callbackUri, payInfo));
            return;
        }
        // Outside the auto-cancel case, a CAT error returns its message as a failure result.
        sendResultToWeb(responseMessage);
    }

    public final void requestPrintReceipt() {
        showStatusMessage("영수증 인쇄 중 입니다.");
        // Sends the catPrintText that onTerminalPay built to the CAT's connector.
        session("CAT").connector.sendCommandPrintReceipt(catPrintText);
    }

    @Override
    public void onTerminalPrintEnd() {
        // PrintEndTask receives printHandler to carry on once printing ends.
        runOnUiThread(new PrintEndTask(printHandler));
    }

    public final void cancelPayment(String message) {
        sendResultToWeb(message);
    }

    /** Text of the request for the CAT's receipt and the auto-cancel status. */
    public final String buildReceiptText(PaymentUriParams p) {
        StringBuilder sb = new StringBuilder();
        if (terminalConfig != null)
            sb.append(terminalConfig.bizName).append('\n').append("단말기 : ").append(terminalConfig.terminalNumber).append('\n');
        // A dealType of 0 prints as a cancel; any other value prints as an approval.
        sb.append("거래 : ").append(p.cardCashType).append("0".equals(p.dealType) ? " 취소" : " 승인").append('\n');
        sb.append("금액 : ").append(p.totalAmount).append(" 원\n");
        sb.append("부가세 : ").append(p.vatAmount).append(" 원\n");
        // The original approval number is printed only when the request has one.
        if (!StringUtils.isEmpty(p.sourceConfirmNo))
            sb.append("원승인번호 : ").append(p.sourceConfirmNo).append('\n');
        return sb.toString();
    }

    public final void showStatus(String text) {
        showMessage(text, true);
    }

    public final void showStatusMessage(String message) {
        // Callable from worker threads, since the update runs on the UI thread. The text goes to
        // the first view present, in the order: progress, key pad, sign pad, then a plain message.
        runOnUiThread(() -> {
            if (progressView != null)
                progressView.setProgress(message);
            else if (keyPadView != null)
                keyPadView.setStatus(message);
            else if (signPadView != null)
                signPadView.setStatus(message);
            else
                showMessage(message, true);
        });
    }

    /** Failure or cancel result to the caller; without a callbackAppUrl it is only shown. */
    public final void sendResultToWeb(String message) {
        AppLog.writeLog(self, "WIN4POS_PAY : [sendResultToWeb] " + message);
        AppState.paymentInProgress = false;
        if (StringUtils.isEmpty(baseUrl)) {
            showMessage(message, true);
            return;
        }
        redirectWithResult(message);
    }

    public final void redirectWithResult(String message) {
        launchScheme(buildResultUrl(payInfo, StringUtils.urlEncode(message)), true);
    }

    public static String buildResult(PaymentUriParams p, String message) {
        // setleSuccesAt=X marks failure. message must already be URL-encoded; the other fields are
        // inserted as they are.
        return "cardCashSe=" + p.cardCashType + "&delngSe=" + p.dealType + "&setleSuccesAt=X&setleMessage=" + message
                + "&total=" + p.totalAmount + "&vat=" + p.vatAmount;
    }

    public static String buildResultUrl(PaymentUriParams p, String encodedMessage) {
        return p.callbackAppUrl + "?" + buildResult(p, encodedMessage);
    }

    /** Opens url in the caller; now posts at once, else after the overlays have been removed. */
    public final void launchScheme(String url, boolean now) {
        // The countdown stops first, so the timeout cannot send a second result after this one.
        if (timeoutTask != null)
            uiHandler.removeCallbacks(timeoutTask);
        schemeUrl = url;
        if (now)
            runOnUiThread(new SchemeLaunchTask(this));
        else
            uiHandler.postDelayed(new SchemeLaunchTask(this), 500);
    }

    /** Cancels the approval in the result uri, which could not be delivered. */
    public final void scheduleCancel(Uri resultUri) {
        // CancelCallbackTask runs on a new thread and reads the approval to cancel from resultUri.
        new Thread(new CancelCallbackTask(this, resultUri)).start();
    }

    private static String trimOrEmpty(String s) {
        // null becomes empty, so the result URL never carries the text null.
        return s == null ? "" : s.trim();
    }

    /** yyMMddHHmmss of the reply, or of now when the reply has none. */
    private static String replyDateTimeOrNow(String s) {
        // A null value, or one shorter than 12 characters after trimming, is replaced by the
        // current local time, so the substrings taken at 6 always work.
        return s != null && s.trim().length() >= 12 ? s.trim() : new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date());
    }

    public static String getErrorMessage(int ret) {
        // The code appears as a decimal number inside the message.
        return String.format("[ErrorCode:%d] 단말기와 통신에 실패 하였습니다.", ret);
    }

    // Net cancels: the last request is rebuilt as type 7 and sent again.
    public final void requestCardCancel() {
        // prepare rebuilds the last request before its detail message is sent.
        payHandler.prepare();
        netCancel(payHandler.getTerminalDetail());
    }

    public final void requestCashCancel() {
        // Cash uses the cancel payload of its terminal part, with the same suffix as the original
        // request.
        activeTransaction.process();
        netCancel(activeTransaction.terminal.buildCancelPayload() + activeTransaction.suffix);
    }

    /**
     * The simple-pay net cancels all reuse the card path, because payHandler holds whichever
     * request was sent.
     */
    public final void requestAliCancel() {
        requestCardCancel();
    }

    public final void requestKakaoCancel() {
        requestCardCancel();
    }

    public final void requestZeropayCancel() {
        requestCardCancel();
    }

    public final void requestPaycoCancelNetwork() {
        requestCardCancel();
    }

    /** Reads the host's reply into the request it answers; the request's terminal part holds the result code. */
    private CardTerminalRequest readReply(byte[] reply) {
        // The request that parses the reply is chosen by payType, exactly as in send, so the reply
        // always reaches the request that was sent.
        if ("CASH".equals(payType)) {
            activeTransaction.parseResponse(reply);
            return activeTransaction.terminal;
        }
        payHandler.parseResponse(reply);
        return payHandler.terminal;
    }

    public final void requestLPayNetCancel() {
        requestCardCancel();
    }

    private void netCancel(String request) {
        new Thread(() -> {
            byte[] reply = SendClient.getInstance(appContext).sendRequest(request);
            // With no reply, the popup is shown again so the user can retry.
            if (reply == null || reply.length <= 1) {
                runOnUiThread(new NetCancelViewRunnable(this));
                return;
            }
            String code = readReply(reply).resultCode;
            // An accepted net cancel ends the request with a failure result that asks the user to
            // pay again.
            if ("0000".equals(code)) {
                sendResultToWeb("망취소를 완료 하였습니다. 결제를 다시 진행 해 주시기 바랍니다.");
                return;
            }
            // A refused net cancel is reported on the popup, which offers it again.
            resultMessage = String.format("[ErrorCode:%s] %s 망취소에 실패 하였습니다.", code,
                    trimOrEmpty("CASH".equals(payType) ? activeTransaction.messageLine1 : payHandler.messageLine1));
            // The refusal's code and host message go into resultMessage before the popup is shown.
            runOnUiThread(new NetCancelViewRunnable(this));
            // Runs on the UI thread after NetCancelViewRunnable and replaces the popup's text with
            // the refusal message.
            runOnUiThread(() -> netCancelView.messageView.setText(resultMessage));
        }).start();
    }

    /** Counts down once a second; the views show it and ResetPaymentTask ends the request at 0. */
    public final void startTimeout() {
        // One countdown per screen; any later call does nothing.
        if (timeoutTask != null)
            return;
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The value is lowered before it is shown, so a timeout of 60 first shows 59.
                cancelDelay--;
                if (progressView != null)
                    progressView.setTimer(cancelDelay);
                // The first existing view, in the order sign pad, key pad, scanner, discount,
                // picks the code; with none of them, 40 is used.
                int code = signPadView != null ? 2 : keyPadView != null ? 30 : barcodeScanner != null ? 3 : discountView != null ? 52 : 40;
                // displayCode is swapped only for this run, so the code the screen set is kept.
                int keep = displayCode;
                displayCode = code;
                // Run directly, because the countdown already runs on the UI thread through
                // uiHandler.
                digiSignTask.run();
                displayCode = keep;
                // At zero, ResetPaymentTask is posted once and the countdown stops re-posting, so
                // a 60-second timeout ends after 60 ticks.
                if (cancelDelay <= 0)
                    uiHandler.post(new ResetPaymentTask(WIN4POS_PAY.this));
                else
                    uiHandler.postDelayed(this, 1000);
            }
        };
        uiHandler.postDelayed(timeoutTask, 1000);
    }

    /** Sizes the overlays from the window; true when the orientation changed. */
    public final boolean updateLayoutSizes() {
        int o = getResources().getConfiguration().orientation;
        // In the same orientation the sizes stay as they are and the method returns false.
        if (o == orientation)
            return false;
        orientation = o;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        boolean land = o == Configuration.ORIENTATION_LANDSCAPE;
        // Width is 60% of the screen in landscape and 95% in portrait. Every height is capped at
        // 90% of the screen height.
        int w = (int) (dm.widthPixels * (land ? 0.6f : 0.95f));
        int h = (int) (dm.heightPixels * 0.9f);
        progressWidthPx = pinRetryCount = w;
        // For example, a portrait width of 1080 px gives w = 1026 and a height of 576, unless 90%
        // of the screen height is smaller.
        progressHeightPx = retryCount = Math.min(h, (int) (w / 1.78f));
        // All fields in one chained assignment get the same value.
        callStep = mediumWidthPx = checkCount = paymentRetryCount = w;
        keyPadHeightPx = cardNumberViewHeight = Math.min(h, (int) (w * 1.3f));
        signPadHeightPx = cashPaymentHeight = Math.min(h, (int) (w / 1.2f));
        deviceIndex = cancelCount = Math.min(h, (int) (w * 1.1f));
        contentWidthPx = contentWidthPxAlt = extraWidthPx = (int) (w * 0.9f);
        retryCount4 = contentWidthDpAlt = extraHeightPx = Math.min(h, (int) (w / 1.6f));
        return true;
    }

    public final void releaseTransaction() {
        // Each request object is cleared before its reference is dropped.
        if (payHandler != null)
            payHandler.clear();
        if (activeTransaction != null)
            activeTransaction.clear();
        payHandler = null;
        activeTransaction = null;
    }

    public final void clearPayData() {
        if (extraParams != null)
            extraParams.clear();
        AppState.paymentInProgress = false;
        AppState.isSending = false;
    }

    public final void saveCardPayment(String time, ReceiptData receipt, TerminalConfig config, PaymentUriParams params, String error) {
        HashMap<String, String> row = new HashMap<>();
        // With no receipt, only the time and the request fields are saved.
        if (receipt != null) {
            row.put("Pay_Card_Number", receipt.maskedPan);
            row.put("Issuing_Company_Code", receipt.issuerCode);
            row.put("Issuing_Company_Name", receipt.issuerName);
            row.put("Purchase_Company_Code", receipt.acquirerCode);
            row.put("Purchase_Company_Name", receipt.acquirerName);
            row.put("Member_Number", receipt.merchantNumber);
            row.put("ReferenceNumber", receipt.referenceNumber);
            row.put("Pay_Confm_No", receipt.approvalNumber);
            // Only the yyMMdd part is stored as the date, taken from the current time when the
            // reply has none.
            row.put("Pay_Confm_De", replyDateTimeOrNow(receipt.transactionDateTime).substring(0, 6));
            row.put("Pay_Setle_Message", receipt.getDisplayMessage());
        }
        row.put("Pay_Confm_Time", time);
        saveReceipt(row, params, error);
    }

    public final void saveCashPayment(String time, ReceiptStatus receipt, TerminalConfig config, PaymentUriParams params, String error) {
        HashMap<String, String> row = new HashMap<>();
        if (receipt != null) {
            row.put("ReferenceNumber", receipt.transactionId);
            row.put("Pay_Confm_No", receipt.approvalNumber);
            row.put("Pay_Confm_De", replyDateTimeOrNow(receipt.approvalDateTime).substring(0, 6));
            row.put("Pay_Setle_Message", receipt.messageLine1);
        }
        row.put("Pay_Confm_Time", time);
        saveReceipt(row, params, error);
    }

    /** Keeps an auto-cancel that failed, with the approval read from the result uri. */
    public final void saveCancelFailure(PaymentUriParams p, Uri uri, String error) {
        HashMap<String, String> row = new HashMap<>();
        // The approval is read back from the result URI's query. Its setleSuccesAt keeps
        // saveReceipt from setting its own.
        row.put("Pay_Confm_No", uri.getQueryParameter("confmNo"));
        row.put("Pay_Confm_De", uri.getQueryParameter("confmDe"));
        row.put("Pay_Confm_Time", uri.getQueryParameter("confmTime"));
        row.put("ReferenceNumber", uri.getQueryParameter("REFERENCE_NO"));
        row.put("Pay_Setle_Succes_At", uri.getQueryParameter("setleSuccesAt"));
        row.put("Pay_Setle_Message", pendingResult);
        saveReceipt(row, p, error);
    }

    private void saveReceipt(HashMap<String, String> row, PaymentUriParams p, String error) {
        // The device type is CAT whenever a CAT session is saved, whichever device took the
        // payment.
        row.put("Device_Type", session("CAT") != null ? "CAT" : "CARD_READER");
        row.put("Pay_Cardcash_Se", p.cardCashType);
        row.put("Pay_Delng_Se", p.dealType);
        row.put("Total_Amount", p.totalAmount);
        row.put("Vat_Amount", p.vatAmount);
        row.put("Pay_Taxxpt", p.taxableAmount);
        row.put("Pay_Instlmt_Month", p.installmentMonth);
        row.put("Original_Receipt_Num", p.sourceConfirmNo);
        row.put("Pay_ADIT_INFO", p.additionalInfo);
        row.put("Pay_CALLBACK_APPURL", p.callbackAppUrl);
        row.put("Pay_Usc_Muf", p.uscMuf);
        row.put("Pay_Error_Type", error);
        // Every new row starts as unsent, so the upload below includes it.
        row.put("Pay_Is_Sended", "no");
        // A success flag already in the row wins; otherwise an empty error gives O and any error
        // gives X.
        if (!row.containsKey("Pay_Setle_Succes_At"))
            row.put("Pay_Setle_Succes_At", StringUtils.isEmpty(error) ? "O" : "X");
        if (terminalConfig != null) {
            row.put("TerminalNumber", terminalConfig.terminalNumber);
            row.put("BizNumber", terminalConfig.bizNumber);
            row.put("BizName", terminalConfig.bizName);
            row.put("BizCallNumber", terminalConfig.bizCallNumber);
            row.put("BizOwner", terminalConfig.ownerName);
            row.put("BizAddress", terminalConfig.bizAddress);
            row.put("ProductNumber", terminalConfig.posNumber);
        }
        ReceiptDatabase db = new ReceiptDatabase(self);
        db.open();
        db.insertReceipt(row);
        // The receipts not sent yet go to the server; ReceiptSentCallback marks them sent.
        JSONArray list = new JSONArray();
        // Every unsent row is uploaded each time, not only this one, so rows missed earlier are
        // sent again.
        Cursor c = db.database.rawQuery("SELECT * FROM RECEIPT_LIST WHERE Pay_Is_Sended = ?", new String[]{"no"});
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                // Each column goes into the JSON under its database name, with its value read as a
                // string.
                for (int i = 0; i < c.getColumnCount(); i++)
                    o.put(c.getColumnName(i), c.getString(i));
                list.put(o);
            }
            JSONObject body = new JSONObject().put("payList", list);
            if (terminalConfig != null)
                body.put("serialNo", terminalConfig.posNumber).put("registrationNo", terminalConfig.bizNumber);
            // post reads the static listener, so the listener is assigned first.
            RemoteApi.listener = new ReceiptSentCallback(this);
            RemoteApi.post("app/tms/setpaylist.json", body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // The cursor and the database are closed whether or not the upload was queued.
            c.close();
            db.database.close();
            db.dbHelper.close();
        }
    }
}
