/*
 * Connects payment screens to card readers, pads and terminals, and receives every device
 * callback, most of them empty for subclasses to fill. onCreate registers the USB permission and
 * Bluetooth bond receivers once per process. It also loads the device sessions into
 * AppState.deviceSessions when none are loaded, and reads the terminal configuration from
 * BizListDb. A USB plug event queues the device in AppState.usbPermissionQueue and posts a delayed
 * permission request; onPermissionResult matches the granted device to a session by serial number
 * and connects it. A disconnect restarts the scan thread through startDrive, and destroyActivity
 * unregisters the receivers and resets connected devices.
 */
package app.pay.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.briberel.win4pos.R;
import com.briberel.win4pos.USBPluginReceiver;
import com.briberel.win4pos.device.BT_DEVICE;
import com.briberel.win4pos.device.Bluetooth_Scanner;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceEventItem;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DeviceIntf;
import com.briberel.win4pos.device.DevicePinEventItem;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;

import fdk.FDK_Module;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

import app.compat.ReceiverRegistrar;
import app.db.BizListDb;
import app.db.DeviceDataDb;
import app.payment2.DeviceSession;
import app.payment2.FieldSplitter;
import app.payment2.ResponseParser;
import app.payment2.TerminalConfig;
import app.payment3.BluetoothBondReceiver;
import app.remote.RemoteApi;
import app.ui.popup.UpdateDialogView;
import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;

/**
 * Base activity that receives every DeviceIntf callback, most as no-ops for subclasses to
 * override. It drives device scanning, USB permission requests and reconnects over the shared
 * AppState.deviceSessions list.
 */
