/*
 * Checks that CAT_DEVICE, given a loopback address and the port a simulated CAT terminal listens
 * on, reads the terminal's details and reports them through onDeviceInfo. The model, serial and
 * port must match the simulator's values, and isConnected must be set afterwards.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicesim.DeviceSimulator;
import util.AppState;

/** A CAT terminal over Ethernet (job 18): FDK_Module reads its information over TCP. */
@RunWith(RobolectricTestRunner.class)
public class CatEthernetTest {

    @Test
    public void checkConnectDeviceReportsTheTerminal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceEvents events = new DeviceEvents();
        try (DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.CAT)) {
            int port = sim.listenTcp();
            CAT_DEVICE cat = new CAT_DEVICE(app, app);
            cat.setPayInterface(events.intf);
            // The port is passed as text, and the same text is expected back from getPort.
            cat.checkConnectDevice("127.0.0.1", String.valueOf(port));
            DeviceInfoItem info = (DeviceInfoItem) events.await("onDeviceInfo", 1)[1];
            assertEquals(sim.model, info.getModelName());
            assertEquals(sim.serial, info.getChipSerialNum());
            assertEquals(String.valueOf(port), info.getPort());
            assertEquals(true, cat.isConnected);
        } finally {
            // It is cleared in finally so that a failed assertion still leaves the static listener
            // empty for later tests.
            AppState.deviceListener = null;
        }
    }
}
