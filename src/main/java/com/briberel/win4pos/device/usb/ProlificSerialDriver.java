/*
 * Drives the Prolific PL2303 through a single port on interface 0, built once in the constructor.
 * Opening claims that interface and sends three vendor writes. setParameters sends the line coding
 * as a seven-byte class request.
 */
package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prolific PL2303 (vendor 0x067B, product 0x2303): one port on interface 0 with a bulk IN and a
 * bulk OUT endpoint; the line is set with the CDC SET_LINE_CODING request.
 */
public class ProlificSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public ProlificSerialDriver(UsbDevice device) {
        mDevice = device;
        // The same port instance is returned on every getPorts call, wrapped in a one-element
        // list.
        mPort = new ProlificSerialPort(device, 0);
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        Map<Integer, int[]> supported = new LinkedHashMap<>();
        supported.put(0x067B, new int[]{0x2303});
        return supported;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    public class ProlificSerialPort extends CommonUsbSerialPort {

        public ProlificSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return ProlificSerialDriver.this;
        }

        @Override
        protected void openInt(UsbDeviceConnection connection) throws IOException {
            // claimInterface fills in the bulk endpoints; open throws afterwards if either one is
            // missing.
            claimInterface(connection, 0);
            // vendor writes that put the chip in its normal serial mode
            vendorWrite(0, 1);
            vendorWrite(1, 0);
            vendorWrite(2, 0x44);
        }

        @Override
        protected void closeInt() {
            releaseInterface(0);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Baud goes in as 32-bit little-endian, then the stop-bit code (0 for one, 2
            // otherwise), parity and data bits: 9600 = 0x2580 gives 0x80, 0x25, 0, 0.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 1 ? 0 : 2), (byte) parity, (byte) dataBits};
            // Recipient bits 0x01 address the interface; the call succeeds only when all seven
            // bytes are taken.
            if (mConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, 0, coding, coding.length, 5000) != coding.length) {
                throw new IOException("Setting line coding failed");
            }
        }

        private void vendorWrite(int value, int index) throws IOException {
            // Vendor request 1 with no data stage; any nonzero result throws and aborts openInt,
            // and open then closes the port.
            if (mConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 1, value, index, null, 0, 5000) != 0) {
                throw new IOException("Vendor write " + value + " failed");
            }
        }

        @Override
        public EnumSet<ControlLine> getControlLines() {
            // The port reports no control lines, so both sets stay empty.
            return EnumSet.noneOf(ControlLine.class);
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.noneOf(ControlLine.class);
        }
    }
}