public abstract class BasePosActivity
        extends FragmentActivity
        implements DeviceIntf {
    /**
     * This class only reads it, in destroyActivity, where it is passed to FDK_Module.Destroy for
     * connected CAT sessions whose label is not CAT_USB.
     */
    public static int fdkHandle;
    /**
     * Static, so the bond receiver is registered once per process; destroyActivity unregisters it
     * and clears this field so a later onCreate registers a new one.
     */
    public static BluetoothBondReceiver bondStateReceiver;

    /**
     * Set to this in onCreate and used as the context for logging, toasts and connectors. Until
     * onCreate it is null, which toastRunnable and showToastMessage check before showing anything.
     */
    public BasePosActivity self;
    /**
     * Receivers are registered on this application context in onCreate, and destroyActivity
     * unregisters them from the same context, so both calls must use it.
     */
    public Context appContext;

    public FrameLayout topFrame;
    public FrameLayout middleFrame;
    public FrameLayout bottomFrame;
    public ConstraintLayout rootLayout;
    public TextView messageView;

    /**
     * Filled lazily by getUsbManager; read it through that method, because it stays null until the
     * first call.
     */
    public UsbManager usbManager;
    /**
     * Set in onCreate from loadTerminalConfig; it is null when BizListDb has no confirmed row or
     * the read fails.
     */
    public TerminalConfig terminalConfig;

    /**
     * onUnKnowError appends a newline and the model name of each session that has no connector or
     * a disconnected one. Nothing in this class ever clears it, so it grows with each error.
     */
    public StringBuilder errorLog;
    /**
     * toastRunnable cancels this toast before making a new one, so this activity shows at most one
     * toast at a time.
     */
    public Toast toast;
    public String toastMessage;

    public int pendingState;
    public int pendingCount;

    public UpdateDialogView connectionManager;
    public UpdateDialogView confirmButton;

    public final int requestCode = 90001;

    /**
     * These are the column names that loadTerminalConfig looks up with getColumnIndexOrThrow; a
     * name missing from the cursor throws inside the per-row try, and that row adds no config.
     */
    public final String posConfirmColumn = "PosConfirm";
    public final String terminalNumberColumn = "TerminalNumber";
    public final String bizNumberColumn = "BizNumber";
    public final String bizNameColumn = "BizName";
    public final String ownersNameColumn = "OwnersName";
    public final String bizAddressColumn = "BizAddress";
    public final String bizCallNumberColumn = "BizCallNumber";
    public final String posNumberColumn = "PosNumber";
    public final String keyIndexColumn = "KeyIndex";
    public final String destPkColumn = "Destpk";
    public final String noCvmAmountColumn = "NOCVMAmount";
    public final String column1Column = "COLUMN1";

    public int lastState = -1;

    /**
     * One scan pass over AppState.deviceSessions. USB and CAT_USB share one start flag, BLUETOOTH has
     * its own and SERIAL and CAT_SERIAL share a third. A session that is already connected only
     * gets a status or info query. When no scan was started, the message view is hidden at the
     * end.
     */
    public Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // A null list means sessions were never loaded or were released; the pass then only
            // calls showMessage("", false).
            ArrayList<DeviceSession> sessions = AppState.deviceSessions;
            if (sessions == null) {
                showMessage("", false);
                return;
            }
            if (sessions.size() > 0) {
                // At most one scan is started per connection type
                boolean started = false;
                boolean serialStarted = false;
                boolean bleStarted = false;
                try {
                    // This walks AppState.deviceSessions itself, not the local copy. If the list changes
                    // during the walk, the loop stops early and the check after the try still
                    // decides whether to hide the message.
                    for (DeviceSession session : AppState.deviceSessions) {

                        // Both labels share the started flag. For example, once a USB_DEVICE
                        // session starts a scan, a later CAT_USB session in the same pass is
                        // skipped even though it is a different device. A vendor matching none of
                        // the three branches is left untouched.
                        if (session.deviceLabel.equals("USB") || session.deviceLabel.equals("CAT_USB")) {
                            if (!started) {
                                // A missing connector is created with this activity as its
                                // listener. A connected one only gets a status query; an
                                // unconnected one starts a scan and sets started.
                                if (session.vendorName.equals(AppState.vendorUsbDevice)) {
                                    if (session.connector == null) {
                                        session.setConnector(new USB_DEVICE(appContext, self));
                                    }
                                    if (session.connector.isConnected()) {
                                        //이미 접속중인 상태이다.
                                        session.connector.sendCommandGetDeviceStatus();
                                    } else {
                                        // The flag is set before startScan is called, so even if
                                        // startScan throws, the catch below does not call
                                        // showMessage to hide the message.
                                        started = true;
                                        ((USB_DEVICE) session.connector).startScan();
                                    }
                                } else if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                    // The pad is built from the application context alone, and
                                    // setMultiPad receives readyFlag only when the connector is
                                    // first made; afterwards readyFlag reaches the pad only
                                    // through startScan(readyFlag).
                                    if (session.connector == null) {
                                        session.setConnector(new USB_PAD(appContext));
                                        ((USB_PAD) session.connector).setMultiPad(session.readyFlag);
                                    }
                                    if (session.connector.isConnected()) {
                                        // readyFlag picks the command for a pad that is already
                                        // connected: a status query when it is set, a dongle logon
                                        // when it is not.
                                        if (session.readyFlag) {
                                            //이미접속중
                                            session.connector.sendCommandGetDeviceStatus();
                                        } else {
                                            session.connector.sendCommandPadDongleLogon();
                                        }

                                    } else {
                                        started = true;
                                        ((USB_PAD) session.connector).startScan(session.readyFlag);
                                    }

                                } else if (session.vendorName.equals("CAT")) {
                                    // A CAT on a USB label gets a CAT_DEVICE typed CAT_USB. When
                                    // connected it is sent a device-info query rather than the
                                    // status query the other vendors get.
                                    if (session.connector == null) {
                                        CAT_DEVICE device = new CAT_DEVICE(appContext, self);
                                        device.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
                                        session.setConnector(device);

                                    }
                                    if (session.connector.isConnected()) {
                                        // 이미 연결 된 상태이므로 상태값만 확인한다.
                                        session.connector.sendCommandGetDeviceInfo();
                                    } else {
                                        started = true;
                                        ((CAT_DEVICE) session.connector).startScan();
                                    }
                                }
                            }

                        } else if (session.deviceLabel.equals("BLUETOOTH")) {
                            // A BLUETOOTH session is not keyed by vendor. The first unconnected
                            // one restarts the shared scanner, and later BLUETOOTH sessions in the
                            // same pass are skipped.
                            if (!bleStarted) {
                                if (session.connector == null)
                                    session.setConnector(new BT_DEVICE(appContext));
                                if (session.connector.isConnected())
                                    session.connector.sendCommandGetDeviceStatus();
                                else {
                                    bleStarted = true;
                                    // The scanner lives in AppState, so one instance is shared
                                    // across activities. An existing scanner is stopped before
                                    // startBleScan so only one BLE scan runs; destroyActivity
                                    // stops it and sets the field to null.
                                    if (AppState.bluetoothScanner == null) {
                                        AppState.bluetoothScanner = new Bluetooth_Scanner();

                                    } else
                                        AppState.bluetoothScanner.stopBleScan();


                                    AppState.bluetoothScanner.startBleScan();
                                }
                            }

                        } else if (session.deviceLabel.equals("SERIAL") || session.deviceLabel.equals("CAT_SERIAL")) {
                            // Once a serial scan has started, every later SERIAL or CAT_SERIAL
                            // session in this pass is skipped. The continue cannot bypass the CAT
                            // check further down, because a SERIAL label never equals "CAT".
                            if (serialStarted)
                                continue;

                            if (session.vendorName.equals(AppState.vendorUsbDevice)) {
                                if (session.connector == null) {
                                    USB_DEVICE device = new USB_DEVICE(appContext, self);
                                    device.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    session.setConnector(device);
                                }

                                if (session.connector.isConnected()) {
                                    session.connector.sendCommandGetDeviceStatus();
                                } else {
                                    serialStarted = true;
                                    // The type is set again right before each scan, not only at
                                    // creation, so the scan runs as SERIAL whatever type the
                                    // existing connector had.
                                    session.connector.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    ((USB_DEVICE) session.connector).startScan();
                                }

                            } else if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                if (session.connector == null) {
                                    USB_PAD pad = new USB_PAD(appContext);
                                    pad.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    pad.setMultiPad(session.readyFlag);
                                    session.setConnector(pad);
                                }
                                if (session.connector.isConnected()) {
                                    if (session.readyFlag) {
                                        session.connector.sendCommandGetDeviceStatus();
                                    } else {
                                        session.connector.sendCommandPadDongleLogon();
                                    }
                                } else {
                                    serialStarted = true;
                                    // As with USB pads, readyFlag goes to startScan, and the
                                    // SERIAL type is applied again before the scan.
                                    session.connector.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    ((USB_PAD) session.connector).startScan(session.readyFlag);
                                }

                            } else if (session.vendorName.equals("CAT")) {
                                if (session.connector == null) {
                                    CAT_DEVICE device = new CAT_DEVICE(appContext, self);
                                    device.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                                    session.setConnector(device);
                                }

                                // The serial CAT branch mirrors the USB one, except that a
                                // connected device gets a status query here instead of a
                                // device-info query.
                                if (session.connector.isConnected()) {
                                    session.connector.sendCommandGetDeviceStatus();
                                } else {
                                    serialStarted = true;
                                    session.connector.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                                    ((CAT_DEVICE) session.connector).startScan();
                                }
                            }
                        } // SERIAl인 경우
                        if (session.deviceLabel.equals("CAT")) {
                            // A CAT on Ethernet is connected when it answers the FDK information
                            // read in isConnected, run on the main thread as the settings screen
                            // runs it (FDK_Module is set up there); the information starts the
                            // screen's request.
                            if (session.connector == null)
                                session.setConnector(new CAT_DEVICE(appContext, self));
                            // The connector is created on the scan thread, but isConnected runs
                            // later on the main thread and reads session.connector at that time.
                            // CAT sessions set none of the three flags, so a pass that finds only
                            // CAT sessions still ends with showMessage("", false).
                            runOnUiThread(() -> {
                                if (session.connector.isConnected())
                                    AppState.deviceListener.onDeviceInfo(session.connector.getDeviceInfoItem());
                            });
                        }
                    }
                } catch (ConcurrentModificationException e) {

                } catch (Throwable th) {
                    // For an error other than ConcurrentModificationException, the message is
                    // hidden only when no scan began, and then the error is rethrown out of run,
                    // which ends the scan thread.
                    if (started == false && bleStarted == false && serialStarted == false)
                        showMessage("", false);
                    throw th;
                }

                // For example, a list whose sessions are all already connected sends each session
                // a query, sets no flag and ends here with showMessage("", false).
                if (!started && !bleStarted && !serialStarted) {
                    showMessage("", false);
                }

            } else {
                showMessage("", false);
            }
        }
    };

    @Override
    public void onSerialPortResult(ArrayList<String> arrayList) {
    }

    @Override
    public void onScanResult(ArrayList<BluetoothDevice> arrayList) {
    }

    @Override
    public void onPairingFail(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onPairingResult(ArrayList<BluetoothDevice> arrayList) {
    }

    @Override
    public void onTagResult(String tagMessage, boolean isScanning, String pID) {
    }

    /**
     * A narrower pass than scanTask: it looks only at USB-labelled sessions of the pad vendor, and
     * scans only the first unconnected pad. usbScanThread wraps it, and onDisconnected resets
     * usbScanStarted.
     */
    public final Runnable usbScanTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<DeviceSession> sessions = AppState.deviceSessions;
            if (sessions == null) {
                showMessage("", false);
                return;
            }
            // The size check reads the local copy, but the loop below walks
            // AppState.deviceSessions itself, as scanTask does.
            if (sessions.size() > 0) {
                boolean started = false;
                try {
                    for (DeviceSession session : AppState.deviceSessions) {
                        if (session.deviceLabel.equals("USB") && started == false) {
                            if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                if (session.connector == null) {
                                    session.setConnector(new USB_PAD(appContext));
                                    ((USB_PAD) session.connector).setMultiPad(session.readyFlag);
                                }
                                if (session.connector.isConnected()) {
                                    if (session.readyFlag) {
                                        //이미접속중
                                        session.connector.sendCommandGetDeviceStatus();
                                    } else {
                                        session.connector.sendCommandPadDongleLogon();
                                    }

                                } else {
                                    started = true;
                                    ((USB_PAD) session.connector).startScan(session.readyFlag);
                                }

                            }

                        }
                    }
                } catch (ConcurrentModificationException e) {
                } finally {
                    // The finally block runs after a normal walk, a
                    // ConcurrentModificationException or any other error. It calls showMessage("",
                    // false) whenever no pad scan started.
                    if (started)
                        ;
                    else
                        showMessage("", false);
                }
            } else {
                showMessage("", false);
            }
        }
    };

    /**
     * Returns true when the launching intent's action contains the USB-attached action string;
     * with no intent or no action it returns false.
     */
    public final boolean isUsbAttachedAction() {
        if (getIntent() != null) {
            String intentaction = getIntent().getAction();
            AppLog.log(self, "[WIN4POS_SET] isUSBAttachedAction : " + getIntent().getAction());
            // contains rather than equals, so an action string that merely includes
            // ACTION_USB_DEVICE_ATTACHED also counts.
            if (intentaction != null && intentaction.contains(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                return true;
        }

        return false;
    }

    /**
     * Built when the activity is constructed but not started there. startDrive replaces it with a
     * fresh Thread every time, because a Thread object can be started only once.
     */
    public Thread scanThread = new Thread(scanTask);
    /**
     * Gate for startDrive: it is true after the first start, and only onDisconnected sets it back
     * to false, so each disconnect allows exactly one new pass.
     */
    public boolean driveStarted;
    public Thread usbScanThread = new Thread(usbScanTask);
    public boolean usbScanStarted;
    public int toastDuration;

    /**
     * permissionRequestTask is posted and removed through this one handler; removeCallbacks
     * cancels only postings made on the same Handler instance.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        appContext = getApplicationContext();
        Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
        errorLog = new StringBuilder();
        // The queue is replaced on every onCreate, so USB devices queued by an earlier activity
        // are dropped and must be plugged in again.
        AppState.usbPermissionQueue = new LinkedList<>();

        // Registered on the application context and guarded by the AppState field, so only the
        // first activity registers it. On API 33 and above registration goes through
        // ReceiverRegistrar.
        if (AppState.usbPluginReceiver == null) {
            AppState.usbPluginReceiver = new USBPluginReceiver();
            IntentFilter filter = new IntentFilter("com.briberel.win4pos.USB_PERMISSION");
            if (Build.VERSION.SDK_INT >= 33)
                ReceiverRegistrar.registerUsbReceiver(getApplicationContext(), AppState.usbPluginReceiver, filter);
            else
                getApplicationContext().registerReceiver(AppState.usbPluginReceiver, filter);
        }

        // Same once-per-process pattern, using the static bondStateReceiver field as the guard.
        if (bondStateReceiver == null) {
            bondStateReceiver = new BluetoothBondReceiver();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= 33)
                ReceiverRegistrar.registerBondReceiver(getApplicationContext(), bondStateReceiver, filter);
            else
                getApplicationContext().registerReceiver(bondStateReceiver, filter);
        }

        Context context = appContext;
        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
        // Sessions come from the database only when none are loaded. If loading fails,
        // AppState.deviceSessions stays as it was, possibly null.
        if (sessions == null || sessions.size() <= 0) {
            try {
                DeviceDataDb deviceDataDb = new DeviceDataDb(context);
                deviceDataDb.open();
                AppState.deviceSessions = deviceDataDb.getAllDevices();
                deviceDataDb.close();
            } catch (Exception e) {
            }
        }

        // Loaded after the sessions; it is null when no confirmed business row exists.
        terminalConfig = loadTerminalConfig(appContext);
    }

    @Override
    public void onDisconnected(Object obj) {

        // After AppState.stopped is set, disconnects are ignored, and no new scan is started.
        if (AppState.stopped == true)
            return;

        String serialNumber;

        AppLog.log(self, "WIN4POS : [onDisconnected()]");
        // USB선이 뽑혀서 USB 디스커넥트가 된 경우 해당되는 session을 찾아서 disconnect한다.
        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
        if (sessions == null) {
            // 이미 리소스를 정리한 상태에서 처리 된다면....
        } else {
            // USB devices are matched by chip serial and Bluetooth devices by name. Only the first
            // matching session's connector is destroyed, because both branches break out of the
            // loop.
            for (DeviceSession session : sessions) {
                if (obj instanceof UsbDevice) {
                    try {
                        serialNumber = getUsbSerial((UsbDevice) obj);

                        if (session.chipSerialNum.equals(serialNumber)) {
                            session.connector.destroyConnecter();
                            break;
                        }
                    } catch (SecurityException e) {
                        // Ignore
                    }
                } else if (obj instanceof BluetoothDevice) {
                    if (session.bluetoothName.equals(((BluetoothDevice) obj).getName())) {
                        session.connector.destroyConnecter();
                        break;
                    }
                }

            }
        }

        // Both gates are reset before startDrive, so each disconnect starts a new full scan pass,
        // even when no session matched or the session list is null.
        driveStarted = false;
        usbScanStarted = false;

        startDrive();

    }

    public final boolean hasUsbPermission(UsbDevice usbDevice) {
        UsbManager usbManager = getUsbManager();
        if (usbManager.hasPermission(usbDevice))
            return true;
        else
            return false;
    }

    @Override
    public void onPermissionResult(boolean ret, Object extra) {
        if (AppState.stopped == true)
            return;

        AppLog.log(self, "WIN4POS : [onPermissionResult()]");
        UsbDevice currentUsbDevice = null;

        // Cleared before the result is examined, so retryDongleInfo and destroyActivity stop
        // deferring even when permission was denied.
        AppState.permissionPending = false;
        String log = "";

        UsbDevice useUsbDevice = (UsbDevice) extra;
        log = useUsbDevice.toString();

        if (ret == true) {
            // 권한획득에 성공했으므로 전송한다.
            if (extra == null)
                return;

            if (AppState.usbPermissionQueue.size() > 0) {
                UsbDevice tempUsb = null;
                // peek always returns the head of the queue. A head whose serial equals the
                // granted device's serial is removed and kept as currentUsbDevice, and the bound
                // is read again after each removal.
                for (int i = 0; i < AppState.usbPermissionQueue.size(); i++) {
                    tempUsb = (UsbDevice) AppState.usbPermissionQueue.peek();

                    // UsbDevice.getSerialNumber throws a SecurityException without permission on
                    // newer Android versions, so both devices are checked before any serial is
                    // read.
                    if (hasUsbPermission(tempUsb) && hasUsbPermission(useUsbDevice)) {
                        if (tempUsb.getSerialNumber() != null && getUsbSerial(useUsbDevice) != null) {
                            if (tempUsb.getSerialNumber().equals(getUsbSerial(useUsbDevice))) {
                                AppState.usbPermissionQueue.remove(tempUsb);
                                currentUsbDevice = tempUsb;
                            }
                        }
                    }
                }

            }

            // No queued device matched the granted one, so nothing is connected and the method
            // ends here.
            if (currentUsbDevice == null)
                return;

            // The method also ends here when either serial is missing or empty; a session is never
            // matched without a serial.
            if (currentUsbDevice.getSerialNumber() != null) {
                if (!StringUtils.isEmpty(getUsbSerial((UsbDevice) extra))) {
                    boolean result = currentUsbDevice.getSerialNumber().equals(getUsbSerial((UsbDevice) extra));
                } else {
                    return;
                }
            } else {
                return;
            }

            ArrayList<DeviceSession> sessions = AppState.deviceSessions;
            if (sessions == null)
                return;

            if (sessions.size() > 0) {
                for (DeviceSession session : AppState.deviceSessions) {
                    // Only USB-labelled sessions whose chipSerialNum equals the granted device's
                    // serial are handled. The loop has no break, so every matching session is
                    // connected.
                    if ("USB".equals(session.deviceLabel)) {
                        if (session.chipSerialNum.equals(getUsbSerial((UsbDevice) extra))) {

                            try {
                                // The half-second pause runs on the thread that delivered the
                                // callback, once for each matching session, before its connector
                                // is created or used.
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }

                            if (session.vendorName.equals(AppState.vendorUsbDevice)) {
                                if (session.connector == null) {
                                    session.setConnector(new USB_DEVICE(appContext, self));
                                }
                            } else if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                if (session.connector == null) {
                                    session.setConnector(new USB_PAD(appContext));
                                    ((USB_PAD) session.connector).setMultiPad(session.readyFlag);
                                }
                            }

                            // An unconnected session hands the session and the UsbDevice to
                            // autoConnectDevice; a session that is already connected only gets a
                            // status query.
                            if (session.connector.isConnected() == false) {
                                AppLog.log(self, "WIN4POS : [onPermissionResult()] start AutoConnect~!!");
                                session.connector.autoConnectDevice(session, extra);
                            } else {
                                AppLog.log(self, "WIN4POS : [onPermissionResult()] aleady Connected start checkStatus~!!");
                                session.connector.sendCommandGetDeviceStatus();

                            }
                        }
                    }
                }
            }

        } else {
            // A denied device leaves the queue, so permissionRequestTask will not ask for it again
            // unless a new plug event queues it.
            AppState.usbPermissionQueue.remove(extra);
        }

    }

    @Override
    public void onSearchUSBResult(ArrayList<UsbDevice> deviceList) {
    }

    /**
     * When empty, showUpdateNotification substitutes a fixed merchant page before opening it.
     */
    public String updateUrl = "";

    /**
     * The terminal config is read again here rather than taken from terminalConfig. When it is
     * null, no request is made and mhandler receives no message, and any exception raised while
     * starting the request is dropped.
     */
    public final void requestUpdateInfo(Intent extra, Handler mhandler) {

        AppLog.log(self, "WIN4POS_PAY [getupdateinfo()]");
        try {

            TerminalConfig params = loadTerminalConfig(this.getApplicationContext());
            if (params != null) {
                RemoteApi remote = new RemoteApi();
                // The callback URL comes from getRequestCallbackUrl(extra). Results reach mhandler
                // as Messages, so they are handled on that handler's thread.
                remote.requestUpdateInfo(params, getRequestCallbackUrl(extra), new RemoteApi.ResponseCallback() {
                    @Override
                    public void onResponse(int what, String msg) {
                        // On success, what carries the response code and obj carries the response
                        // body string.
                        Message message = new Message();
                        message.what = what;
                        message.obj = msg;
                        mhandler.sendMessage(message);
                    }

                    @Override
                    public void onError(int msg) {
                        // On error, the code goes into what and obj is always the text "Network
                        // Error", so a receiver can't tell a failure from a response by obj type.
                        Message message = new Message();
                        message.what = msg;
                        message.obj = "Network Error";
                        mhandler.sendMessage(message);
                    }
                });
            }
        } catch (Exception ex) {
        }

    }

    public final void showUpdateNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fallback URL is used only while updateUrl is null or empty.
        if (StringUtils.isEmpty(updateUrl))
            updateUrl = "https://www.payapp.example/mMerchant.do";

        Uri uri = Uri.parse(updateUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Immutable, so the view intent may stay implicit and open in any browser.
        PendingIntent pendingIntent = PendingIntent.getActivity(self, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // 오레오 버전 과 아래 버전 구분.
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationChannel channel;

            channel = new NotificationChannel("KPN", "PosApp", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26)
            builder = new Notification.Builder(context, "KPN");
        else
            builder = new Notification.Builder(context);

        builder.setContentTitle("업데이트 알림");
        builder.setContentText("새로운 업데이트가 있습니다.");
        builder.setSmallIcon(R.mipmap.ic_launcher_round);
        builder.setContentIntent(pendingIntent);

        Notification notification;

        notification = builder.build();

        // The notification id is always 1, so a later call replaces the update notice already
        // shown instead of adding a second one.
        notificationManager.notify(1, notification);

    }

    /**
     * An interrupt cuts the wait short without resetting the thread's interrupt flag.
     */
    public final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Does nothing while driveStarted is true. The first call after a reset interrupts any old
     * scan thread and starts scanTask on a new thread.
     */
    public final void startDrive() {
        if (driveStarted == false) {
            AppLog.log(self, "WIN4POS : [startDrive()]");
            driveStarted = true;

            try {
                // The lock is taken on the current thread object, and that object is then replaced
                // inside the block.
                synchronized (scanThread) {

                    if (scanThread != null) {
                        scanThread.interrupt();
                        scanThread = null;
                    }

                    scanThread = new Thread(scanTask);
                    scanThread.start();
                }

            } catch (NullPointerException ne) {
                /** 쓰레드가 널인 경우인데 문제없다. */
            }
        }

    }

    /**
     * Runs on the main looper. It reads toastMessage and toastDuration when it runs, not when it
     * was posted.
     */
    public Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            if (self == null)
                return;
            // Duration 0 is Toast.LENGTH_SHORT, which onPlugin passes.
            toast = Toast.makeText(self, toastMessage, toastDuration);
            toast.show();
        }
    };

    public final void showToastMessage(int duration, String message) {
        if (self == null)
            return;

        toastMessage = message;
        toastDuration = duration;

        // Each call posts on a new Handler with a 100 ms delay and cancels nothing. For example,
        // two calls 50 ms apart both run toastRunnable, both show the second message, and the
        // second run cancels the first toast.
        new Handler(Looper.getMainLooper()).postDelayed(toastRunnable, 100);
    }

    @Override
    public void onUnKnowError(String message) {
        if (AppState.stopped == true)
            return;

        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
        if (sessions == null)
            return;

        // Each session without a connector, or with a disconnected one, adds "\n" plus its model
        // name; for example, two such sessions add two lines.
        for (DeviceSession session : sessions) {
            if (session.connector == null) {
                errorLog.append("\n");
                errorLog.append(session.modelName);
            } else {
                if (session.connector.isConnected() == false) {
                    errorLog.append("\n");
                    errorLog.append(session.modelName);
                }

            }
        }
        AppLog.log(self, "WIN4POS : [onUnKnowError()] errorMessage - " + message);
    }

    @Override
    public void onConnect(Object extra) {
    }

    @Override
    public void onRFPay(byte[] data, DeviceInfoItem item) {

    }

    @Override
    public void onICCardPay(byte[] data, DeviceInfoItem item) {

    }

    @Override
    public void onMSCardPay(byte[] data, DeviceInfoItem item) {

    }

    @Override
    public void onQRBarcodePay(String data, DeviceInfoItem item) {

    }

    /**
     * Declared final and empty, so subclasses cannot react to state changes through this callback;
     * the same holds for onPowerOn and onPowerOff.
     */
    @Override
    public final void changeConnectedState(DeviceFiserv.DEV_STATE state) {

    }

    @Override
    public void onFallbackPay(byte[] data, DeviceInfoItem item) {

    }

    @Override
    public void onICCardEject() {

    }

    @Override
    public void onICCardInsert() {

    }

    @Override
    public void onRequiredPIN(String pinMessage, String terminalID) {

    }

    @Override
    public final void onPowerOn() {
    }

    @Override
    public final void onPowerOff() {

    }

    /**
     * The default returns false for every item; subclasses override it to handle status replies.
     */
    @Override
    public boolean onDeviceStatus(DeviceInfoItem item) {
        return false;
    }

    @Override
    public boolean onDeviceInfo(DeviceInfoItem item) {
        return false;
    }

    @Override
    public void onVerify(boolean result, DeviceInfoItem item, String terminalNo) {

    }

    @Override
    public void onInputPINStatus(boolean status, DeviceInfoItem item) {

    }

    @Override
    public void onDeviceEventMessage(DeviceEventItem item, DeviceInfoItem deviceInfoItem) {

    }

    @Override
    public void onTerminalPay(int option, ResponseParser responseParser) {

    }

    @Override
    public void onPinEvent(DevicePinEventItem devicePinEventItem, DeviceInfoItem deviceInfoItem) {

    }

    @Override
    public void updateCountDown(int remainTime) {

    }

    @Override
    public void onSecondTransaction(byte[] responseMessage) {

    }

    @Override
    public void onTimeOut(int message) {
        // Timeout code 80002 leaves the message as it is; every other code calls showMessage("",
        // false).
        if (80002 == message) {

        } else {
            showMessage("", false);
        }
    }

    @Override
    public void onTerminalPrintEnd() {

    }

    @Override
    public void onPinInit(String message) {

    }

    @Override
    public void onSamsungPay(String message, String temrinalNo) {

    }

    @Override
    public void onNetCancel() {

    }

    @Override
    public void onKeyExchange(byte[] message) {

    }

    @Override
    public void onTerminalDownload(FieldSplitter splitter) {

    }

    @Override
    public void onJoinComplete(String key) {

    }

    @Override
    public void onSignPadInit(String message) {

    }

    @Override
    public void onSigned(String image) {

    }

    @Override
    public void onSignPadCancel() {

    }

    @Override
    public void onDrawSign(int x, int y, int width) {

    }

    @Override
    public void onIPEKInject() {

    }


    @Override
    public void onAppCardPay(byte[] data, DeviceInfoItem item) {

    }

    @Override
    public void onTerminalError(int responseCode, String responseMessage) {

    }

    @Override
    public void onCardReadFail(DeviceInfoItem item) {

    }

    @Override
    public void onNotSupportDevice(Object obj) {

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing while a USB permission request is pending. Only connected sessions are touched:
     * USB ones reconnect by vendor, and every other label is asked for device info.
     */
    @Override
    public void retryDongleInfo(String connectType, String message) {
        if (AppState.stopped == true)
            return;

        // This is the only check; a pending permission request makes the whole call do nothing.
        if (!AppState.permissionPending) {
            AppLog.log(self, "WIN4POS : [retryDongleInfo()] connectType - " + connectType);

            ArrayList<DeviceSession> sessions = AppState.deviceSessions;
            if (sessions == null)
                return;

            if (sessions.size() > 0) {
                for (DeviceSession session : AppState.deviceSessions) {
                    DeviceConnector connector = session.connector;
                    if (connector != null && connector.isConnected()) {
                        // USB sessions reconnect only for the two USB vendors. A connected
                        // USB-labelled CAT session matches neither branch and gets nothing.
                        if (session.deviceLabel.equals("USB")) {
                            if (session.vendorName.equals(AppState.vendorUsbDevice)) {
                                ((USB_DEVICE) session.connector).reConnectDevice();
                            } else if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                ((USB_PAD) session.connector).reConnectDevice();
                            }
                        } else {
                            connector.sendCommandGetDeviceInfo();
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the URI from the given intent first, then the parent activity's intent, then this
     * activity's own intent.
     */
    public final String getRequestCallbackUrl(Intent extra) {
        Uri uri = null;

        if (extra != null) {
            uri = extra.getData();
        } else {
            if (this.getParent() != null) {
                uri = this.getParent().getIntent().getData();
            } else {
                if (this.getIntent().getData() != null)
                    uri = this.getIntent().getData();
            }
        }
        if (uri != null) {
            AppLog.log(self, String.format("WIN4POS_PAY : [Request_Scheme] : %s", uri.toString()));
            if (!StringUtils.isEmpty(uri.getScheme())) {
                // Returns the callbackAppUrl query value, which Uri.getQueryParameter gives as
                // null when that parameter is absent. The method returns "" when there is no URI
                // or the URI has no scheme.
                return uri.getQueryParameter("callbackAppUrl");
            }
        }
        return "";
    }

    /**
     * Returns "" for a null device, for a device without permission, or when any exception is
     * thrown.
     */
    public final String getUsbSerial(UsbDevice usbDevice) {

        if (usbDevice == null)
            return "";

        String serialNumber = null;
        try {
            UsbManager usbManager = getUsbManager();

            if (usbManager.hasPermission(usbDevice)) {
                if (Build.VERSION.SDK_INT >= 26)
                    serialNumber = usbDevice.getSerialNumber();
                else
                    serialNumber = usbDevice.getSerialNumber();

                // With permission this can still be null, when the device reports no serial;
                // callers compare with equals and check for null.
                return serialNumber;

            } else {
                return "";
            }
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Creates the UsbManager from appContext on first use, so it must not be called before
     * onCreate has set appContext.
     */
    public final UsbManager getUsbManager() {
        if (usbManager == null)
            usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        return usbManager;
    }

    @Override
    public void onResume() {
        super.onResume();

        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppState.pendingDialog = false;
            AppState.focused = true;

            // Fullscreen
            View decorView = getWindow().getDecorView();

            // Reapplied on every focus gain, so fullscreen returns after a dialog or another
            // window has held focus.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |

                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }

    public final void destroyActivity() {

        // Returns at once while a permission request is pending, so an open system permission
        // dialog keeps the receivers and connections in place.
        if (AppState.permissionPending) {
            return;
        }

        AppLog.log(self, "WIN4POS : [destroyActivity()]");

        AppState.focused = false;

        // AppState.keepUsbReceiver keeps the USB permission receiver registered past this
        // activity; the bond receiver is always unregistered.
        if (!AppState.keepUsbReceiver && AppState.usbPluginReceiver != null) {
            appContext.unregisterReceiver(AppState.usbPluginReceiver);
            AppState.usbPluginReceiver = null;
        }

        if (bondStateReceiver != null) {
            appContext.unregisterReceiver(bondStateReceiver);
            bondStateReceiver = null;
        }

        // The scan thread is interrupted and dropped, and scanTask and toastRunnable are set to
        // null right after.
        if (scanThread != null) {
            if (scanThread.isAlive())
                scanThread.interrupt();
            scanThread = null;
        }
        if (scanTask != null) {
            scanTask = null;
        }

        if (toastRunnable != null) {
            toastRunnable = null;
        }

        AppState.permissionPending = false;

        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
        if (sessions != null && sessions.size() > 0) {
            try {
                for (DeviceSession session : AppState.deviceSessions) {

                    if (session.connector != null) {
                        // contains matches both SERIAL and CAT_SERIAL, so serial connections are
                        // left open. For example, a CAT_SERIAL session never reaches
                        // FDK_Module.Destroy below.
                        if (session.deviceLabel.contains("SERIAL")) {
                            continue;
                        }

                        if (session.connector.isConnected()) {
                            if (session.vendorName.equals(AppState.vendorUsbDevice)) {
                                session.connector.sendCommandResetDongle();
                            } else if (session.vendorName.equals(AppState.vendorUsbPad)) {
                                // Pads follow readyFlag here too: a reset when it is set, and a
                                // pad init with an empty string when it is not.
                                if (session.readyFlag)
                                    session.connector.sendCommandResetDongle();
                                else
                                    session.connector.sendCommandPadInit("");
                            } else if (session.vendorName.equals("CAT")) {
                                // A CAT on USB is reset; any other connected CAT label that gets
                                // this far, such as an Ethernet "CAT", releases the FDK module
                                // through the static fdkHandle.
                                if ("CAT_USB".equals(session.deviceLabel))
                                    session.connector.sendCommandResetDongle();
                                else
                                    FDK_Module.Destroy(fdkHandle);
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
            }
        }

        // The shared scanner is stopped and cleared, so the next BLUETOOTH scan pass creates a new
        // one.
        if (AppState.bluetoothScanner != null) {
            AppState.bluetoothScanner.stopBleScan();
            AppState.bluetoothScanner = null;
        }

    }

    /**
     * Can be called from any thread; the view update is posted to the UI thread through
     * ViewVisibilityUpdater.
     */
    public final void showMessage(String message, boolean visibility) {
        runOnUiThread(new ViewVisibilityUpdater(this, visibility, message));
    }

    // USB권한 팝업 관련
    public final Runnable permissionRequestTask = new Runnable() {

        @Override
        public void run() {
            UsbDevice device = null;
            // Requests permission only for the device at the head of the queue; an empty queue
            // makes the run do nothing.
            device = (UsbDevice) AppState.usbPermissionQueue.peek();

            if (device != null) {
                Intent intent = new Intent("com.briberel.win4pos.USB_PERMISSION"); // 접속된 USB기기의 권한을
                // 요구하기 위한 액션.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    intent.setPackage(getPackageName());
                // FLAG_MUTABLE lets the system add the device and the grant result as extras to
                // the broadcast. On Android 14 and above the intent is given this package, which a
                // mutable PendingIntent requires there.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_MUTABLE);
                showMessage(null, false);

                // The device stays in the queue after the request; onPermissionResult removes it
                // when it matches, or when permission is denied.
                AppState.permissionPending = true;
                device = (UsbDevice) AppState.usbPermissionQueue.peek();
                String temp = device.toString();
                getUsbManager().requestPermission(device, permissionIntent);

            }
        }
    };

    public String updateSchemeUrl;

    @Override
    public void onPlugin(Object object) {
        // Plug events are ignored while AppState.pluginLocked or AppState.stopped is set.
        if (AppState.pluginLocked)
            return;

        if (AppState.stopped == true)
            return;

        UsbDevice mDevice = (UsbDevice) object;
        String log = mDevice.toString();
        AppLog.log(self, "WIN4POS : [onPlugin()]");

        showToastMessage(0, "USB장치 연결 감지");
        UsbManager usbManager = getUsbManager();
        // Only a device without permission is queued. A device that already has permission is just
        // logged here and left to the scan path.
        if (!usbManager.hasPermission(mDevice)) {
            AppState.permissionPending = true;
            AppState.usbPermissionQueue.offer(mDevice);
            showMessage("장치가 감지 되었습니다.\n감지된 장치의 통신 권한을 요청 합니다.", true);
            // Removing before posting collapses events. For example, plugs at 0 s and 3 s produce
            // one request at 8 s, for the device that was queued first.
            mainHandler.removeCallbacks(permissionRequestTask);
            mainHandler.postDelayed(permissionRequestTask, 5000);
        } else {
            AppLog.log(self, "WIN4POS : [onPlugin()] unknown Device ");
        }

    }

    @Override
    public void onUnpluged(Object arg0) {
        if (AppState.stopped == true)
            return;

        UsbDevice mDevice = (UsbDevice) arg0;
        String log = mDevice.toString();
        AppLog.log(self, "WIN4POS : [onUnpluged()]");
        UsbDevice usbDevice = null;
        // The explicit iterator lets matching entries be removed from the queue while it is
        // walked.
        for (Iterator<UsbDevice> iter = AppState.usbPermissionQueue.iterator(); iter.hasNext(); ) {
            usbDevice = (UsbDevice) iter.next();
            if (usbDevice != null && usbDevice.getDeviceName() != null) {
                // Devices are matched by device name, and only a device still waiting in the
                // permission queue is handled here. If deviceSessions is null, the return ends the
                // whole method.
                if (mDevice.getDeviceName().equals(((UsbDevice) usbDevice).getDeviceName())) {
                    log = mDevice.toString();
                    iter.remove();

                    if (AppState.deviceSessions == null)
                        return;

                    String serialNumber;
                    try {
                        serialNumber = getUsbSerial(mDevice);

                        // Unlike onDisconnected, this does not stop at the first match; every
                        // session whose chipSerialNum equals the serial has its connector
                        // destroyed.
                        for (DeviceSession session : AppState.deviceSessions) {
                            if (session.chipSerialNum.equals(serialNumber)) {
                                session.connector.destroyConnecter();
                            }

                        }
                    } catch (SecurityException e) {
                        // Ignore
                    }
                }
            }
        }
    }


    /**
     * A null model name gives false; otherwise it is a plain substring test.
     */
    public static boolean isSupportedModel(String modelName) {
        if (modelName == null) {
            return false;
        }
        // Any model name containing "FFD" or "SC" anywhere counts, so a name like "XSC10" returns
        // true.
        return modelName.contains("FFD") || modelName.contains("SC");
    }

    /**
     * Reads the confirmed business rows into one TerminalConfig. It returns null when there are no
     * rows or when opening or querying the database fails.
     */
    public final TerminalConfig loadTerminalConfig(Context ctx) {
        TerminalConfig config = null;

        String column1;
        String posconfirm;
        String terminalNo;
        String bizNo;
        String bizName;
        String ownerName;
        String phoneNo;
        String destPk;
        String pin;
        String posNo;
        String bizAddress;
        String noCvmAmount;


        Cursor cursor = null;

        BizListDb bizListDb = null;

        try {
            bizListDb = new BizListDb(ctx);
            bizListDb.open();

            // Only the rows that queryConfirmed returns are read; the column names come from the
            // fields declared above.
            cursor = bizListDb.queryConfirmed();

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The cursor starts at the last row and moves toward the first. For example,
                    // with three rows it reads row 3, then row 2, then row 1, so the config is
                    // built from row 1.
                    if (cursor.moveToLast()) {

                        // Walks the rows from last to first, so the first row ends up in config
                        for (int i = 0; i < cursor.getCount(); i++) {
                            try {
                                posconfirm = cursor.getString(cursor.getColumnIndexOrThrow(posConfirmColumn));
                                column1 = cursor.getString(cursor.getColumnIndexOrThrow(column1Column));

                                terminalNo = cursor.getString(cursor.getColumnIndexOrThrow(terminalNumberColumn));
                                bizNo = cursor.getString(cursor.getColumnIndexOrThrow(bizNumberColumn));
                                bizName = cursor.getString(cursor.getColumnIndexOrThrow(bizNameColumn));
                                ownerName = cursor.getString(cursor.getColumnIndexOrThrow(ownersNameColumn));
                                bizAddress = cursor.getString(cursor.getColumnIndexOrThrow(bizAddressColumn));
                                phoneNo = cursor.getString(cursor.getColumnIndexOrThrow(bizCallNumberColumn));
                                posNo = cursor.getString(cursor.getColumnIndexOrThrow(posNumberColumn));
                                pin = cursor.getString(cursor.getColumnIndexOrThrow(keyIndexColumn));
                                destPk = cursor.getString(cursor.getColumnIndexOrThrow(destPkColumn));
                                noCvmAmount = cursor.getString(cursor.getColumnIndexOrThrow(noCvmAmountColumn));

                                // Each row builds a new config that replaces the one before, so
                                // only the last row read, the cursor's first row, reaches the
                                // caller.
                                config = new TerminalConfig(posconfirm, terminalNo, bizNo, bizName, ownerName, bizAddress, phoneNo, posNo, pin, destPk);

                                cursor.moveToPrevious();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }

                cursor.close();
            }

            bizListDb.close();

        } catch (Exception ex) {

        }

        // Null when nothing was read; onCreate stores this result in terminalConfig as it is.
        return config;
    }


}
