/*
 * Colours the connection status frame and shows the given message as a short toast.
 */
package app.settings;

import android.widget.Toast;

import com.briberel.win4pos.R;

public final class ShowStatusToastTask implements Runnable {
    public final DeviceSettingFragment owner;
    public final boolean success;
    public final String message;

    public ShowStatusToastTask(DeviceSettingFragment fragment, String text) {
        this.owner = fragment;
        // The only constructor fixes success to false, so run always picks the red status
        // background.
        this.success = false;
        this.message = text;
    }

    @Override
    public void run() {
        if (success) {
            owner.connectOnOffFrame.setBackgroundResource(R.drawable.device_set_status_green);
        } else {
            owner.connectOnOffFrame.setBackgroundResource(R.drawable.device_set_status_red);
        }

        Toast.makeText(owner.context, message, Toast.LENGTH_SHORT).show();
    }
}
