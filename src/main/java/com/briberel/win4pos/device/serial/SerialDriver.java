/*
 * Lists the serial device files reported by SerialPortFinder, collecting each device's name and
 * its File once, in the constructor, into two lists that share indexes.
 */
package com.briberel.win4pos.device.serial;

import android_serialport_api.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class SerialDriver {
    String TAG = "SerialDriver";
    private ArrayList<String> portNameList = new ArrayList<>();
    private ArrayList<File> serialPortList = new ArrayList<>();
    private Vector<SerialPortFinder.Driver> portDriver;
    private Vector<File> portName;

    public SerialDriver() throws IOException {
        // Needs the finder to report at least six drivers, otherwise get(5) throws before any list
        // is filled.
        portDriver = new SerialPortFinder().getDrivers();
        // The serial ports are taken from the sixth driver reported by the finder
        portName = portDriver.get(5).getDevices();

        for (int i = 0; i < portName.size(); i++) {
            String mPort = portName.get(i).getName();
            portNameList.add(mPort);
            serialPortList.add(portName.get(i));
        }
    }

    /**
     * Returns the field itself, so the entry at index i matches getSerialPortList().get(i).
     */
    public ArrayList<String> getSerialNameList() {
        return portNameList;
    }

    public ArrayList<File> getSerialPortList() {
        return serialPortList;
    }
}
