/*
 * Fills the user settings screen from stored preferences, then attaches the fragment's shared
 * listeners to its controls. Seven switches take their checked state from AppPrefs: five are read
 * by key and two through dedicated getters. The timeout label shows the saved timeout and falls
 * back to "60" when none is stored. Text sizes are applied next. After that, every switch is given
 * switchListener, and the timeout label, close button and back image are given clickListener.
 */
package app.settings;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.briberel.win4pos.R;

import app.payment.core.AppPrefs;

public final class SettingsInitializer implements Runnable {
    public final UserSettingsFragment fragment;

    public SettingsInitializer(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Values are loaded before any listener is attached, so calling setChecked here does not fire
     * switchListener or write the same values back. The fragment's rootView must already contain
     * every one of these ids, because findViewById returns null for a missing view and the call
     * that follows would throw.
     */
    public void run() {
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_start_popup)).setChecked(AppPrefs.getInstance(this.fragment.appContext).getBoolean("saved_start_popup"));
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_cancel_button)).setChecked(AppPrefs.getInstance(this.fragment.appContext).getBoolean("saved_cancel_button"));
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_start_read_card)).setChecked(AppPrefs.getInstance(this.fragment.appContext).getBoolean("saved_start_reading"));
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_check_before)).setChecked(AppPrefs.getInstance(this.fragment.appContext).getBoolean("saved_check_before"));
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_camera_scanner)).setChecked(AppPrefs.getInstance(this.fragment.appContext).isUseCameraScanner());
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_cash_pad)).setChecked(AppPrefs.getInstance(this.fragment.appContext).isUseCashpad());
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_digi_signpad)).setChecked(AppPrefs.getInstance(this.fragment.appContext).getBoolean("saved_use_digi_signpad"));
        ((TextView)this.fragment.rootView.findViewById(R.id.txt_timeout2)).setText(AppPrefs.getInstance(this.fragment.appContext).getString("saved_timeout", "60"));
        // Text sizes are set here, between loading values and attaching listeners, through a
        // static helper that takes the fragment itself.
        UserSettingsFragment.applyTextSizes(this.fragment);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_start_popup)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_cancel_button)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_start_read_card)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_check_before)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_camera_scanner)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_cash_pad)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((SwitchCompat)this.fragment.rootView.findViewById(R.id.switch_use_digi_signpad)).setOnCheckedChangeListener(this.fragment.switchListener);
        ((TextView)this.fragment.rootView.findViewById(R.id.txt_timeout2)).setOnClickListener(this.fragment.clickListener);

        // close button
        this.fragment.rootView.findViewById(R.id.btn_close).setOnClickListener(this.fragment.clickListener);
        // The back image shares clickListener with the close button and the timeout label.
        this.fragment.rootView.findViewById(R.id.img_btn_back).setOnClickListener(this.fragment.clickListener);

    }
}
