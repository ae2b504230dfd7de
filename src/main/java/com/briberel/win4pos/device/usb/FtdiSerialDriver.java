/*
 * Drives FTDI USB-serial chips. The constructor makes one FtdiSerialPort per USB interface.
 * Opening a port through CommonUsbSerialPort.open claims the interface whose index equals the port
 * number, resets the chip and turns flow control off. read takes one bulk transfer into a scratch
 * buffer and strips the two status bytes at the head of each max-packet-size chunk. setParameters
 * encodes the baud divisor and framing into vendor control requests. getSupportedDevices is the
 * table UsbSerialProber matches vendor and product ids against.
 */
package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FTDI USB-serial chips (vendor 0x0403): one port per interface. The chip puts two status bytes
 * in front of every packet it sends; read drops them.
 */
public class FtdiSerialDriver implements UsbSerialDriver {
    /**
     * Vendor request, host to device; every control transfer of the port uses it.
     */
    private static final int REQTYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int SIO_RESET = 0, SIO_SET_FLOW = 2, SIO_SET_BAUD = 3, SIO_SET_DATA = 4;
    /** Sub-divisor codes of the chip for 0/8 .. 7/8. */
    private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        mDevice = device;
        // Port number doubles as interface index, which claimInterface, releaseInterface and the
        // setup index (port + 1) all rely on.
        for (int port = 0; port < device.getInterfaceCount(); port++) {
            mPorts.add(new FtdiSerialPort(device, port));
        }
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        Map<Integer, int[]> supported = new LinkedHashMap<>();
        supported.put(0x0403, new int[]{0x6001, 0x6010, 0x6011, 0x6014, 0x6015});
        return supported;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    public class FtdiSerialPort extends CommonUsbSerialPort {

        public FtdiSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return FtdiSerialDriver.this;
        }

        @Override
        protected void openInt(UsbDeviceConnection connection) throws IOException {
            claimInterface(connection, mPortNumber);
            control(SIO_RESET, 0, 0);
            control(SIO_SET_FLOW, 0, 0);
        }

        @Override
        protected void closeInt() {
            releaseInterface(mPortNumber);
        }

        @Override
        protected int read(byte[] dest, int timeout, boolean testConnection) throws IOException {
            // The scratch buffer has dest's size, and stripping only shrinks the data, so copying
            // into dest cannot overflow it.
            byte[] buf = new byte[dest.length];
            int n = super.read(buf, timeout, testConnection);
            int packet = mReadEndpoint.getMaxPacketSize();
            int len = 0;
            for (int pos = 0; pos < n; pos += packet) {
                // Each chunk starts with two status bytes: n = 130 with 64-byte packets gives
                // chunks of 64, 64 and 2, which yield 62 + 62 + 0 = 124 bytes; a chunk of two
                // bytes or fewer is skipped.
                int count = Math.min(n - pos, packet) - 2;
                if (count > 0) {
                    System.arraycopy(buf, pos + 2, dest, len, count);
                    len += count;
                }
            }
            return len;
        }

        /** Baud as the 3 MHz clock's divisor in eighths; data bits, parity and stop bits in one word. */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Divisor in eighths, rounded: 9600 baud gives (24000000 + 4800) / 9600 = 2500, which
            // is 312 and 4/8.
            int eighths = (int) ((3000000L * 8 + baudRate / 2) / baudRate);
            // Integer part goes in the low 14 bits and the fraction's code from bit 14: 2500 gives
            // 312 | (1 << 14) = 16696, so index is 16696 >> 16 = 0.
            int value = (eighths >> 3) | (FRACTION_CODE[eighths & 7] << 14);
            int index = value >> 16;
            // On multi-interface chips the divisor's high bits move to the index's high byte, and
            // the low byte picks the port, counting from 1.
            if (mDevice.getInterfaceCount() > 1) index = (index << 8) | (mPortNumber + 1);
            control(SIO_SET_BAUD, value & 0xFFFF, index);
            // Data bits sit in bits 0-7 and parity from bit 8; the stop-bit code at bit 11 is 0
            // for one stop bit and 2 for any other value.
            control(SIO_SET_DATA, dataBits | (parity << 8) | ((stopBits == 1 ? 0 : 2) << 11), mPortNumber + 1);
        }

        private void control(int request, int value, int index) throws IOException {
            // No data stage, so anything but 0, including a negative error, throws; the timeout is
            // 5 seconds.
            if (mConnection.controlTransfer(REQTYPE_OUT, request, value, index, null, 0, 5000) != 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        @Override
        public EnumSet<ControlLine> getControlLines() {
            // No modem lines are read or driven, so both sets stay empty.
            return EnumSet.noneOf(ControlLine.class);
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.noneOf(ControlLine.class);
        }
    }
}
