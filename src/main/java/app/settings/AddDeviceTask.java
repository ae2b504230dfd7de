/*
 * Adds a device of the chosen kind to the device settings screen and prepares it for connection.
 * The task closes the add popup and refuses the add when the "리더기" entries already reach
 * maxDeviceCount. Otherwise it either appends a new list entry or reuses the last unsaved one. It
 * then selects that entry, gives the screen a fresh DeviceSession whose connector is picked from
 * the device name, and resets the status area to the not-connected state. Saving happens later in
 * SaveDeviceTask, which adds the session to AppState.deviceSessions.
 */
package app.settings;

import android.view.View;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;
import app.payment2.DeviceSession;
import util.AppState;

public final class AddDeviceTask implements Runnable {
    public final String deviceName;
    public final DeviceSettingFragment screen;

    public AddDeviceTask(DeviceSettingFragment screen, String deviceName) {
        this.screen = screen;
        this.deviceName = deviceName;
    }

    @Override
    public final void run() {
        int readerCount = 0;
        DeviceSettingFragment screen = this.screen;
        // The popup is removed before the limit check, so it closes even when the add is refused.
        screen.deviceSetMainFrame.removeView(screen.addDevicePopup);
        for (DeviceSettingFragment.DeviceEntry entry : screen.addedDevices) {
            if ("리더기".equals(entry.name)) {
                readerCount++;
            }
        }
        // Only equality is tested. With maxDeviceCount 2 and two "리더기" entries, the add stops here
        // with a toast and leaves the list, selection and current session as they were.
        if (screen.maxDeviceCount == readerCount) {
            ((WIN4POS_SET) screen.getActivity()).showToastMessage(0, "리더기 갯수는 2개를 초과 할 수 없습니다.");
            return;
        }
        // Equal counts mean every listed entry already has a saved session, so a new entry is
        // appended: 2 sessions and 2 entries give a third entry. With 2 sessions and 3 entries the
        // last entry is still unsaved, so its pending session is released and the entry is renamed
        // instead of adding another.
        if (AppState.deviceSessions.size() == screen.addedDevices.size()) {
            DeviceSettingFragment.DeviceEntry entry = new DeviceSettingFragment.DeviceEntry();
            entry.name = this.deviceName;
            screen.addedDevices.add(entry);
        } else {
            if (screen.currentDevice != null) {
                screen.currentDevice.release();
            }
            screen.currentDevice = null;
            if (1 <= screen.addedDevices.size()) {
                screen.addedDevices.get(screen.addedDevices.size() - 1).name = this.deviceName;
            }
        }
        // The new or renamed entry is always the last one, so it becomes the selection.
        screen.selectedIndex = screen.addedDevices.size() - 1;
        screen.deviceListAdapter.notifyDataSetChanged();
        screen.currentDevice = new DeviceSession();
        screen.currentDevice.vendorName = AppState.deviceTypeMap.get(this.deviceName);
        // Names other than these three leave the session without a connector and keep the previous
        // connectType.
        if (this.deviceName.equals("리더기")) {
            screen.connectType = "USB";
            // Only the sign pad shows the test button.
            screen.connectDeviceTestButton.setVisibility(View.INVISIBLE);
            screen.currentDevice.setConnector(new USB_DEVICE(screen.appContext, screen.activity));
            screen.connectTypeButton.setBackgroundResource(R.drawable.btn_device_set_usb_click);
        } else if (this.deviceName.equals("사인패드")) {
            screen.connectType = "USB";
            screen.connectDeviceTestButton.setVisibility(View.VISIBLE);
            screen.currentDevice.setConnector(new USB_PAD(screen.appContext));
            screen.connectTypeButton.setBackgroundResource(R.drawable.btn_device_set_usb_click);
        } else if (this.deviceName.equals("CAT")) {
            screen.connectType = "CAT";
            screen.connectDeviceTestButton.setVisibility(View.INVISIBLE);
            screen.currentDevice.setConnector(new CAT_DEVICE(screen.appContext, screen.activity));
            screen.connectTypeButton.setBackgroundResource(R.drawable.btn_device_set_wifi_click);
        }
        // The session label copies connectType, which SaveDeviceTask later uses to choose which
        // fields to fill.
        screen.currentDevice.deviceLabel = screen.connectType;
        // Until a search connects, the screen shows a red status, a not-connected message and the
        // search button.
        screen.noDeviceFrame.setVisibility(View.GONE);
        screen.connectOnOffFrame.setBackgroundResource(R.drawable.device_set_status_red);
        screen.deviceDetailText.setText("장치와 연결 되어 있지 않습니다.");
        screen.connectSearchButton.setVisibility(View.VISIBLE);
        screen.updateConnectTypeLayout(this.deviceName);
    }
}
