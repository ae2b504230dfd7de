/*
 * Turns the pending session on the device settings screen into a saved device. The task closes the
 * save popup and stops with a failure toast when there is no current session. A CAT connection
 * first wipes every stored device row, the connectors of connected sessions and the non-CAT list
 * entries. The task then copies the fields used by the current connection type from deviceInfo
 * into the session and writes them as one DEVICE_DATA_LIST row. It adds the session to
 * AppState.deviceSessions and shows the connected-device buttons and info. A USB pad with MST gets
 * an MST command, and one Bluetooth model opens the PIN input popup.
 */
package app.settings;

import android.content.ContentValues;
import android.view.View;
import android.widget.Toast;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.Iterator;

import app.db.DeviceDataDb;
import app.payment2.DeviceSession;
import util.AppState;
import app.payment.core.StringUtils;

/**
 * Saves the session from the settings popup. It writes a DEVICE_DATA_LIST row and adds the session
 * to AppState.deviceSessions.
 */
public final class SaveDeviceTask implements Runnable {
    public final DeviceSettingFragment screen;

    public SaveDeviceTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (this.screen.devicePopup != null) {
            this.screen.deviceSetMainFrame.removeView(this.screen.devicePopup);
            this.screen.devicePopup = null;
        }
        // Returning here, after the popup is closed, saves nothing and leaves the rest of the
        // screen unchanged.
        if (this.screen.currentDevice == null) {
            Toast.makeText(this.screen.activity, "저장에 실패 했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A CAT device replaces every other registered device.
        if (this.screen.connectType.equals("CAT")) {
            DeviceDataDb db = new DeviceDataDb(this.screen.appContext);
            db.open();
            // Every stored device row is cleared before the CAT device's row is inserted below.
            db.database.execSQL("DELETE FROM DEVICE_DATA_LIST");
            db.close();
            // Only entries named "CAT" stay in the list, including the one being saved.
            Iterator<DeviceSettingFragment.DeviceEntry> iterator = this.screen.addedDevices.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().name.equals("CAT")) {
                    iterator.remove();
                }
            }
            if (AppState.deviceSessions.size() > 0) {
                for (DeviceSession deviceSession : AppState.deviceSessions) {
                    // Only connected USB and Bluetooth connectors are destroyed; the clear below
                    // drops the other sessions without destroying them.
                    if (deviceSession.connector != null && deviceSession.connector.isConnected()) {
                        if (deviceSession.deviceLabel.equals("BLUETOOTH")) {
                            deviceSession.connector.destroyConnecter();
                        } else if (deviceSession.deviceLabel.equals("USB")) {
                            deviceSession.connector.destroyConnecter();
                        }
                    }
                }
            }
            AppState.deviceSessions.clear();
            // The list now holds only CAT entries, so the selection goes back to the first one.
            this.screen.selectedIndex = 0;
            this.screen.deviceListAdapter.notifyDataSetChanged();
        }
        DeviceDataDb db2 = new DeviceDataDb(this.screen.appContext);
        db2.open();
        // With no deviceInfo, the session keeps the values it already had, and the row below
        // stores them as they are.
        if (this.screen.deviceInfo != null) {
            // Each connection type copies the fields it uses from deviceInfo, sets the others to
            // "", and sets deviceLabel to the type, so the row's columns match the connection. A
            // type not listed here leaves the session unchanged.
            if (this.screen.connectType.equals("USB")) {
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.portName = "";
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = item.getDongleSerial();
                session.hwType = item.getHWType();
                session.modelName = item.getModelName();
                // The baud rate is turned into a string by concatenation, so 115200 is stored as
                // "115200".
                session.baudRate = "" + item.getBaudRate();
                session.chipSerialNum = item.getChipSerialNum();
                session.enableFunc = item.getEnableFunc();
                session.bluetoothName = "";
                session.ipAddress = "";
                session.portNumber = "";
                session.deviceLabel = "USB";
            } else if (this.screen.connectType.equals("BLUETOOTH")) {
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.getClass();
                session.bluetoothName = item.getBluetoothName();
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = item.getDongleSerial();
                session.hwType = item.getHWType();
                session.modelName = item.getModelName();
                session.baudRate = "";
                session.chipSerialNum = "";
                session.enableFunc = "";
                session.ipAddress = "";
                session.portNumber = "";
                session.portName = "";
                session.deviceLabel = "BLUETOOTH";
            } else if (this.screen.connectType.equals("CAT_USB")) {
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.bluetoothName = "";
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = item.getDongleSerial();
                session.hwType = "";
                session.modelName = item.getModelName();
                session.baudRate = "" + item.getBaudRate();
                session.chipSerialNum = item.getChipSerialNum();
                session.enableFunc = "";
                session.ipAddress = "";
                session.portNumber = "";
                session.deviceLabel = "CAT_USB";
            } else if (this.screen.connectType.equals("CAT_SERIAL")) {
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.getClass();
                item.getPortName();
                session.bluetoothName = "";
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = item.getDongleSerial();
                session.hwType = "";
                session.modelName = item.getModelName();
                session.baudRate = "" + item.getBaudRate();
                session.chipSerialNum = "";
                session.enableFunc = "";
                session.ipAddress = "";
                // The serial port name is stored both as portNumber, which goes to the
                // DevicePortNumber column, and as portName.
                session.portNumber = item.getPortName();
                session.portName = item.getPortName();
                session.deviceLabel = "CAT_SERIAL";
            } else if (this.screen.connectType.equals("CAT")) {
                // A CAT session stores an IP and port from deviceInfo and blanks the serial and
                // Bluetooth fields.
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.bluetoothName = "";
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = "";
                session.hwType = "";
                session.modelName = item.getModelName();
                session.baudRate = "";
                session.chipSerialNum = item.getChipSerialNum();
                session.enableFunc = "";
                session.ipAddress = item.getIp();
                session.portName = "";
                session.portNumber = item.getPort();
                session.deviceLabel = "CAT";
            } else if (this.screen.connectType.equals("SERIAL")) {
                DeviceSession session = this.screen.currentDevice;
                DeviceInfoItem item = this.screen.deviceInfo;
                session.bluetoothName = "";
                session.deviceVersion = item.getDeviceVersion();
                session.dongleSerial = item.getDongleSerial();
                session.hwType = item.getHWType();
                session.modelName = item.getModelName();
                session.baudRate = "" + item.getBaudRate();
                session.chipSerialNum = "";
                session.enableFunc = item.getEnableFunc();
                session.bluetoothName = "";
                session.ipAddress = "";
                session.portNumber = item.getPortName();
                session.portName = item.getPortName();
                session.deviceLabel = "SERIAL";
            }
        }
        DeviceSession info = this.screen.currentDevice;
        ContentValues values = new ContentValues();
        values.put("DeviceType", info.vendorName);
        values.put("ConnectType", info.deviceLabel);
        values.put("Firmware_Version", info.deviceVersion);
        values.put("DeviceSerialNumber", info.dongleSerial);
        values.put("DeviceHWType", info.hwType);
        values.put("ChipSerialNumber", info.chipSerialNum);
        values.put("DeviceDeviceName", info.modelName);
        values.put("DeviceBaudRate", info.baudRate);
        values.put("BluetoothName", info.bluetoothName);
        values.put("DeviceIPAddress", info.ipAddress);
        // An empty value stores "". A number above zero, such as "9100", is stored as is. "0" or a
        // negative number leaves DevicePortNumber out of the row. A non-numeric name, such as a
        // serial port path, makes parseInt throw and is also stored as is.
        if (StringUtils.isEmpty(info.portNumber)) {
            values.put("DevicePortNumber", "");
        } else {
            try {
                if (Integer.parseInt(info.portNumber) > 0) {
                    values.put("DevicePortNumber", info.portNumber);
                }
            } catch (Exception e) {
                values.put("DevicePortNumber", info.portNumber);
            }
        }
        values.put("DeviceEnable", info.enableFunc);
        // readyFlag is written into IsMultiPad as the text "true" or "false".
        if (info.readyFlag) {
            values.put("IsMultiPad", "true");
        } else {
            values.put("IsMultiPad", "false");
        }
        // COLUMN1 records activeFlag as "SUCCESS" or "FAIL"; COLUMN2 to COLUMN5 are always blank.
        values.put("COLUMN1", info.activeFlag ? "SUCCESS" : "FAIL");
        values.put("COLUMN2", "");
        values.put("COLUMN3", "");
        values.put("COLUMN4", "");
        values.put("COLUMN5", "");
        db2.database.insert("DEVICE_DATA_LIST", null, values);
        db2.close();
        // The session is added only after its row is inserted. The session count then matches the
        // list entry count again, which is what AddDeviceTask checks to decide whether to append
        // or reuse an entry.
        AppState.deviceSessions.add(this.screen.currentDevice);
        this.screen.connectSearchButton.setVisibility(View.INVISIBLE);
        this.screen.deviceDeleteButton.setVisibility(View.VISIBLE);
        this.screen.connectDeviceTestButton.setVisibility(View.VISIBLE);
        // The current session must have a connector here, since its state and device info are read
        // for the display.
        this.screen.showDeviceInfo(this.screen.currentDevice.connector.isConnected(), this.screen.currentDevice.connector.getDeviceInfoItem());
        // A USB pad whose vendorName equals AppState.padDeviceType and whose functions include
        // "MST ON/OFF" is sent the MST flag with its hwType. Both branches send false, so
        // readyFlag does not change the command.
        if (this.screen.currentDevice.deviceLabel.equals("USB")) {
            if (this.screen.currentDevice.vendorName.equals(AppState.padDeviceType)) {
                if (this.screen.currentDevice.enableFunc.contains("MST ON/OFF")) {
                    DeviceSession device = this.screen.currentDevice;
                    if (device.readyFlag) {
                        device.connector.sendCommandPadMSTFlag(device.hwType, false);
                    } else {
                        device.connector.sendCommandPadMSTFlag(device.hwType, false);
                    }
                }
            } else if (this.screen.currentDevice.vendorName.equals(AppState.altDeviceType)) {
            }
        } else if ("BLUETOOTH".equals(this.screen.currentDevice.deviceLabel) && this.screen.currentDevice.bluetoothName.contains("SR-E10B")) {
            this.screen.getActivity().runOnUiThread(new ShowInputPopupTask(this.screen));
        }
    }
}
