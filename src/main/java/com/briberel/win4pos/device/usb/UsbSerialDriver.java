/*
 * Pairs a USB device with the serial ports its driver builds.
 */
package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
