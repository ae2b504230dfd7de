/*
 * Drives a Bluetooth LE reader through Robolectric's Bluetooth shadows from scan to PIN entry,
 * with DeviceEvents standing in for the app's DeviceIntf callbacks. The scan step feeds two
 * results into the registered ScanCallback and expects only the reader back. The connect step
 * gives BT_DEVICE a GATT whose discoverable service has TX, with notify and a config descriptor,
 * and RX, with write. Each later command is carried by relay, which feeds BT_DEVICE's written
 * bytes to a DeviceSimulator in reader role and pushes its reply back as TX change notifications.
 * The steps must run in order, since each reuses the adapter, gatt and simulator of the step
 * before.
 */
package com.briberel.win4pos.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import devicesim.DeviceSimulator;
import util.AppState;

/**
 * A Bluetooth LE reader (jobs 15, 16) as far as Robolectric's Bluetooth shadows go: the scan keeps the
 * reader, BT_DEVICE connects over GATT to the SCS layout, and the device-info request written to
 * RX is answered by the simulated reader through TX notifications; so is the PIN step of SR-E10B.
 */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceEvents events = new DeviceEvents();

    @After
    public void close() {
        // The listener is a static field, so clearing it keeps later tests from receiving this
        // test's callbacks.
        AppState.deviceListener = null;
    }

    @Test
    public void scanConnectAndDeviceInfoOverGatt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("SR-E10B-01");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        // Bluetooth_Scanner is given no listener of its own, so its results reach events only
        // through this static field, which must be set before the scan starts.
        AppState.deviceListener = events.intf;
        new Bluetooth_Scanner().startBleScan();
        // startBleScan registered its callback with the shadow scanner, and the test calls that
        // callback directly.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(other, null, -50, 0));
        scan.onScanResult(1, new ScanResult(reader, null, -40, 0));
        // Of the two results only the reader comes back, as a one-element list in the first
        // argument.
        assertEquals(Collections.singletonList(reader), events.await("onScanResult", 1)[1]);

        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        BluetoothGattService service = new BluetoothGattService(BT_DEVICE.SCS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BT_DEVICE.SCS_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BT_DEVICE.SCS_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(BT_DEVICE.SCS_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BT_DEVICE bt = new BT_DEVICE(app);
        bt.setPayInterface(events.intf);
        bt.connectDevice(reader);
        BluetoothGatt gatt = shadowOf(reader).getBluetoothGatts().get(0);
        // The service must be discoverable before notifyConnection, so that the connect path can
        // find it and report onConnect.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(reader.getAddress());
        assertEquals(reader, events.await("onConnect", 2)[1]);

        // Registers the reader with the manager shadow as a connected GATT device before any
        // command is written.
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, reader);
        // Both streams open the simulator's port: requests are written into it and replies are
        // read back from it.
        try (DeviceSimulator sim = new DeviceSimulator(DeviceSimulator.Role.READER);
             FileOutputStream toSim = new FileOutputStream(sim.port.toFile());
             FileInputStream fromSim = new FileInputStream(sim.port.toFile())) {
            bt.sendCommandGetDeviceInfo();
            relay(gatt, tx, toSim, fromSim);
            DeviceInfoItem info = (DeviceInfoItem) events.await("onDeviceInfo", 2)[1];
            assertEquals(sim.model, info.getModelName());

            bt.sendCommandSendPIN("000000");   // job 16: the SR-E10B PIN step
            relay(gatt, tx, toSim, fromSim);
            // The wrong PIN is reported as false, and the simulator's own PIN is then reported as
            // true.
            assertEquals(false, events.await("onInputPINStatus", 2)[1]);
            bt.sendCommandSendPIN(sim.pin);
            relay(gatt, tx, toSim, fromSim);
            assertEquals(true, events.await("onInputPINStatus", 2)[1]);
        }
    }

    /** The request written to RX goes to the simulated reader; its reply comes back as TX notifications. */
    private static void relay(BluetoothGatt gatt, BluetoothGattCharacteristic tx, FileOutputStream toSim, FileInputStream fromSim) throws Exception {
        // Only the latest write to the gatt is forwarded, so each command must be relayed before
        // the next one is sent.
        toSim.write(shadowOf(gatt).getLatestWrittenBytes());
        byte[] reply = new byte[1024];
        int n = 0;
        while (n < 9 || n < 12 + ((reply[7] & 0xFF) << 8 | reply[8] & 0xFF)) n += fromSim.read(reply, n, reply.length - n);
        for (int off = 0; off < n; off += 20) {   // notifications of 20 bytes, as the reader sends them
            // A 62-byte reply goes out as 20, 20, 20 and 2 bytes, and Math.min cuts the last slice
            // short.
            tx.setValue(Arrays.copyOfRange(reply, off, Math.min(n, off + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        }
    }
}
