package app.settings;

public final class RemoveViewTask implements Runnable {
    public final DeviceSettingFragment owner;

    public RemoveViewTask(DeviceSettingFragment fragment) {
        this.owner = fragment;
    }
    @Override
    public void run() {
        // Removes the PIN popup once; clearing the field makes later runs do nothing.
        if (owner.pinInputPopup != null) {
            owner.deviceSetMainFrame.removeView(owner.pinInputPopup);
            owner.pinInputPopup = null;
        }
    }
}
