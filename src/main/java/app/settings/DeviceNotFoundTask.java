/*
 * Runs when a device search finds nothing. It shows a waiting message unless the current session's
 * label contains "SERIAL", then closes the sign pad popup if one is open.
 */
package app.settings;

import com.briberel.win4pos.WIN4POS_SET;

public final class DeviceNotFoundTask implements Runnable {
    public final DeviceSettingFragment screen;

    public DeviceNotFoundTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        // currentDevice and its deviceLabel must be set here; both "SERIAL" and "CAT_SERIAL"
        // labels skip the message.
        boolean contains = this.screen.currentDevice.deviceLabel.contains("SERIAL");
        DeviceSettingFragment deviceSettingFragment = this.screen;
        if (!contains) {
            ((WIN4POS_SET) this.screen.getActivity()).showMessage("연결된 장치를 찾고 있습니다\n잠시만 기다려 주십시오.", true);
        }
        if (this.screen.signPadPopup != null) {
            this.screen.deviceSetMainFrame.removeView(deviceSettingFragment.signPadPopup);
            this.screen.signPadPopup = null;
        }
    }
}
