// Stand-in for FTDI's D2XX FT_Device (com.ftdi.j2xx, not served), with the members the FDK bridge
// calls: it opens the device's interface through UsbManager, reads the IN endpoint on a thread
// into a ReadBuffer (dropping the chip's two status bytes per packet) and gives it out on read.
package a2;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class FtdiDevice {
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public int portIndex;
    public FtdiManager.DeviceDescriptor descriptor = new FtdiManager.DeviceDescriptor();
    public ReadBuffer readBuffer;

    final UsbDevice usbDevice;
    private final UsbManager usbManager;
    private final UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;

    public FtdiDevice(Context context, UsbManager usbManager, UsbDevice device, UsbInterface intf) {
        this.usbManager = usbManager;
        this.usbDevice = device;
        this.usbInterface = intf;
        portIndex = intf.getId() + 1;
        descriptor.serialNumber = device.getSerialNumber();
        descriptor.channel = portIndex;
        String[] version = device.getVersion().split("\\.");
        descriptor.bcdDevice = (Integer.parseInt(version[0]) << 8) | Integer.parseInt(version[1], 16);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = ep;
            else outEndpoint = ep;
        }
    }

    synchronized void open() {
        if (connection != null) return;
        UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
        if (conn == null || !conn.claimInterface(usbInterface, true)) return;
        connection = conn;
        readBuffer = new ReadBuffer();
        Thread reader = new Thread(this::readLoop, "FtdiDevice");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        return connection != null;
    }

    private void readLoop() {
        byte[] packet = new byte[inEndpoint.getMaxPacketSize()];
        UsbDeviceConnection conn;
        while ((conn = connection) != null) {
            int n = conn.bulkTransfer(inEndpoint, packet, packet.length, 100);
            if (n <= 2) continue;
            synchronized (readBuffer.lock) {
                int count = Math.min(n - 2, readBuffer.data.length - readBuffer.bytesAvailable);
                System.arraycopy(packet, 2, readBuffer.data, readBuffer.bytesAvailable, count);
                readBuffer.bytesAvailable += count;
            }
        }
    }

    /** Takes up to length buffered bytes; -1 when the device is closed. */
    public int read(byte[] dest, int length) {
        if (connection == null) return -1;
        synchronized (readBuffer.lock) {
            int count = Math.min(length, readBuffer.bytesAvailable);
            System.arraycopy(readBuffer.data, 0, dest, 0, count);
            System.arraycopy(readBuffer.data, count, readBuffer.data, 0, readBuffer.bytesAvailable - count);
            readBuffer.bytesAvailable -= count;
            return count;
        }
    }

    /** Empties the receive buffer (the chip's own buffers are purged by the bridge's reset request). */
    public void purge(boolean rx, boolean tx) {
        if (rx && readBuffer != null) {
            synchronized (readBuffer.lock) {
                readBuffer.bytesAvailable = 0;
            }
        }
    }

    public synchronized void close() {
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }
}
