package base;

import app.pay.base.ConfirmButtonSetup;

import com.briberel.win4pos.WIN4POS_SET;

/**
 * Forced update (updateType "F"): shows the update dialog over the settings screen. Its button
 * opens updateUrl and finishes the screen, so the app cannot be used until it is updated.
 */
public final class ForceUpdateTask implements Runnable {
    public final WIN4POS_SET set;

    public ForceUpdateTask(WIN4POS_SET set) {
        this.set = set;
    }

    @Override
    public void run() {
        set.pendingState = set.dialogWidth;
        set.pendingCount = set.dialogHeight;
        new ConfirmButtonSetup(set).run();
    }
}
