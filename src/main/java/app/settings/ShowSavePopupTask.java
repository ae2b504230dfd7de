/*
 * Shows the save prompt after a device connects. Any open device popup is removed first. A new
 * BaseDialogView, built with the current session's label, shows the connected-and-save message,
 * with its panel height set to 40% of its parent. Both buttons send clicks to the fragment, and
 * the popup is added to the main frame.
 */
package app.settings;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.briberel.win4pos.R;
import app.ui.popup.BaseDialogView;

public final class ShowSavePopupTask implements Runnable {
    public final DeviceSettingFragment screen;

    public ShowSavePopupTask(DeviceSettingFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (this.screen.devicePopup != null) {
            this.screen.deviceSetMainFrame.removeView(this.screen.devicePopup);
            this.screen.devicePopup = null;
        }
        // currentDevice must be set, since its deviceLabel is passed to the popup.
        this.screen.devicePopup = new BaseDialogView(this.screen.activity, this.screen.currentDevice.deviceLabel);
        this.screen.devicePopup.setFontSize(this.screen.fontSize);
        BaseDialogView baseDialogView = this.screen.devicePopup;
        DeviceSettingFragment deviceSettingFragment = this.screen.self;
        ((TextView) baseDialogView.rootView.findViewById(R.id.txt_message)).setText("장치가 연결 되었습니다\n\n저장 하시겠습니까?");
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) baseDialogView.rootView.findViewById(R.id.linear_popup).getLayoutParams();
        // matchConstraintPercentHeight 0.4 makes the panel 40% of its parent's height when its
        // height uses a percent constraint.
        param.matchConstraintPercentHeight = 0.4f;
        baseDialogView.rootView.findViewById(R.id.linear_popup).setLayoutParams(param);
        baseDialogView.rootView.findViewById(R.id.btn_popup_cancel).setOnClickListener(deviceSettingFragment);
        baseDialogView.rootView.findViewById(R.id.btn_popup_confirm).setOnClickListener(deviceSettingFragment);
        this.screen.deviceSetMainFrame.addView(this.screen.devicePopup);
    }
}
