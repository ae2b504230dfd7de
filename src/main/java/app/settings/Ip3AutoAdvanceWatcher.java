/*
 * Moves focus from the third IP field to the fourth once the third holds three characters; only
 * onTextChanged does anything.
 */
package app.settings;

import android.text.Editable;
import android.text.TextWatcher;

/** 세 번째 IP 칸에 세 자리가 입력되면 네 번째 칸으로 포커스를 옮긴다. */
public final class Ip3AutoAdvanceWatcher implements TextWatcher {
    public final DeviceSettingFragment fragment;

    public Ip3AutoAdvanceWatcher(DeviceSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This check runs after every edit, so reaching exactly three characters by typing or
        // pasting jumps, and any other length does not.
        if (s.length() == 3) {
            fragment.ipEdit4.requestFocus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
