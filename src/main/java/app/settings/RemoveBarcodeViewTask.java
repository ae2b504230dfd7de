package app.settings;

/**
 * Removes scanPopup from deviceSetMainFrame, mirroring RemoveScanViewTask for the other popup.
 */
public final class RemoveBarcodeViewTask implements Runnable {
    public final DeviceSettingFragment owner;

    public void run() {
        this.owner.deviceSetMainFrame.removeView(this.owner.scanPopup);
    }

    public RemoveBarcodeViewTask(DeviceSettingFragment owner) {
        this.owner = owner;
    }

}
