package com.briberel.win4pos.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.util.EnumSet;

/**
 * One serial port of a USB device, as the connectors use it: open on a connection, set the line,
 * write, and read through a SerialInputOutputManager. Drivers: HID, FTDI and Prolific.
 */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    enum ControlLine { RTS, CTS, DTR, DSR, CD, RI }

    UsbSerialDriver getDriver();

    UsbDevice getDevice();

    UsbEndpoint getReadEndpoint();

    UsbEndpoint getWriteEndpoint();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    EnumSet<ControlLine> getControlLines() throws IOException;

    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
}
