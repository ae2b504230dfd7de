/*
 * Checks the USB path of USB_DEVICE with Robolectric's UsbManager shadow. The device helper builds
 * UsbDevice objects, the test registers two of them, and the scan must report only the one with
 * the accepted vendor and product ids. After connectDevice, UsbTraffic watches the connection's
 * outgoing stream for the request frame while the main looper runs, and the reader must then say
 * it is connected.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import util.AppState;

/**
 * A card reader on USB (job 13) as far as Robolectric's USB shadows go: the scan keeps the
 * whitelisted FTDI reader, the connect opens it through the FTDI driver and sends the device-info
 * request on its OUT endpoint (the shadow connection does not deliver IN data).
 */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceEvents events = new DeviceEvents();
    private USB_DEVICE reader;

    /** A reader on the FTDI interface layout; its serial is its name. */
    public static UsbDevice device(String name, int vendor, int product) {
        // Interface 0 has class, subclass and protocol 255, with one bulk IN endpoint 0x81 and one
        // bulk OUT endpoint 0x02, each using 64-byte packets.
        UsbInterface intf = new UsbInterface(0, 0, null, 255, 255, 255);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        // FtdiDevice splits the version "6.00" on the dot into bcdDevice 6 << 8 | 0x00 = 0x0600,
        // and takes its serial number from getSerial, which returns the device name.
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", "reader", "6.00",
                new UsbConfiguration[]{config}, name, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
    }

    @After
    public void close() {
        reader.destroyConnecter();
        AppState.deviceListener = null;
    }

    @Test
    public void scanKeepsTheFtdiReaderAndConnectSendsTheInfoRequest() throws Exception {
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDevice ftdi = device("/dev/bus/usb/001/002", 0x0403, 0x6001);
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, true);
        // Vendor 0x1234 with product 0x5678 is not an accepted id pair, so this device must be
        // left out of the scan result.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x5678), true);
        reader = new USB_DEVICE(app, app);
        reader.setPayInterface(events.intf);
        reader.startScan();
        // Element 1 of onSearchUSBResult is copied into a plain list so that equals compares its
        // contents with the singleton list.
        assertEquals(Collections.singletonList(ftdi), new ArrayList<>((ArrayList<?>) events.await("onSearchUSBResult", 1)[1]));

        reader.connectDevice(ftdi);
        // The watcher is built after connectDevice, which must already have set mUsbConnection. It
        // keeps the trailing bytes between reads, so it still matches a frame that is split across
        // two reads.
        UsbTraffic sent = new UsbTraffic(reader.mUsbConnection, new byte[]{0x0B, 0x01, 0x0E, 0x01, (byte) 0xE1, 0x00, 0x01, 0x11});
        // Runs up to 50 rounds of 20 ms of main-looper time plus a 20 ms sleep, about one second
        // of wall time, for the connect's work to send the frame.
        for (int i = 0; i < 50 && !sent.seen(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(sent.seen());
        assertTrue(reader.isConnected());
    }
}
