/*
 * Removes the PIN popup view from the owner's main frame and nulls the reference, so a repeated
 * run does nothing.
 */
package app.settings;

public final class RemovePinPopupTask implements Runnable {
    public final DeviceSettingFragment owner;

    public RemovePinPopupTask(DeviceSettingFragment fragment) {
        this.owner = fragment;
    }
    @Override
    public void run() {
        if (owner.pinInputPopup != null) {
            owner.deviceSetMainFrame.removeView(owner.pinInputPopup);
            owner.pinInputPopup = null;
        }
    }
}
