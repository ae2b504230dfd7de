package app.settings;

/**
 * Removes the card reader list popup; ScanListTask queues this after a connect attempt.
 */
public final class RemoveScanViewTask implements Runnable {
    public final DeviceSettingFragment owner;

    public void run() {
        this.owner.deviceSetMainFrame.removeView(this.owner.cardReaderPopup);
    }

    public RemoveScanViewTask(DeviceSettingFragment owner) {
        this.owner = owner;
    }

}
