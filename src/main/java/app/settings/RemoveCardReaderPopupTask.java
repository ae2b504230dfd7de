/*
 * Detaches the owner's card reader popup from the device settings frame; ScanListTask posts it to
 * the UI thread after handling a selected device.
 */
package app.settings;

public final class RemoveCardReaderPopupTask implements Runnable {
    public final DeviceSettingFragment owner;

    public void run() {
        this.owner.deviceSetMainFrame.removeView(this.owner.cardReaderPopup);
    }

    public RemoveCardReaderPopupTask(DeviceSettingFragment owner) {
        this.owner = owner;
    }

}
