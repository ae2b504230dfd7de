/*
 * Drives a CAT_DEVICE over a simulated serial port and checks what reaches its pay interface.
 * Setup scans the ports, connects to the simulator's port and waits until device info has been
 * reported twice. The tests then run card payments and cancels through pay, and watch how NAKed
 * frames are resent. Results come back as arrays from DeviceEvents.await, and sim.received lists
 * what the simulator got, so counts in it show how often a request was sent.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import amount.Amount;
import app.payment2.ResponseParser;
import devicesim.DeviceSimulator;
import util.AppState;

/** A CAT terminal on a serial port (jobs 19, 47), its cancels and its NAK limit, against the device simulator. */
@RunWith(RobolectricTestRunner.class)
public class SerialCatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceEvents events = new DeviceEvents();
    private DeviceSimulator sim;
    private CAT_DEVICE cat;
    private DeviceInfoItem info;

    @Before
    public void connect() throws Exception {
        sim = new DeviceSimulator(DeviceSimulator.Role.CAT);
        cat = new CAT_DEVICE(app, app);
        cat.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
        cat.setPayInterface(events.intf);
        cat.startScan();
        events.await("onSerialPortResult", 5);
        // The scan result is awaited before connectDevice, but the port to connect is taken from
        // the simulator, not from the scan list.
        cat.connectDevice(sim.portName);
        info = (DeviceInfoItem) events.await("onDeviceInfo", 15)[1];
        events.await("onDeviceInfo", 15);   // reported twice (baud search and EOT): the exchange is over
    }

    @After
    public void close() {
        try {
            cat.destroyConnecter();
        } finally {
            sim.close();
            AppState.deviceListener = null;
        }
    }

    @Test
    public void answersDeviceInfoAndACardPayment() throws Exception {
        assertEquals(sim.serial, info.getDongleSerial());

        ResponseParser parser = pay(true, new HashMap<>());
        assertEquals("0000", parser.code);
        assertEquals("1004", parser.amount);
        // The approved payment must show D6 exactly once in what the simulator received, so the
        // request went out without a resend.
        assertEquals(1, Collections.frequency(sim.received, "D6"));
    }

    @Test
    public void cancelsOnlyTheApprovalsItIssued() throws Exception {
        HashMap<String, String> cancel = new HashMap<>();
        cancel.put("APPROVAL_NUM_CANCEL", "99999999");
        cancel.put("APPROVAL_DATE_CANCEL", today);
        // A cancel naming an approval number the terminal never issued is refused with 7001.
        assertEquals("7001", pay(false, cancel).code);

        // Cancelling an approval the terminal really issued succeeds once; sending the same cancel
        // a second time is refused again with 7001, so a duplicate cancel is not accepted.
        cancel.put("APPROVAL_NUM_CANCEL", pay(true, new HashMap<>()).authCode);
        assertEquals("0000", pay(false, cancel).code);
        assertEquals("7001", pay(false, cancel).code);
    }

    /**
     * Although it is declared after the tests, this field is set with the other fields when the
     * instance is built, before connect runs; pay sends it as the sale date and the cancel test as
     * the approval date.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** A card sale (or cancel) of 1004 on the CAT; its answer. */
    private ResponseParser pay(boolean approval, HashMap<String, String> extra) throws Exception {
        // A dynamic proxy implements Amount: getTotal answers 1004 and other methods answer
        // BigDecimal.ZERO, which is why the approved sale reports amount 1004.
        Amount amount = (Amount) Proxy.newProxyInstance(Amount.class.getClassLoader(), new Class<?>[]{Amount.class},
                (p, m, a) -> m.getName().equals("getTotal") ? new BigDecimal(1004) : BigDecimal.ZERO);
        cat.sendCommandRequestCardDataTerminal("CARD", approval, "1234567890", 0, amount, today, extra);
        return (ResponseParser) events.await("onTerminalPay", 10)[2];
    }

    @Test
    public void framesNakedThreeTimesEndInError7006() throws Exception {
        // Five NAKs are more than the three resends allowed, so the request never gets through.
        sim.naks = 5;
        cat.sendCommandGetDeviceInfo();
        assertEquals(-7006, events.await("onTerminalError", 10)[1]);
        // One first send plus three resends gives four IS frames before -7006 is reported.
        assertEquals(1 + 3, Collections.frequency(sim.received, "IS"));
    }
}
