/*
 * Closes the screen's device popup if one is shown and clears the reference, so later popup checks
 * see it as gone.
 */
package app.settings;

public final class DismissPopupTask implements Runnable {
    public final DeviceSettingFragment screen;

    public DismissPopupTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (this.screen.devicePopup != null) {
            this.screen.deviceSetMainFrame.removeView(this.screen.devicePopup);
            this.screen.devicePopup = null;
        }
    }
}
