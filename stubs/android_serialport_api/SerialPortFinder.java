// Stand-in for android-serialport-api's SerialPortFinder (not served). It reads the machine's tty
// driver table, /proc/tty/drivers (or the table file named by the system property
// "serialport.drivers"), and keeps every driver in table order; a Driver's devices are the files
// whose path starts with its device root (the children of the root when the root is a directory).
// The app's SerialDriver takes the sixth driver's devices: the device simulators
// (stubs/devicesim/DeviceSimulator) write a copy of /proc/tty/drivers with their ports' line
// as the sixth and point "serialport.drivers" at it, so their pseudo-terminals are found by a scan.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

public class SerialPortFinder {

    public class Driver {
        private final String mDriverName;
        private final String mDeviceRoot;

        public Driver(String name, String root) {
            mDriverName = name;
            mDeviceRoot = root;
        }

        public String getName() {
            return mDriverName;
        }

        public Vector<File> getDevices() {
            Vector<File> devices = new Vector<>();
            File root = new File(mDeviceRoot);
            File dir = root.isDirectory() ? root : root.getParentFile();
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(mDeviceRoot) && !file.isDirectory()) devices.add(file);
                }
            }
            return devices;
        }
    }

    public Vector<Driver> getDrivers() throws IOException {
        Vector<Driver> drivers = new Vector<>();
        String table = System.getProperty("serialport.drivers", "/proc/tty/drivers");
        for (String line : Files.readAllLines(Paths.get(table))) {
            String[] w = line.trim().split(" +");
            if (w.length >= 5) drivers.add(new Driver(w[0], w[1]));
        }
        return drivers;
    }
}
