package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.briberel.win4pos.device.usb.usbutils.MonotonicClock;

import java.io.IOException;

/**
 * What every driver's port shares: the connection, the two endpoints, bulk reads and writes.
 * A driver's port claims its interface and finds the endpoints in openInt.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected final UsbDevice mDevice;
    protected final int mPortNumber;
    /** Vendor id the port answers for; a driver may set it to its own table's key. */
    protected int mUsbId;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;

    public CommonUsbSerialPort(UsbDevice device, int portNumber) {
        mDevice = device;
        mPortNumber = portNumber;
        mUsbId = device.getVendorId();
    }

    /** Claims interface index and takes its bulk endpoints as the read (in) and write (out) endpoints. */
    protected UsbInterface claimInterface(UsbDeviceConnection connection, int index) throws IOException {
        UsbInterface intf = mDevice.getInterface(index);
        if (!connection.claimInterface(intf, true)) {
            throw new IOException("Could not claim interface " + index);
        }
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = ep;
            else mWriteEndpoint = ep;
        }
        return intf;
    }

    protected void releaseInterface(int index) {
        try {
            mConnection.releaseInterface(mDevice.getInterface(index));
        } catch (Exception ignored) {
        }
    }

    protected abstract void openInt(UsbDeviceConnection connection) throws IOException;

    protected abstract void closeInt();

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
        return mReadEndpoint;
    }

    @Override
    public UsbEndpoint getWriteEndpoint() {
        return mWriteEndpoint;
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) throw new IOException("Already open");
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        mConnection = connection;
        try {
            openInt(connection);
            if (mReadEndpoint == null || mWriteEndpoint == null) throw new IOException("Could not get read & write endpoints");
        } catch (Exception e) {
            close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /** Releases the interface; the connection itself is closed by its owner. */
    @Override
    public void close() throws IOException {
        if (mConnection == null) throw new IOException("Already closed");
        closeInt();
        mConnection = null;
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        return read(dest, timeout, true);
    }

    /**
     * One transfer into dest; 0 on timeout. A transfer that fails before its timeout is checked
     * with a GET_STATUS request, so a device that went away ends the reader with an exception.
     */
    protected int read(byte[] dest, int timeout, boolean testConnection) throws IOException {
        if (mConnection == null) throw new IOException("Connection closed");
        long start = MonotonicClock.millis();
        int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        if (n < 0) {
            if (testConnection && (timeout == 0 || MonotonicClock.millis() < start + timeout)
                    && mConnection.controlTransfer(0x80, 0, 0, 0, new byte[2], 2, 200) != 2) {
                throw new IOException("USB get_status request failed");
            }
            n = 0;
        }
        return n;
    }

    /** Writes src in write-endpoint sized pieces; a piece that is not taken throws. */
    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (mConnection == null) throw new IOException("Connection closed");
        int size = mWriteEndpoint.getMaxPacketSize();
        for (int offset = 0; offset < src.length; ) {
            int len = Math.min(src.length - offset, size);
            int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, len, timeout);
            if (n <= 0) throw new SerialTimeoutException("Error writing " + len + " bytes at offset " + offset);
            offset += n;
        }
    }
}
