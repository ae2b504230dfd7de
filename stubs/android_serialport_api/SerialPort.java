// Stand-in for android-serialport-api's SerialPort (a JNI library that is not served): it opens the
// tty file with plain file streams. The baud rate and flags are taken but not applied; on a
// pseudo-terminal (the device simulator's, made with socat) there is no line speed to set.
// /dev/NAME of a port that is not there opens the port of that name in the driver table of the
// system property "serialport.drivers" (the device simulator's), as a scan would find it.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists() && System.getProperty("serialport.drivers") != null) {
            for (SerialPortFinder.Driver driver : new SerialPortFinder().getDrivers()) {
                for (File port : driver.getDevices()) {
                    if (port.getName().equals(device.getName())) device = port;
                }
            }
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /** False when the port is closed or the write fails. */
    public synchronized boolean write(byte[] data) {
        if (mFileOutputStream == null) return false;
        try {
            mFileOutputStream.write(data);
            mFileOutputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes both streams; the port can't be used afterwards. */
    public synchronized void clearFileStream() {
        try {
            if (mFileInputStream != null) mFileInputStream.close();
            if (mFileOutputStream != null) mFileOutputStream.close();
        } catch (IOException ignored) {
        }
        mFileInputStream = null;
        mFileOutputStream = null;
    }

    public void close() {
        clearFileStream();
    }
}
