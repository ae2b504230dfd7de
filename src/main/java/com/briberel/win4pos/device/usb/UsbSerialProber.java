package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbDevice;

import java.util.Map;

/**
 * Picks the driver for a USB device from each driver's table of vendor and product ids: HID
 * readers, FTDI and Prolific chips. Other devices get null.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (supports(HIDSerialDriver.getSupportedDevices(), device)) return new HIDSerialDriver(device);
        if (supports(FtdiSerialDriver.getSupportedDevices(), device)) return new FtdiSerialDriver(device);
        if (supports(ProlificSerialDriver.getSupportedDevices(), device)) return new ProlificSerialDriver(device);
        return null;
    }

    private static boolean supports(Map<Integer, int[]> table, UsbDevice device) {
        int[] products = table.get(device.getVendorId());
        if (products != null) {
            for (int product : products) {
                if (product == device.getProductId()) return true;
            }
        }
        return false;
    }
}
