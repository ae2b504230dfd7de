/*
 * Makes the fragment's optionWrap container visible; being a Runnable, it can be posted to the UI
 * thread or run later.
 */
package app.settings;

import android.view.View;

public final class ShowOptionsTask implements Runnable {
    public final UserSettingsFragment fragment;
    public ShowOptionsTask(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.optionWrap.setVisibility(View.VISIBLE);
    }
}
