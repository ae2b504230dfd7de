/*
 * Shows a verification-failure alert in the settings screen's popup frame, naming the device
 * address when one is given. The alert is built once and kept in settingsStore. Its confirm button
 * hides the frame, removes the view and clears the field, so the next failure builds a new alert.
 * While the alert is already up, a later run only updates the device address.
 */
package com.briberel.win4pos;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.popup.AlertDialogView;
import app.payment.core.StringUtils;

public final class VerifyFailPopupRunnable implements Runnable {
    public final WIN4POS_SET set;
    public final String deviceAddress;

    @Override
    public final void run() {
        WIN4POS_SET set = this.set;
        set.popupFrame.setVisibility(View.VISIBLE);
        // A null settingsStore means no alert is up; the frame is made visible in either case.
        if (set.settingsStore == null) {
            set.settingsStore = new AlertDialogView(set.self);
            set.settingsStore.setAlertTitle("[보안침해 발생]");
            set.settingsStore.setAlertMessage(set.getString(R.string.err_txt_fail_verify));
            if (!StringUtils.isEmpty(deviceAddress)) {
                set.settingsStore.setDeviceAdd(deviceAddress);
            }
            set.popupFrame.addView(set.settingsStore);
            AlertDialogView alertView = set.settingsStore;
            View.OnClickListener confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    set.popupFrame.setVisibility(View.GONE);
                    set.popupFrame.removeView(set.settingsStore);
                    set.settingsStore = null;
                }
            };
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) alertView.contentView
                    .findViewById(R.id.linear_popup).getLayoutParams();
            // The alert's panel takes 40 percent of the constrained height.
            layoutParams.matchConstraintPercentHeight = 0.4F;
            alertView.contentView.findViewById(R.id.linear_popup).setLayoutParams(layoutParams);
            alertView.contentView.findViewById(R.id.btn_alert_confirm).setOnClickListener(confirmListener);
        } else if (!StringUtils.isEmpty(deviceAddress)) {
            set.settingsStore.setDeviceAdd(deviceAddress);
        }
    }

    public VerifyFailPopupRunnable(WIN4POS_SET payActivity, String deviceAddress) {
        this.set = payActivity;
        this.deviceAddress = deviceAddress;
    }
}
