// Stand-in for FTDI's D2XX manager (com.ftdi.j2xx.D2xxManager, not served), with the members the
// FDK bridge (fdk/FDK_Equip_*) calls: it keeps the UsbManager, recognises FTDI devices by vendor
// id and opens them by serial number through UsbManager.
package a2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

public class FtdiManager {
    public static FtdiManager instance;
    public static UsbManager usbManager;
    public static PendingIntent permissionIntent;

    public ArrayList<FtdiDevice> devices = new ArrayList<>();

    public static class FtdiException extends Exception {
        public FtdiException(String message) {
            super(message);
        }
    }

    /** What the chip reports about itself. */
    public static class DeviceDescriptor {
        public String serialNumber;
        public int bcdDevice;
        public int flags;
        public int channel;
    }

    public FtdiManager(Context context) {
        initialize(context);
    }

    public static void initialize(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (permissionIntent == null) {
            Intent intent = new Intent("com.briberel.win4pos.USB_PERMISSION").setPackage(context.getPackageName());
            permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
    }

    public static boolean isFtdiDevice(UsbDevice device) {
        return device.getVendorId() == 0x0403;
    }

    public synchronized FtdiDevice findDevice(UsbDevice device) {
        for (FtdiDevice dev : devices) {
            if (dev.usbDevice.equals(device)) return dev;
        }
        return null;
    }

    /** Opens the listed device with that serial number; null when none is listed. */
    public synchronized FtdiDevice openDevice(Context context, String serialNumber) {
        for (FtdiDevice dev : devices) {
            if (serialNumber.equals(dev.descriptor.serialNumber)) {
                dev.open();
                return dev;
            }
        }
        return null;
    }
}
