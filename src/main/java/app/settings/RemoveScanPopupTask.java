package app.settings;

/**
 * Removes scanPopup from deviceSetMainFrame, mirroring RemoveCardReaderPopupTask for the other popup.
 */
public final class RemoveScanPopupTask implements Runnable {
    public final DeviceSettingFragment owner;

    public void run() {
        this.owner.deviceSetMainFrame.removeView(this.owner.scanPopup);
    }

    public RemoveScanPopupTask(DeviceSettingFragment owner) {
        this.owner = owner;
    }

}
