/*
 * Periodic timer job that keeps device sessions either searching for their device or being polled.
 * Each run walks the shared AppState.deviceSessions list and sorts each session by its deviceLabel
 * into a Bluetooth, serial or USB path. Within a path it sorts by vendorName, creating the
 * matching connector the first time and storing it on the session. Two local flags limit each run
 * to one Bluetooth scan and one USB-or-serial scan. Once a flag is set, later sessions on that
 * path are skipped entirely for the run, neither scanned nor polled until the next run.
 */
package app.devices;

import app.payment2.DeviceSession;
import util.AppState;
import com.briberel.win4pos.device.BT_DEVICE;
import com.briberel.win4pos.device.Bluetooth_Scanner;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;
import com.briberel.win4pos.service.AppToAppService;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Each run walks AppState.deviceSessions once. A disconnected connector gets a scan started; a connected
 * one gets polled instead.
 */
public final class DeviceScanTask extends TimerTask {
    /**
     * Supplies the context and the inner service that new connectors are built with, so it must be
     * non-null whenever a session still lacks a connector.
     */
    public final AppToAppService service;

    public DeviceScanTask(AppToAppService service) {
        this.service = service;
    }

    /* Scan For All The Device as per the configuration
    * If Device List is Not empty then only We are going to Scan*/
    @Override
    public final void run() {
        // loop through the device list and scan the particular device.
        AppToAppService appService;
        // A set stopped flag turns every run into a no-op, so the timer can keep firing without
        // touching any device.
        if (AppState.stopped) {
            return;
        }
        // A null or empty session list also ends the run at once.
        if (AppState.deviceSessions != null && AppState.deviceSessions.size() > 0) {
            try {
                final Iterator<DeviceSession> it = AppState.deviceSessions.iterator();
                // Bluetooth counterpart of the flag below: only the first disconnected Bluetooth
                // session restarts the scanner, and Bluetooth sessions after it in the list are
                // not polled this run.
                boolean bluetoothScanStarted = false;
                // at most one USB or serial scan is started per run
                boolean usbScanStarted = false;
                while (it.hasNext()) {
                    final DeviceSession session = it.next();
                    appService = this.service;


                    final boolean equals = session.deviceLabel.equals("USB");

                    // Labels "USB" and "CAT_USB" take the final else branch. Other labels are
                    // tested for "BLUETOOTH" or for containing "SERIAL", which also covers
                    // "CAT_SERIAL". A label matching none of these is ignored.
                    if (!equals && !session.deviceLabel.equals("CAT_USB")) {
                        if (session.deviceLabel.equals("BLUETOOTH")) {
                            if (!bluetoothScanStarted) {
                                // Connectors are created lazily and kept on the session, so later
                                // runs reuse the same object and only ask it whether it is
                                // connected.
                                if (session.connector == null) {
                                    BT_DEVICE bT_Device = new BT_DEVICE(appService.context);
                                    session.setConnector(bT_Device);
                                }
                                if (!session.connector.isConnected()) {
                                    // One scanner is shared through AppState. On first use it is
                                    // created; after that it is stopped and then started again, so
                                    // the new BLE scan replaces any scan still running.
                                    Bluetooth_Scanner bluetooth_Scanner = AppState.bluetoothScanner;
                                    if (bluetooth_Scanner == null) {
                                        AppState.bluetoothScanner = new Bluetooth_Scanner();
                                    } else {
                                        bluetooth_Scanner.stopBleScan();
                                    }
                                    AppState.bluetoothScanner.startBleScan();
                                    bluetoothScanStarted = true;
                                } else {
                                    session.connector.sendCommandGetDeviceStatus();
                                }
                            }
                        } else if (session.deviceLabel.contains("SERIAL") ||
                                session.deviceLabel.contains("CAT_SERIAL")) {
                            if (!usbScanStarted) {
                                // The vendor decides the connector class: the configured USB
                                // vendor gets a plain USB_DEVICE, the literal "CAT" vendor gets a
                                // CAT_DEVICE, and any other vendor is passed over.
                                if (session.vendorName.equals(AppState.usbVendorName)) {
                                    if (session.connector == null) {
                                        USB_DEVICE usb_Device = new USB_DEVICE(appService.context, appService.service);
                                        session.setConnector(usb_Device);
                                    }
                                    if (!session.connector.isConnected()) {
                                        // The type is set again before each scan, so a reused
                                        // connector always scans as a serial device whatever type
                                        // it held before.
                                        session.connector.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                        ((USB_DEVICE) session.connector).startScan();
                                        usbScanStarted = true;
                                    } else {
                                        session.connector.sendCommandGetDeviceStatus();
                                    }
                                } else if (session.vendorName.equals("CAT")) {
                                    if (session.connector == null) {
                                        USB_DEVICE cat_Device = new CAT_DEVICE(appService.context, appService.service);
                                        cat_Device.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                                        session.setConnector(cat_Device);
                                    }
                                    if (!session.connector.isConnected()) {
                                        session.connector.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                                        ((CAT_DEVICE) session.connector).startScan();
                                        usbScanStarted = true;
                                    } else {
                                        session.connector.sendCommandGetDeviceStatus();
                                    }
                                }

                            }
                        }
                    } else if (!usbScanStarted) {
                        // Same vendor split as the serial path, plus the pad vendor; here the
                        // plain USB_DEVICE is not given a device type before scanning.
                        if (session.vendorName.equals(AppState.usbVendorName)) {
                            if (session.connector == null) {
                                USB_DEVICE usb_Device2 = new USB_DEVICE(appService.context, appService.service);
                                session.setConnector(usb_Device2);
                            }
                            if (!session.connector.isConnected()) {
                                ((USB_DEVICE) session.connector).startScan();
                                usbScanStarted = true;
                            } else {
                                session.connector.sendCommandGetDeviceStatus();
                            }
                        } else if (session.vendorName.equals(AppState.usbPadVendorName)) {
                            // readyFlag doubles as the multi-pad setting: it is applied once when
                            // the pad connector is made and passed again to each startScan.
                            if (session.connector == null) {
                                USB_PAD usb_Pad = new USB_PAD(appService.context);
                                session.setConnector(usb_Pad);
                                ((USB_PAD) session.connector).setMultiPad(session.readyFlag);
                            }
                            // A connected pad is polled for status only when readyFlag is true;
                            // otherwise it is sent a dongle logon command.
                            if (!session.connector.isConnected()) {
                                ((USB_PAD) session.connector).startScan(session.readyFlag);
                                usbScanStarted = true;
                            } else if (session.readyFlag) {
                                session.connector.sendCommandGetDeviceStatus();
                            } else {
                                session.connector.sendCommandPadDongleLogon();
                            }
                        } else if (session.vendorName.equals("CAT")) {
                            if (session.connector == null) {
                                USB_DEVICE cat_Device2 = new CAT_DEVICE(appService.context, appService.service);
                                cat_Device2.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
                                session.setConnector(cat_Device2);
                            }
                            if (!session.connector.isConnected()) {
                                ((CAT_DEVICE) session.connector).startScan();
                                usbScanStarted = true;
                            } else {
                                // A connected CAT USB device is asked for its device info rather
                                // than its status, unlike every other connected case in this task.
                                session.connector.sendCommandGetDeviceInfo();
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException unused) {
                // a change to the session list while iterating ends this run; the next run starts over
            }
        }
    }
}
