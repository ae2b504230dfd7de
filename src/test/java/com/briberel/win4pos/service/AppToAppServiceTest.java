/*
 * Runs AppToAppService under Robolectric. One test saves a serial reader in DeviceDataDb, binds
 * the service and follows the statuses it publishes through the static AppToAppService.status:
 * first the connect, then a device event, then destroy with the sessions cleared. The other test
 * sends messages through the bound Messenger and checks which message points
 * AppState.deviceListener back at the service. Both tests leave static state behind, so tearDown
 * clears it after each one.
 */
package com.briberel.win4pos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.db.DeviceDataDb;

import devicesim.DeviceSimulator;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import util.AppState;

/** The bound service keeping a saved reader connected and reporting its events (jobs 54, 55). */
@RunWith(RobolectricTestRunner.class)
public class AppToAppServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppToAppService> controller;
    private DeviceSimulator sim;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (sim != null) sim.close();
        // These statics outlive the test, so they are reset here to keep a status or a listener
        // from carrying over into the next test.
        AppToAppService.status = null;
        AppState.deviceListener = null;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each round so that
     * posted work runs; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void savedSerialReaderConnectsReportsAndIsResetOnDestroy() throws Exception {
        sim = new DeviceSimulator(DeviceSimulator.Role.READER);
        DeviceDataDb db = new DeviceDataDb(app);
        db.open();
        ContentValues row = new ContentValues();
        // The row names a serial reader on the simulator's port at 9600, so the bound service has
        // a saved device to connect to.
        row.put("DeviceType", AppState.cardReaderVendor);
        row.put("ConnectType", "SERIAL");
        row.put("DeviceDeviceName", sim.model);
        row.put("DeviceBaudRate", "9600");
        row.put("BluetoothName", "");
        row.put("DevicePortNumber", sim.portName);
        db.database.insert("DEVICE_DATA_LIST", null, row);
        db.close();

        controller = Robolectric.buildService(AppToAppService.class).create();
        controller.get().onBind(new Intent(app, AppToAppService.class));
        // onBind starts the connect, and the status is only set once the service reports it.
        await(() -> AppToAppService.status != null && AppToAppService.status.getValue() != null);
        Bundle status = AppToAppService.status.getValue();
        assertEquals(10000, status.getInt("code"));
        assertEquals(sim.model + " 가 연결 되었습니다.", status.getString("message"));
        // a device event (IC card inserted) reaches the client as code 700001
        sim.eventCode = 753672;
        // The status is requested through the first session's connector, so the simulator's event
        // frame reaches the client through the service's status.
        AppState.deviceSessions.get(0).connector.sendCommandGetDeviceStatus();
        await(() -> AppToAppService.status.getValue().getInt("code") == 700001);

        controller.destroy();
        controller = null;
        // After destroy the session list is null, not merely empty.
        assertNull(AppState.deviceSessions);
        // one reset when the connect was reported, one on destroy
        await(() -> Collections.frequency(sim.received, "31") == 2);
    }

    @Test
    public void what10001RoutesDeviceCallbacksBackToTheService() throws Exception {
        controller = Robolectric.buildService(AppToAppService.class).create();
        AppToAppService service = controller.get();
        // The listener is cleared after create, so the null check that follows shows message 10000
        // leaves it unset.
        AppState.deviceListener = null;
        Messenger messenger = new Messenger(service.onBind(new Intent(app, AppToAppService.class)));
        // Messages are handled on the main looper, so it is idled after each send before anything
        // is checked.
        messenger.send(Message.obtain(null, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppState.deviceListener);
        messenger.send(Message.obtain(null, 10001));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, AppState.deviceListener);
    }
}
