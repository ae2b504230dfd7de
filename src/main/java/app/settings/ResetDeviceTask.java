/*
 * Discards the selected, unsaved device entry. The entry is removed, the pending session is
 * released and cleared, the device popup is closed, the first entry is selected and the list is
 * refreshed. Unlike RemoveDeviceTask, it leaves AppState.deviceSessions and the database
 * unchanged.
 */
package app.settings;

public final class ResetDeviceTask implements Runnable {
    public final DeviceSettingFragment screen;

    public ResetDeviceTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        String tag = this.screen.TAG;
        int index = this.screen.selectedIndex;
        if (this.screen.addedDevices != null && this.screen.addedDevices.size() > 0) {
            // The index is not checked against the list size, so selectedIndex must point at an
            // existing entry.
            this.screen.addedDevices.remove(this.screen.selectedIndex);
        }
        if (this.screen.currentDevice != null) {
            this.screen.currentDevice.release();
        }
        this.screen.currentDevice = null;
        if (this.screen.devicePopup != null) {
            this.screen.deviceSetMainFrame.removeView(this.screen.devicePopup);
            this.screen.devicePopup = null;
        }
        if (this.screen.addedDevices != null && this.screen.addedDevices.size() > 0) {
            this.screen.selectedIndex = 0;
            this.screen.deviceListAdapter.notifyDataSetChanged();
        }
        this.screen.refreshDeviceList();
        String tagAfter = this.screen.TAG;
        int indexAfter = this.screen.selectedIndex;
    }
}
