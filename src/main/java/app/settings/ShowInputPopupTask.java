/*
 * Shows a fresh input popup on the device settings screen. Any open one is removed first, so only
 * one is attached. A new InputDialogView gets the screen's font size, its cancel and confirm
 * buttons report clicks to the fragment, and it is added to the main frame.
 */
package app.settings;

import android.widget.Button;

import com.briberel.win4pos.R;
import app.ui.popup.InputDialogView;

public final class ShowInputPopupTask implements Runnable {
    public final DeviceSettingFragment screen;

    public ShowInputPopupTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (this.screen.pinInputPopup != null) {
            this.screen.deviceSetMainFrame.removeView(this.screen.pinInputPopup);
            this.screen.pinInputPopup = null;
        }
        this.screen.pinInputPopup = new InputDialogView(this.screen.activity);
        this.screen.pinInputPopup.setFontSize(this.screen.fontSize);
        InputDialogView inputDialogView = this.screen.pinInputPopup;
        // The fragment itself is the click listener for both buttons.
        DeviceSettingFragment deviceSettingFragment = this.screen.self;
        ((Button) inputDialogView.rootView.findViewById(R.id.btn_input_popup_cancel)).setOnClickListener(deviceSettingFragment);
        ((Button) inputDialogView.rootView.findViewById(R.id.btn_input_popup_confirm)).setOnClickListener(deviceSettingFragment);
        this.screen.deviceSetMainFrame.addView(this.screen.pinInputPopup);
    }
}
