/*
 * Exposes each interface of one USB device as a serial port, creating one HIDSerialPort per
 * interface index. Opening a port claims its interface and then looks for interrupt-type IN and
 * OUT endpoints, which set the read and write packet limits. Reading is passed straight to
 * CommonUsbSerialPort, and closing releases the interface claimed on open.
 */
package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HIDSerialDriver implements UsbSerialDriver {

    private static final String TAG = HIDSerialDriver.class.getSimpleName();

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    /**
     * Port numbers run from 0 to getInterfaceCount() - 1, so a device with no interfaces yields an
     * empty port list.
     */
    public HIDSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = new ArrayList<>();
        for (int port = 0; port < mDevice.getInterfaceCount(); port++) {
            mPorts.add(new HIDSerialPort(mDevice, port));
        }
    }

    /**
     * The LinkedHashMap keeps the insertion order of its keys; its single key matches the mUsbId
     * that each HIDSerialPort sets.
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        final Map<Integer, int[]> supportedDevices = new LinkedHashMap<>();
        supportedDevices.put(7602, new int[]{0xdddd});
        return supportedDevices;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    public class HIDSerialPort extends CommonUsbSerialPort {
        private int mMaxWriteBuffer;
        private int mMaxReadBuffer;

        public HIDSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
            super.mUsbId = 7602;
        }

        /**
         * Only interrupt endpoints are taken, sorted by direction; if both endpoints point the
         * same way, endpoint 1 overrides endpoint 0.
         */
        public boolean findEndPoint(UsbInterface intf) {
            UsbEndpoint endPoint0;
            UsbEndpoint endPoint1;
            // With one endpoint, both locals refer to the same object, so that endpoint is
            // examined twice and can fill only one direction.
            if (1 == intf.getEndpointCount()) {
                endPoint0 = intf.getEndpoint(0);
                endPoint1 = intf.getEndpoint(0);
            } else {
                endPoint0 = intf.getEndpoint(0);
                endPoint1 = intf.getEndpoint(1);
            }
            if (null == endPoint0 || null == endPoint1) {
                return false;
            }
            if (endPoint0.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endPoint0.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endPoint0;
                }
                if (endPoint0.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mWriteEndpoint = endPoint0;
                }
            }
            if (endPoint1.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endPoint1.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endPoint1;
                }
                if (endPoint1.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mWriteEndpoint = endPoint1;
                }
            }
            // Fails unless both directions are set, checked on the fields, which keep whatever
            // value they held before this call.
            if (null == mWriteEndpoint || null == mReadEndpoint) {
                return false;
            }
            // The write limit is one byte under the packet size: a 64-byte OUT packet gives 63,
            // while a 64-byte IN packet gives a read limit of 64.
            mMaxWriteBuffer = mWriteEndpoint.getMaxPacketSize() - 1;
            mMaxReadBuffer = mReadEndpoint.getMaxPacketSize();
            return true;
        }

        @Override
        public void openInt(UsbDeviceConnection connection) throws IOException {
            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            if (!connection.claimInterface(mDevice.getInterface(mPortNumber), true)) {
                throw new IOException("Could not claim interface " + mPortNumber);
            }
            // Demanding two endpoints here means openInt never reaches the single-endpoint branch
            // of findEndPoint.
            if (mDevice.getInterface(mPortNumber).getEndpointCount() < 2) {
                throw new IOException("Not enough endpoints");
            }

            findEndPoint(mDevice.getInterface(mPortNumber));
        }

        @Override
        public void closeInt() {
            // Any failure while releasing is swallowed, so closing never throws.
            try {
                mConnection.releaseInterface(mDevice.getInterface(mPortNumber));
            } catch (Exception ignored) {
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis, boolean waitFully) throws IOException {
            return super.read(dest, timeoutMillis, waitFully);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {

        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return null;
        }

        @Override
        public EnumSet<ControlLine> getControlLines() {
            return null;
        }

        @Override
        public UsbSerialDriver getDriver() {
            // Returns the enclosing driver instance that created this port.
            return HIDSerialDriver.this;
        }
    }
}
