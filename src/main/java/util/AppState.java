package util;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import app.payment2.DeviceSession;
import com.briberel.win4pos.USBPluginReceiver;
import com.briberel.win4pos.device.Bluetooth_Scanner;
import com.briberel.win4pos.device.DeviceIntf;

/**
 * The app's static state, shared by the screens, the devices, the service and the receivers.
 */
public final class AppState {

    /** Whether a connector works for the settings screen or for a payment. */
    public enum Mode { SET, PAY }

    /** Device kinds as saved in a session's vendorName (DeviceType column). */
    public static final String cardReaderVendor = "CARD_READER";
    public static final String padVendor = "SIGN_PAD";
    public static final String catVendor = "CAT";
    /** The same kinds under the names the callers use. */
    public static final String vendorUsbDevice = cardReaderVendor, dongleType = cardReaderVendor, typeUsb = cardReaderVendor,
            usbVendorName = cardReaderVendor, altDeviceType = cardReaderVendor;
    public static final String vendorUsbPad = padVendor, typePad = padVendor, padType = padVendor, usbPadVendorName = padVendor,
            signVendor = padVendor, padDeviceType = padVendor, selectedVendorName = padVendor;
    /** Display name of the device list <-> device kind. */
    public static final HashMap<String, String> deviceTypeMap = new HashMap<>();
    public static final HashMap<String, String> vendorNames = new HashMap<>();
    static {
        deviceTypeMap.put("리더기", cardReaderVendor);
        deviceTypeMap.put("사인패드", padVendor);
        deviceTypeMap.put("CAT", catVendor);
        for (String name : deviceTypeMap.keySet()) {
            vendorNames.put(deviceTypeMap.get(name), name);
        }
    }

    /** Reader frame types of DeviceInfoItem.getDeviceType. */
    public static final String TYPE_B = "B";
    public static final String TYPE_C = "C";
    /** QSP payment kinds. */
    public static final String PAY_AL01 = "AL01";
    public static final String PAY_AL02 = "AL02";
    /** FDK results that count as done besides 0. */
    public static final int RET_APPROVED = 1;
    public static final int RET_HANDLED = 2;
    /** Result reported for a CAT payment that timed out after our ACK, and for a failed one. */
    public static final int ackResultCode = 0;
    public static final int payErrorCode = -1;

    /** Receives every device callback: the open screen or AppToAppService. */
    public static DeviceIntf deviceListener;
    /** Saved devices with their connectors. */
    public static ArrayList<DeviceSession> deviceSessions = new ArrayList<>();
    /** CAT terminals' saved connection data. */
    public static ArrayList<DeviceSession> deviceInfoList = new ArrayList<>();
    public static Bluetooth_Scanner bluetoothScanner;
    public static USBPluginReceiver usbPluginReceiver;
    /** USB devices waiting for the user's permission, asked one at a time. */
    public static LinkedList<UsbDevice> usbPermissionQueue = new LinkedList<>();
    public static Activity currentActivity;

    public static boolean permissionPending;
    public static boolean cancelRequested;
    public static boolean cancelHandled;
    public static boolean paymentInProgress;
    public static boolean stopped;
    /** Set once a payment's result has gone back to the caller: the next USB attach launch finishes once connected. */
    public static boolean pendingFinish;
    public static boolean usbAttached;
    public static boolean releaseMode;
    public static boolean serviceRunning;
    public static boolean focused;
    /** Set by WIN4POSApplication.onTrimMemory when the app is sent to the background. */
    public static boolean inBackground;
    /** A swiped IC card ("S" track with "=") is treated as a fallback. */
    public static boolean fallbackEnabled;
    public static boolean pendingDialog;
    public static boolean keepUsbReceiver;
    public static boolean pluginLocked;
    public static boolean isSending;
    public static boolean signRequested;
    public static boolean keepConnections;
    public static boolean connectNoticeDisabled;
    public static int dongleRetryCount;

    private AppState() {
    }
}
