/*
 * Keeps saved payment devices connected by acting as the DeviceIntf listener for scan, plug,
 * permission and connect events. onCreate loads the saved sessions from DeviceDataDb into
 * AppState, starts an hourly DeviceScanTask timer, registers the USB permission receiver and
 * builds the Messenger that clients bind to. Scan results for USB, serial and Bluetooth are stored
 * in fields and walked by index-driven recursive methods. These create a vendor-specific connector
 * for each matching session that has none and call autoConnectDevice when it is not connected.
 * Unplug, disconnect and permission callbacks tear connectors down or move
 * AppState.usbPermissionQueue along one request at a time. Connect notices and card events become
 * {code, message} bundles posted to the static status LiveData.
 */
package com.briberel.win4pos.service;

import app.compat.ReceiverRegistrar;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import app.db.DeviceDataDb;
import app.devices.DeviceScanTask;
import app.ipc.MessageHandler;
import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;
import app.payment2.DeviceSession;
import app.payment2.FieldSplitter;
import app.payment2.ResponseParser;

import com.briberel.win4pos.USBPluginReceiver;
import com.briberel.win4pos.device.BT_DEVICE;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.DeviceEventItem;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DeviceIntf;
import com.briberel.win4pos.device.DevicePinEventItem;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Bound service that receives every DeviceIntf callback and reconnects the devices saved in
 * AppState.deviceSessions to USB, serial and Bluetooth hardware as it is found. Most payment callbacks
 * are empty here; the work is in the scan-result, plug and permission handlers.
 */
public class AppToAppService extends Service implements DeviceIntf {
    /**
     * Holds this instance from onCreate on. It is the Context given to AppLog and the callback
     * target handed to USB_DEVICE and CAT_DEVICE connectors, so it is null for any call made
     * before onCreate.
     */
    public AppToAppService service = null;
    /**
     * Application context set in onCreate and passed to every connector and PendingIntent created
     * here.
     */
    public Context context = null;
    public final String tag = "AppToAppService";

    /**
     * The timer and its task are both cancelled and nulled before a restart because a
     * java.util.TimerTask that has been scheduled or cancelled cannot be scheduled again. Nulling
     * timerTask makes startPolling build a fresh DeviceScanTask.
     */
    public Timer timer;
    public DeviceScanTask timerTask;

    /**
     * Set in onCreate, and getUsbSerialNumber dereferences it, so the USB matching and permission
     * paths need onCreate to have run first.
     */
    public UsbManager usbManager;
    /**
     * serialPorts and usbDevices hold the caller's lists by reference, while onScanResult copies
     * into bluetoothDevices. onDisconnected clears usbDevices, which also empties the list that
     * was passed to onSearchUSBResult.
     */
    public ArrayList<UsbDevice> usbDevices;
    public ArrayList<String> serialPorts;
    public ArrayList<BluetoothDevice> bluetoothDevices;

    /**
     * Cursors into AppState.deviceSessions (serial, USB) and bluetoothDevices (Bluetooth) for the
     * recursive connect passes. Each pass resets its cursor to 0 when it runs past the end of its
     * list.
     */
    public int serialIndex = 0;
    public int bleIndex = 0;
    public int usbIndex = 0;

    public AppToAppService() {
        new Handler(Looper.getMainLooper());
    }

    @Override
    public final void updateCountDown(int count) {
    }

    @Override
    public final void onTerminalDownload(FieldSplitter data) {
    }

    @Override
    public final void onQRBarcodePay(String qrresult, DeviceInfoItem item) {

    }

    @Override
    public final void onCardReadFail(DeviceInfoItem item) {

    }

    @Override
    public final void onTimeOut(int nCommand) {
    }

    @Override
    public final void onPairingFail(BluetoothDevice device) {
    }

    @Override
    public final void onTagResult(String result, boolean isTag, String tag) {
    }

    @Override
    public final void onDrawSign(int x, int y, int size) {
    }

    @Override
    public final void onSecondTransaction(byte[] tlvData) {
    }

    @Override
    public final void onPowerOn() {
    }

    @Override
    public final void onPowerOff() {
    }

    @Override
    public final void onICCardInsert() {
    }

    @Override
    public final void onICCardEject() {
    }

    @Override
    public final void onNetCancel() {
    }

    @Override
    public final void onSignPadInit(String desc) {
    }

    @Override
    public final void onIPEKInject() {
    }

