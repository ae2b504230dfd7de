/*
 * Drives a USB_PAD set to serial mode against the pad-role simulator. Setup scans, connects to the
 * simulator's port and waits for the logon's device info. The tests check that info, the pad init
 * echo, and a signature request whose strokes and final signature arrive as events.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicesim.DeviceSimulator;
import util.AppState;

/** A sign pad on a serial port (jobs 17, 43), against the device simulator. */
@RunWith(RobolectricTestRunner.class)
public class SerialPadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceEvents events = new DeviceEvents();
    private DeviceSimulator sim;
    private USB_PAD pad;
    private DeviceInfoItem info;

    @Before
    public void logOn() throws Exception {
        sim = new DeviceSimulator(DeviceSimulator.Role.PAD);
        pad = new USB_PAD(app);
        pad.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
        pad.setPayInterface(events.intf);
        pad.startScan(false);
        events.await("onSerialPortResult", 5);
        pad.connectDevice(sim.portName);
        // Only one onDeviceInfo is awaited here, whereas the CAT setup waits for two.
        info = (DeviceInfoItem) events.await("onDeviceInfo", 10)[1];
    }

    @After
    public void close() {
        try {
            pad.destroyConnecter();
        } finally {
            sim.close();
            AppState.deviceListener = null;
        }
    }

    @Test
    public void logonReportsThePadAndInitAnswers() throws Exception {
        assertEquals(sim.serial, info.getDongleSerial());
        assertEquals(sim.model, info.getModelName());
        assertEquals(sim.portName, info.getPortName());

        pad.sendCommandPadInit("KEY01");
        // The key given to the init request comes back unchanged in the onSignPadInit event.
        assertEquals("KEY01", events.await("onSignPadInit", 5)[1]);
    }

    @Test
    public void signRequestDrawsTheStrokesAndReturnsTheSignature() throws Exception {
        pad.sendCommandPadSignRequest("0001234567", "000001004", "410", "", "", "", "0001");
        // signPoints holds x, y pairs, so the loop steps by two and expects one onDrawSign per
        // pair, in the same order.
        for (int i = 0; i < sim.signPoints.length; i += 2) {
            Object[] draw = events.await("onDrawSign", 5);
            assertArrayEquals(new Object[]{sim.signPoints[i], sim.signPoints[i + 1]}, new Object[]{draw[1], draw[2]});
        }
        String signed = (String) events.await("onSigned", 5)[1];
        assertTrue(signed, signed.startsWith("00S1") && signed.endsWith("0A140B160D19"));
        // The expected length is 4 + 32 + 12 = 48: the four-character prefix, 32 characters
        // between, and the 12-character ending checked above.
        assertEquals(4 + 32 + 12, signed.length());
        // The simulator must also have received an 04 frame during the exchange.
        assertTrue(sim.received.contains("04"));
    }
}
