/*
 * Deletes the selected device from the settings screen. A saved device is taken out of
 * AppState.deviceSessions, its USB or Bluetooth connector is destroyed and its DEVICE_DATA_LIST
 * row is deleted. Then the list entry at the same index is removed and the selection resets to the
 * first entry. The current session becomes the first saved one, or is destroyed when none remain.
 * Finally the BLE scan is stopped if a Bluetooth session is left, and the list is redrawn.
 */
package app.settings;

import com.briberel.win4pos.device.DeviceConnector;
import app.db.DeviceDataDb;
import app.payment2.DeviceSession;
import util.AppState;

public final class RemoveDeviceTask implements Runnable {
    public final DeviceSettingFragment screen;

    public RemoveDeviceTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        DeviceSettingFragment screen = this.screen;
        String tag = screen.TAG;
        int deviceCount = AppState.deviceSessions.size();
        int index = screen.selectedIndex;
        boolean hasBluetoothDevice = false;
        // An index at or past the session count points at an entry that was never saved, so only
        // the list entry is removed below. For example, 2 sessions with index 2 skip this block.
        if (deviceCount > index) {
            DeviceSession removed = AppState.deviceSessions.remove(index);
            if (removed.connector != null) {
                if (removed.deviceLabel.equals("USB")) {
                    removed.connector.destroyConnecter();
                } else if (removed.deviceLabel.equals("BLUETOOTH")) {
                    removed.connector.destroyConnecter();
                }
            }
            DeviceDataDb db = new DeviceDataDb(screen.appContext);
            db.open();
            // The row is matched on all eleven stored columns, in the order of the placeholders,
            // so it is deleted only if every value equals what SaveDeviceTask wrote.
            String[] whereArgs = {removed.vendorName, removed.deviceLabel, removed.deviceVersion, removed.dongleSerial,
                    removed.hwType, removed.chipSerialNum, removed.modelName, removed.baudRate,
                    removed.bluetoothName, removed.ipAddress, removed.portNumber};
            db.database.delete("DEVICE_DATA_LIST",
                    "DeviceType=? AND ConnectType=? AND Firmware_Version=? AND DeviceSerialNumber=? AND DeviceHWType=? AND ChipSerialNumber=? AND DeviceDeviceName=? AND DeviceBaudRate=? AND BluetoothName=? AND DeviceIPAddress=? AND DevicePortNumber=?",
                    whereArgs);
            db.close();
        }
        if (screen.addedDevices.size() > 0) {
            // This uses selectedIndex as read before the reset below, so the session and the entry
            // removed share one index.
            screen.addedDevices.remove(screen.selectedIndex);
            screen.deviceListAdapter.notifyDataSetChanged();
        }
        // Whatever was selected before, the first entry is selected afterwards.
        screen.selectedIndex = 0;
        if (AppState.deviceSessions.size() > 0) {
            screen.currentDevice = AppState.deviceSessions.get(screen.selectedIndex);
        } else {
            DeviceSession current = screen.currentDevice;
            if (current != null) {
                DeviceConnector connector = current.connector;
                if (connector != null) {
                    connector.destroyConnecter();
                }
                screen.currentDevice = null;
            }
        }
        // The BLE scan is stopped when a Bluetooth device is still registered.
        for (DeviceSession session : AppState.deviceSessions) {
            if ("BLUETOOTH".equals(session.deviceLabel)) {
                hasBluetoothDevice = true;
                break;
            }
        }
        if (hasBluetoothDevice) {
            AppState.bluetoothScanner.stopBleScan();
        }
        screen.refreshDeviceList();
    }
}