    @Override
    public final void onSignPadCancel() {
    }

    @Override
    public final IBinder onBind(Intent intent) {

        // The system calls onCreate before onBind, so messenger has already been built by the time
        // this runs.
        return messenger.getBinder();
    }

    @Override
    public final void unbindService(ServiceConnection conn) {
        super.unbindService(conn);

        // The log comes after the super call and uses the service field as its Context.
        AppLog.writeLog(service, "[Service unbindService()]");
    }

    @Override
    public final boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    @Override
    public final boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        return super.bindService(service, flags, executor, conn);
    }

    @Override
    public final void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Built in onCreate around a MessageHandler, and its binder is what onBind hands to clients.
     */
    public Messenger messenger = null;

    /** Status bundles {code, message} for the bound client, posted from the device threads. */
    public static MutableLiveData<Bundle> status;

    // Handles one saved device per call and recurses; resets the index when all are done.
    public final void connectSerialDevices() {

        // serialPorts must already be set, which onSerialPortResult does before calling this.
        // Example: with sessions A (port "p1") and B (port "p3") and ports ["p1","p2"], index 0
        // matches "p1", connects A, moves to 1 and recurses. Index 1 finds no port, so the loop
        // ends, the cursor goes to 2 and it recurses. At 2 the size check fails and the cursor
        // resets to 0. The recursion is one level deeper per saved session.
        if (AppState.deviceSessions.size() > serialIndex) {

            for (Object serialPort : serialPorts) {

                // Exact string match between a reported port and the saved portName.
                if (serialPort.equals(AppState.deviceSessions.get(serialIndex).portName)) {

                    String portName = serialPort.toString();
                    String deviceSno = AppState.deviceSessions.get(serialIndex).portName;
                    String devicePort = serialPort.toString();
                    String deviceModel = AppState.deviceSessions.get(serialIndex).modelName;

                    // A connector is only created when the session has none, so an existing but
                    // disconnected connector is reused. The card-reader vendor gets a serial
                    // USB_DEVICE, the pad vendor gets a serial USB_PAD whose multi-pad flag comes
                    // from readyFlag, and "CAT" gets a CAT_DEVICE typed CAT_SERIAL.
                    if (AppState.deviceSessions.get(serialIndex).connector == null) {

                        if (AppState.deviceSessions.get(serialIndex).vendorName.equals(AppState.cardReaderVendor)) {
                            USB_DEVICE usbDev = new USB_DEVICE(context, service);
                            usbDev.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                            AppState.deviceSessions.get(serialIndex).setConnector(usbDev);
                        }
                        //With ped
                        else if (AppState.deviceSessions.get(serialIndex).vendorName.equals(AppState.padVendor)) {
                            USB_PAD usbPad = new USB_PAD(context);
                            usbPad.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                            usbPad.setMultiPad(AppState.deviceSessions.get(serialIndex).readyFlag);
                            AppState.deviceSessions.get(serialIndex).setConnector(usbPad);
                        } else if (AppState.deviceSessions.get(serialIndex).vendorName.equals("CAT")) {

                            USB_DEVICE usbDev = new CAT_DEVICE(context, service);
                            usbDev.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                            AppState.deviceSessions.get(serialIndex).setConnector(usbDev);
                        }
                    }

                    if (AppState.deviceSessions.get(serialIndex).connector.isConnected() == false) {
                        // The matched port string itself is the connection target given to
                        // autoConnectDevice.
                        AppState.deviceSessions.get(serialIndex).connector.autoConnectDevice(AppState.deviceSessions.get(serialIndex), serialPort);


                    }

                    // Moves to the next saved device, recurses, and then returns so this call stops
                    // scanning ports.
                    serialIndex++;
                    connectSerialDevices();
                    return;
                }
            }
            // No reported port matched this session, so it is skipped and the pass continues with
            // the next one.
            serialIndex++;
            connectSerialDevices();
        } else { //finish
            // Resetting lets the next onSerialPortResult start again from the first saved device.
            serialIndex = 0;
        }
    }

    // Handles one scanned Bluetooth device per call and recurses; resets the index when all are done.
    @SuppressLint("MissingPermission")
    public final void connectBleDevices() {
        Log.d("connected===", "connectDevicesByBle");

        // Nothing has been scanned yet. bleIndex is left unchanged, and onScanResult resets it
        // anyway before each pass.
        if (bluetoothDevices == null) {
            return;
        }
        // The recursion steps through scanned devices, and for each one the inner loop checks
        // every saved session by bluetoothName. Several sessions with the same name are all
        // connected to the same device, and the BLE scan is stopped before each connect attempt.
        if (bluetoothDevices.size() > bleIndex) {
            if (AppState.deviceSessions.size() > 0) {
                BluetoothDevice bluetoothDevice = bluetoothDevices.get(bleIndex);
                bluetoothDevice.getName();

                for (DeviceSession aDevice : AppState.deviceSessions) {
                    if (aDevice.bluetoothName.equals(bluetoothDevice.getName())) {
                        if (aDevice.connector == null) {
                            aDevice.setConnector(new BT_DEVICE(context));
                        }
                        if (aDevice.connector.isConnected() == false) {
                            AppState.bluetoothScanner.stopBleScan();
                            aDevice.connector.autoConnectDevice(aDevice, bluetoothDevice);
                        }
                    }
                }
            }
        } else { //finish
            bleIndex = 0;
            return;
        }

        // Moves to the next scanned device. Once bleIndex reaches the list size, the else branch
        // resets it to 0 and the recursion ends.
        bleIndex++;
        connectBleDevices();
    }

    // Handles one saved device per call and recurses; resets the index when all are done.
    public final void connectUsbDevices() {
        // Means only that a USB device matched the current session, not that a connection
        // succeeded.
        boolean isConnected = false;
        if (AppState.deviceSessions.size() > usbIndex) {

            for (UsbDevice usbDevice : usbDevices) {

                // Matching is by chip serial read through getUsbSerialNumber, which first checks
                // that permission has been granted for the device.
                if (AppState.deviceSessions.get(usbIndex).chipSerialNum.equals(getUsbSerialNumber(usbDevice))) {

                    String deviceModel = AppState.deviceSessions.get(usbIndex).modelName;

                    if (AppState.deviceSessions.get(usbIndex).connector == null) {

                        // Card-reader and pad connectors keep their default device type here,
                        // unlike in the serial pass. For "CAT", deviceLabel picks CAT_USB or
                        // CAT_SERIAL, and any other label leaves the connector unset.
                        if (AppState.deviceSessions.get(usbIndex).vendorName.equals(AppState.cardReaderVendor)) {
                            USB_DEVICE usbDev = new USB_DEVICE(context, service);
                            AppState.deviceSessions.get(usbIndex).setConnector(usbDev);
                        }
                        //With ped
                        else if (AppState.deviceSessions.get(usbIndex).vendorName.equals(AppState.padVendor)) {
                            USB_PAD usbPad = new USB_PAD(context);
                            AppState.deviceSessions.get(usbIndex).setConnector(usbPad);

                            usbPad.setMultiPad(AppState.deviceSessions.get(usbIndex).readyFlag);
                        } else if (AppState.deviceSessions.get(usbIndex).vendorName.equals("CAT")) {
                            if ("CAT_USB".equals(AppState.deviceSessions.get(usbIndex).deviceLabel)) {
                                USB_DEVICE usbDev = new CAT_DEVICE(context, service);
                                usbDev.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
                                AppState.deviceSessions.get(usbIndex).setConnector(usbDev);
                            } else if ("CAT_SERIAL".equals(AppState.deviceSessions.get(usbIndex).deviceLabel)) {
                                USB_DEVICE usbDev = new CAT_DEVICE(context, service);
                                usbDev.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                                AppState.deviceSessions.get(usbIndex).setConnector(usbDev);
                            }
                        }
                    }

                    if (AppState.deviceSessions.get(usbIndex).connector.isConnected() == false) {
                        AppState.deviceSessions.get(usbIndex).connector.autoConnectDevice(AppState.deviceSessions.get(usbIndex), usbDevice);
                    }

                    // The recursion has already handled all later sessions. break then ends this
                    // loop, and the flag stops the fallback below from recursing a second time.
                    isConnected = true;
                    usbIndex++;
                    connectUsbDevices();
                    break;
                }
            }

            // No USB device matched this session, so the pass skips to the next one.
            if (isConnected == false) {
                usbIndex++;
                connectUsbDevices();
            }
        } else { //finish
            usbIndex = 0;
        }
    }

    @Override
    public final void onRequiredPIN(String expire, String number) {

    }

    @Override
    public final void onInputPINStatus(boolean sigPad, DeviceInfoItem item) {

    }

    @Override
    public final void onSigned(String devicetype) {

    }

    @Override
    public final void onVerify(boolean value, DeviceInfoItem item, String number) {

    }

    @Override
    public final void onFallbackPay(byte[] tlvData, DeviceInfoItem item) {
    }

    @Override
    public final void onMSCardPay(byte[] tlvData, DeviceInfoItem item) {
    }

    @Override
    public final void onICCardPay(byte[] tlvData, DeviceInfoItem item) {
    }

    @Override
    public final void onAppCardPay(byte[] tlvData, DeviceInfoItem item) {


    }

    @Override
    public final void onRFPay(byte[] tlvData, DeviceInfoItem item) {

    }

    @Override
    public final void onKeyExchange(byte[] tlvData) {

    }

    @Override
    public final void onPin(byte[] tlv) {

    }

    @Override
    public final void onPinInit(String desc) {

    }

    @Override
    public final void onTerminalError(int errRes, String errResMsg) {

    }

    @Override
    public final boolean onDeviceInfo(DeviceInfoItem item) {
        return false;
    }

    @Override
    public final boolean onDeviceStatus(DeviceInfoItem item) {
        return false;
    }

    @Override
    public final void retryDongleInfo(String deviceSN, String errmsg) {

    }

    @Override
    public final void onPinEvent(DevicePinEventItem item, DeviceInfoItem devItem) {

    }

    @Override
    public final void changeConnectedState(DeviceFiserv.DEV_STATE eDevState) {

    }

    @Override
    public final void onUnKnowError(String errMsg) {

    }

    @Override
    public final void onTerminalPay(int nCmd, ResponseParser result) {

    }

    @Override
    public final void onTerminalPrintEnd() {

    }

    @Override
    public final void onSerialPortResult(ArrayList<String> serialPortList) {

        // Both guards return before serialPorts is assigned, so an empty scan or having no saved
        // sessions leaves the previous port list in place.
        if (serialPortList == null || serialPortList.size() <= 0)
            return;

        if (AppState.deviceSessions == null || AppState.deviceSessions.size() <= 0)
            return;
        // The body runs at most once. On the first iteration it stores the list and starts a
        // serial pass at the current serialIndex.
        for (int i = 0; i < serialPortList.size(); i++) {
            if (serialPortList.size() > 0) {
                serialPorts = serialPortList;
                connectSerialDevices();
                break;
            }
        }
    }

    @Override
    public final void onDisconnected(Object obj) {

        // For USB, the first session whose chip serial matches has its connector destroyed and the
        // search stops. For Bluetooth, the match is by bluetoothName. A SecurityException from
        // reading the serial skips that session.
        if (usbDevices != null) {
            usbDevices.clear();
        }
        if (AppState.deviceSessions != null) {
            for (DeviceSession devConnItem : AppState.deviceSessions) {
                if (obj instanceof UsbDevice) {
                    try {
                        UsbDevice usbDev = (UsbDevice) obj;
                        String usbSerialNo = getUsbSerialNumber(usbDev);


                        if (devConnItem.chipSerialNum.equals(usbSerialNo)) {
                            devConnItem.connector.destroyConnecter();
                            break;
                        }
                    } catch (SecurityException ex) {

                    }
                } else if (obj instanceof BluetoothDevice) {
                    String name = ((BluetoothDevice) obj).getName();
                    if (devConnItem.bluetoothName.equals(name)) {
                        devConnItem.connector.destroyConnecter();
                        break;
                    }
                }
            }
        }

        // Cancels the old timer and task, then restarts polling. startPolling schedules with zero
        // delay, so a new scan runs straight after a disconnect.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        startPolling();

    }

    @Override
    public final void onPlugin(Object obj) {

        // Only logs. Connecting happens later through the scan-result and permission callbacks.
        AppLog.writeLog(this.service, "[Service onPlugin()]");

    }

    @Override
    public final void onUnpluged(Object obj) {
        AppLog.writeLog(this.service, "[Service onUnpluged()]");
        // Assumes the unplugged object is a UsbDevice, and a ClassCastException is thrown
        // otherwise.
        UsbDevice usbDevice = (UsbDevice) obj;
        // Requires AppState.usbPermissionQueue to be a LinkedList; any other type throws
        // ClassCastException here. Removal goes through the iterator so the loop does not throw
        // ConcurrentModificationException.
        Iterator<UsbDevice> iterator = ((LinkedList<UsbDevice>) AppState.usbPermissionQueue).iterator();
        while (iterator.hasNext()) {
            UsbDevice queuedDevice = iterator.next();
            // Queue entries are matched to the unplugged device by getDeviceName. For each one
            // removed, every session with the same chip serial has its connector destroyed; unlike
            // onDisconnected, the loop does not stop at the first.
            if (queuedDevice != null && queuedDevice.getDeviceName() != null
                    && usbDevice.getDeviceName().equals(queuedDevice.getDeviceName())) {
                iterator.remove();
                if (AppState.deviceSessions != null) {
                    try {
                        String usbSerialNo = getUsbSerialNumber(usbDevice);
                        for (DeviceSession devConnItem : AppState.deviceSessions) {
                            if (devConnItem.chipSerialNum.equals(usbSerialNo)) {
                                devConnItem.connector.destroyConnecter();
                            }
                        }
                    } catch (SecurityException ex) {

                    }
                }
            }
        }
    }

    @Override
    public final void onSearchUSBResult(ArrayList<UsbDevice> usbDeviceList) {
        // The list is stored even when there are no saved sessions. A pass then starts from the
        // current usbIndex.
        if (usbDeviceList == null || usbDeviceList.size() <= 0)
            return;

        this.usbDevices = usbDeviceList;

        if (AppState.deviceSessions == null || AppState.deviceSessions.size() <= 0)
            return;

        connectUsbDevices();
    }

    @Override
    public final void onNotSupportDevice(Object obj) {

    }

    @Override
    public final void onSamsungPay(String deviceSno, String devicePort) {

    }

    @Override
    public final void onPairingResult(ArrayList<BluetoothDevice> pairedDevices) {


        if (AppState.deviceSessions == null) {
            return;
        }
        int cnt = AppState.deviceSessions.size();
    }

    @Override
    public final void onJoinComplete(String s) {

        // Only sessions labelled exactly "BLUETOOTH" are checked here, while findDeviceName uses
        // contains. Each one whose name equals the joined name is asked for its device status.
        if (AppState.deviceSessions == null) {
            return;
        }
        int cnt = AppState.deviceSessions.size();
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {

                if (AppState.deviceSessions.get(i).deviceLabel.equals("BLUETOOTH")) {

                    if (AppState.deviceSessions.get(i).bluetoothName.equals(s)) {
                        AppState.deviceSessions.get(i).connector.sendCommandGetDeviceStatus();
                    }
                }
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void onScanResult(ArrayList<BluetoothDevice> deviceList) {

        // The results are copied so the pass is not affected by later changes to the caller's
        // list. bleIndex is reset so each new result list is walked from its first device.
        if (deviceList != null && deviceList.size() >0){
            bluetoothDevices = new ArrayList<BluetoothDevice>();
            bluetoothDevices.addAll(deviceList);
            bleIndex = 0;
            connectBleDevices();
        }

    }

    /**
     * Returns "" for a null device or when USB permission is missing, and otherwise the platform
     * serial. The permission check comes first because reading the serial without permission
     * throws SecurityException on newer Android releases.
     */
    public final String getUsbSerialNumber(UsbDevice usbDevice) {

        if (usbDevice == null) {
            return "";
        }

        if (usbManager.hasPermission(usbDevice) == false) {
            return "";
        }
        String serialNumber;
        serialNumber = usbDevice.getSerialNumber();
        return serialNumber;
    }

    @Override
    public final void onPermissionResult(boolean isGranted, Object obj) {

        UsbDevice usbDevice = (UsbDevice) obj;
        // Cleared first so that a new permission request can be made for the rest of the queue.
        AppState.permissionPending = false;

        if (isGranted == true) {


            if (usbDevice == null) {
                return;
            }
            // Searches the queue for an entry with the same serial as the granted device and
            // removes it. If none matches, or its serial is blank, the method returns before the
            // next queued request below is made.
            UsbDevice item = null;
            if (AppState.usbPermissionQueue.size() > 0) {
                for (int ii = 0; ii < AppState.usbPermissionQueue.size(); ii++) {
                    UsbDevice deviceItem = (UsbDevice) AppState.usbPermissionQueue.peek();
                    if (usbManager.hasPermission((UsbDevice) deviceItem) && usbManager.hasPermission((UsbDevice) usbDevice)) {
                        if (getUsbSerialNumber(deviceItem).equals(getUsbSerialNumber(usbDevice))) {
                            AppState.usbPermissionQueue.remove(deviceItem);
                            item = deviceItem;
                        }
                    }
                }
            }
            if (item == null) {
                return;
            }

            if (StringUtils.isBlank(getUsbSerialNumber(item))) {
                return;
            }
            getUsbSerialNumber(item).equals(getUsbSerialNumber((UsbDevice) usbDevice));

            // onDestroy nulls AppState.deviceSessions, so the saved list is reloaded from the database
            // when a grant arrives after that.
            if (AppState.deviceSessions == null) {
                Context context = getApplicationContext();
                AppLog.writeLog(this.service, "[Service getDevices()]");
                DeviceDataDb deviceDataDb = new DeviceDataDb(context);
                deviceDataDb.open();
                AppState.deviceSessions = deviceDataDb.getAllDevices();
                deviceDataDb.close();
            }

            if (AppState.deviceSessions != null && AppState.deviceSessions.size() > 0) {


                for (DeviceSession devItem : AppState.deviceSessions) {
                    // Only sessions labelled exactly "USB" with the granted device's serial are
                    // connected here. Each waits 1 second first, blocking the calling thread.
                    // Card-reader and pad connectors are created if missing, and other vendors
                    // must already have a connector.
                    if ("USB".equals(devItem.deviceLabel) && devItem.chipSerialNum.equals(getUsbSerialNumber((UsbDevice) usbDevice))) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {

                        }

                        if (devItem.vendorName.equals(AppState.cardReaderVendor)) {
                            if (devItem.connector == null) {
                                devItem.setConnector(new USB_DEVICE(this.context, this.service));
                            }
                        }
                        //With ped
                        else if (devItem.vendorName.equals(AppState.padVendor)) {
                            if (devItem.connector == null) {
                                devItem.setConnector(new USB_PAD(this.context));
                                ((USB_PAD) devItem.connector).setMultiPad(devItem.readyFlag);
                            }
                        }

                        if (devItem.connector.isConnected() == false) {
                            devItem.connector.autoConnectDevice(devItem, usbDevice);
                        }
                    }
                }
            }
        } else {
            // A denied device is removed from the queue, and the code below goes on to the next
            // request.
            AppState.usbPermissionQueue.remove(usbDevice);
        }

        // Permission is asked for the head of the queue only. permissionPending stays true until
        // the broadcast, caught by the receiver registered in onCreate, brings the next
        // onPermissionResult.
        if (AppState.usbPermissionQueue.size() != 0) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {

            }
            Intent permissionIntent = new Intent("com.briberel.win4pos.USB_PERMISSION");
            // Android 14 rejects a mutable PendingIntent wrapping an implicit intent, so the
            // package is set explicitly there.
            if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
                permissionIntent.setPackage(this.getPackageName());
            }
            // FLAG_MUTABLE lets UsbManager add the device and granted extras to the broadcast it
            // sends back.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);

            AppState.permissionPending = true;
            UsbDevice item = (UsbDevice) AppState.usbPermissionQueue.peek();
            item.toString();
            usbManager.requestPermission(item, mPermissionIntent);
        }
    }

    @Override
    public final void onDeviceEventMessage(DeviceEventItem eventItem, DeviceInfoItem deviceInfoItem) {

        String deviceName = deviceInfoItem.getModelName();

        String msg = "";
        int resCode = 0;

        // The checks run in sequence and each match overwrites msg and resCode. Two states count
        // only when isResultOk is true, and a state that matches nothing posts code 0 with an
        // empty message.
        if ((eventItem.getState() == 720901) ||
                (eventItem.getState() == 753669) ||
                (eventItem.getState() == 753672)) { //IC카드 삽입 이벤트
            msg = "IC 카드가 인식 되었습니다";
            resCode = 700001;
        }
        if ((eventItem.getState() == 720900) ||
                (eventItem.getState() == 753668)) { //마그네틱 카드 읽음 이벤트
            msg = "마그네틱 카드가 인식 되었습니다";
            resCode = 700002;
        }
        if (eventItem.isResultOk() && (eventItem.getState() == 753680)) {
            msg = eventItem.getMessage();
            resCode = 700003;
        }
        if (eventItem.isResultOk() && (eventItem.getState() == 753671)) {
            msg = eventItem.getMessage();
            resCode = 700004;
        }
        if (eventItem.getState() == 753670) {
            msg = eventItem.getMessage();
            resCode = 700005;
        }
        if (eventItem.getState() == 753666) {
            msg = eventItem.getMessage();
            resCode = 700006;
        }
        if (eventItem.getState() == 753682) {
            msg = eventItem.getMessage();
            resCode = 700007;
        }


        Bundle bd = new Bundle();
        bd.putInt("code", resCode);
        bd.putString("message", msg);
        Context appContext = getApplicationContext();
        if (status == null) {
            status = new MutableLiveData<Bundle>();
        }
        // postValue may be called from device threads. If several values are posted before the
        // main thread runs, observers receive only the latest one.
        status.postValue(bd);

    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // serviceRunning must be true before startPolling below, which returns early when it is
        // false.
        AppState.serviceRunning = true;
        service = this;
        this.context = getApplicationContext();

        AppLog.writeLog(this.service, "[Service onCreate()]");
        // Routes device callbacks to this service from now on, and onDestroy clears it only if it
        // still points here.
        AppState.deviceListener = this;
        Context context = getApplicationContext();
        AppLog.writeLog(this.service, "[Service getDevices()]");
        DeviceDataDb deviceDataDb = new DeviceDataDb(context);
        deviceDataDb.open();
        AppState.deviceSessions = deviceDataDb.getAllDevices();
        deviceDataDb.close();
        startPolling();


        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        // The receiver lives in AppState, so it is registered only once until onDestroy
        // unregisters and nulls it. Its filter action is the same one the permission PendingIntent
        // in onPermissionResult broadcasts.
        if (AppState.usbPluginReceiver == null) {

            AppState.usbPluginReceiver = new USBPluginReceiver();

            IntentFilter filter = new IntentFilter("com.briberel.win4pos.USB_PERMISSION");
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                ReceiverRegistrar.registerReceiver(getApplicationContext(), AppState.usbPluginReceiver, filter);
            } else {
                getApplicationContext().registerReceiver(AppState.usbPluginReceiver, filter);
            }
        }


        messenger = new Messenger(new MessageHandler(getApplicationContext()) {
            @Override
            public final void handleMessage(Message msg) {

                // Every message goes through MessageHandler first. 10001 then re-points the
                // listener, 10000 does nothing more, and other codes reach MessageHandler again
                // through default.
                super.handleMessage(msg);

                Bundle data = msg.getData();

                String TAG = tag;

                switch (msg.what) {

                    // Points AppState.deviceListener back at this service, so device callbacks
                    // are routed here again.
                    case 10001: {

                        AppState.deviceListener = service;
                        AppLog.writeLog(service, "[Service setInterface()]");

                        break;
                    }

                    case 10000: {

                        break;
                    }

                    default:
                        super.handleMessage(msg);
                }
            }
        });


    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.writeLog(this.service, "[Service onStartCommand()]");
        // START_STICKY lets the system recreate the service after it is killed, and the new
        // onCreate reloads the sessions from the database.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Teardown order: clear the listener and timers, unregister the receiver, stop the BLE
        // scan, reset connected devices, destroy every connector, then clear and null the session
        // list.
        AppLog.writeLog(this.service, "[Service onDestroy()]");
        AppState.serviceRunning = false;
        if (AppState.deviceListener == this) {
            AppState.deviceListener = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        AppState.permissionPending = false;
        if (AppState.usbPluginReceiver != null) {
            this.context.unregisterReceiver(AppState.usbPluginReceiver);
            AppState.usbPluginReceiver = null;
        }

        if (AppState.bluetoothScanner != null) {
            AppState.bluetoothScanner.stopBleScan();
            AppState.bluetoothScanner = null;
        }

        if (AppState.deviceSessions != null) {


            if (AppState.deviceSessions.size() > 0) {

                // Connected card readers get a dongle reset and pads get an empty pad-init
                // command. If the list changes during iteration, the exception ends the loop and
                // the rest are skipped.
                try {
                    for (DeviceSession devConnItem : AppState.deviceSessions) {
                        if (devConnItem.connector != null && devConnItem.connector.isConnected()) {
                            if (devConnItem.vendorName.equals(AppState.cardReaderVendor)) {
                                devConnItem.connector.sendCommandResetDongle();
                            } else if (devConnItem.vendorName.equals(AppState.padVendor)) {
                                devConnItem.connector.sendCommandPadInit("");
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }
            }

            // This runs even if the reset loop above was cut short, so every existing connector is
            // destroyed.
            if (AppState.deviceSessions.size() > 0) {
                for (DeviceSession devConnItem : AppState.deviceSessions) {
                    if (devConnItem.connector != null) {
                        devConnItem.connector.destroyConnecter();
                    }
                }
            }

            // Nulling the list is what makes onPermissionResult reload sessions from the database
            // if a grant arrives later.
            if (AppState.deviceSessions != null) {
                AppState.deviceSessions.clear();
                AppState.deviceSessions = null;
            }
        }
    }

    /**
     * Does nothing unless onCreate has set serviceRunning. Every call makes a new Timer without
     * cancelling the old one, so callers cancel first, as onDisconnected does. An existing
     * timerTask is reused. The task runs at once and then every 60 × 60 × 1000 = 3,600,000 ms,
     * which is one hour.
     */
    public final void startPolling() {
        if (AppState.serviceRunning == false)
            return;


        timer = new Timer();
        if (timerTask == null)
            timerTask = new DeviceScanTask(this);
        long delay = 0;
        long intevalPeriod = 60 * 60 * 1000;

        // schedules the task to be run in an interval 
        timer.schedule(timerTask, delay,
                intevalPeriod);
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void onConnect(Object obj) {

        // With the notice disabled, nothing is posted and findDeviceName is not called, so its
        // reset command is not sent either.
        if (AppState.connectNoticeDisabled) return;

        String deviceSno = "";

        // The model name is found by USB serial, Bluetooth name or serial port name.
        // findDeviceName may send a reset to the matched connected device as a side effect. An
        // unknown device gives an empty name, and the message is still posted with code 10000.
        if (obj instanceof UsbDevice) {
            UsbDevice usbDevice = (UsbDevice) obj;
            deviceSno = getUsbSerialNumber(usbDevice);
            deviceSno = findDeviceName("USB", getUsbSerialNumber(usbDevice));
        } else if (obj instanceof BluetoothDevice) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) obj;
            bluetoothDevice.getName();
            deviceSno = findDeviceName("BLUETOOTH", bluetoothDevice.getName());
        } else if (obj instanceof String) {
            String com_name = (String) obj;
            deviceSno = findDeviceName("SERIAL", com_name);
        }

        Bundle bd = new Bundle();
        bd.putInt("code", 10000);
        bd.putString("message", deviceSno + " 가 연결 되었습니다.");
        Context appContext = getApplicationContext();
        if (status == null) {
            status = new MutableLiveData<Bundle>();
        }
        status.postValue(bd);
    }

    /**
     * Needs AppState.deviceSessions to be non-null. Matching uses contains, so type "USB" also matches a
     * connection type such as "CAT_USB".
     */
    public static String findDeviceName(String type, String value) {
        // For USB and serial labels, a match returns modelName and first sends a reset if the
        // connector is connected, unless the vendor is the pad vendor and hwType lacks "IC". A
        // label containing both "USB" and "SERIAL" is compared by chip serial. Example: type
        // "SERIAL" and label "CAT_SERIAL" compare portName. A Bluetooth match returns only when
        // its connector is connected; otherwise the search continues and may end with "".
        if (AppState.deviceSessions.size() > 0) {
            for (DeviceSession device : AppState.deviceSessions) {


                if (device.deviceLabel.contains(type)) {

                    if (device.deviceLabel.contains("USB") || device.deviceLabel.contains("SERIAL")) {
                        boolean isEqual = false;
                        if (device.deviceLabel.contains("USB")) {
                            isEqual = device.chipSerialNum.equals(value);
                        } else if (device.deviceLabel.contains("SERIAL")) {
                            isEqual = device.portName.equals(value);
                        }

                        if (isEqual == true) {

                            if (!device.vendorName.equals(AppState.padVendor) || device.hwType.contains("IC")) {
                                if (device.connector != null && device.connector.isConnected()) {
                                    device.connector.sendCommandResetDongle();
                                }
                            }


                            return device.modelName;
                        }

                    } else if (device.deviceLabel.contains("BLUETOOTH")) {
                        if (device.bluetoothName.equals(value)) {
                            if (device.connector != null && device.connector.isConnected()) {
                                device.connector.sendCommandResetDongle();
                                return device.modelName;
                            }
                        }
                    }
                }
            }
        }

        return "";
    }
}
