/*
 * Drives a USB_DEVICE set to serial mode against the reader-role simulator. Setup checks that the
 * simulator's port shows up in the scan, connects to it and keeps the reported device info. The
 * tests cover the info and status replies, the verify exchange and the row it writes to
 * VerifyDatabase, and a card request answered with an IC-card frame. A last test checks that a
 * reply with a bad check byte is dropped and that an event frame is reported as an event.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.db.VerifyDatabase;
import devicesim.DeviceSimulator;
import util.AppState;

/** A card reader on a serial port (jobs 14, 20, 21), against the device simulator. */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceEvents events = new DeviceEvents();
    private DeviceSimulator sim;
    private USB_DEVICE reader;
    private DeviceInfoItem info;

    @Before
    public void connect() throws Exception {
        sim = new DeviceSimulator(DeviceSimulator.Role.READER);
        reader = new USB_DEVICE(app, app);
        reader.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
        reader.setPayInterface(events.intf);
        reader.startScan();
        // Element 1 of the scan event is the port list, and the assertion fails setup when the
        // simulator's port is missing from it.
        ArrayList<?> ports = (ArrayList<?>) events.await("onSerialPortResult", 5)[1];
        assertTrue(ports.contains(sim.portName));
        reader.connectDevice(sim.portName);
        info = (DeviceInfoItem) events.await("onDeviceInfo", 10)[1];
    }

    @After
    public void close() {
        try {
            reader.destroyConnecter();
        } finally {
            sim.close();
            AppState.deviceListener = null;
        }
    }

    @Test
    public void connectsAtTheFirstBaudRateAndReportsInfoAndStatus() throws Exception {
        assertEquals(sim.model, info.getModelName());
        assertEquals(sim.serial, info.getDongleSerial());
        // A baud rate of 9600 shows the connection held at the first rate tried.
        assertEquals(9600, info.getBaudRate());
        assertEquals(sim.portName, info.getPortName());

        reader.sendCommandGetDeviceStatus();
        DeviceInfoItem status = (DeviceInfoItem) events.await("onDeviceStatus", 5)[1];
        assertEquals(sim.version, status.getDeviceVersion());
    }

    @Test
    public void verifyStoresARowAndReports() throws Exception {
        reader.sendCommandCheckVerify();
        Object[] verify = events.await("onVerify", 5);
        assertEquals(true, verify[1]);

        VerifyDatabase db = new VerifyDatabase(app);
        db.open();
        // The row is looked up by today's date and the port, and exactly one is expected;
        // try-with-resources closes the Cursor before finally closes the database.
        try (Cursor rows = db.queryVerify(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), sim.portName)) {
            assertEquals(1, rows.getCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void cardRequestIsAnsweredWithAnIcCardRead() throws Exception {
        reader.sendCommandRequestCardData("00000001", false, true, false, false, false, "1004", "000001", "", "0000000000");
        Object[] pay = events.await("onICCardPay", 5);
        byte[] frame = (byte[]) pay[1];
        // Bytes 19 and 20 of the frame hold the track length as two ASCII digits, and the Base64
        // track starts at byte 21; for example, "24" there means bytes 21 to 44 are decoded.
        int trackLength = Integer.parseInt(new String(frame, 19, 2));
        String track = new String(Base64.decode(new String(frame, 21, trackLength), Base64.NO_WRAP));
        // The decoded track must begin with the card number followed by '='.
        assertTrue(track, track.startsWith(sim.cardNumber + "="));
        assertEquals(sim.model, ((DeviceInfoItem) pay[2]).getModelName());
    }

    @Test
    public void replyWithBadCheckByteIsNotTakenAndE0FrameIsAnEvent() throws Exception {
        sim.badCheck = true;
        reader.sendCommandGetDeviceStatus();
        // A timed-out await gives null, so this asserts that the reply with the bad check byte
        // raised no status event within two seconds.
        assertNull(events.await("onDeviceStatus", 2));

        sim.eventCode = 753672;
        reader.sendCommandGetDeviceStatus();
        DeviceEventItem event = (DeviceEventItem) events.await("onDeviceEventMessage", 5)[1];
        assertEquals(753672, event.getState());
        // The event frame raises onDeviceEventMessage only, with no status event alongside it.
        assertNull(events.await("onDeviceStatus", 1));
    }
}
