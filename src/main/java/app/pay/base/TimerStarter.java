/*
 * Refreshes the settings activity's state and then starts a DeviceCheckTask timer that first runs
 * after one second and repeats every second, unless countdownRunning says one is already running.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_SET;

public final class TimerStarter implements Runnable {
    public final WIN4POS_SET settings;

    public TimerStarter(WIN4POS_SET settingsActivity) {
        this.settings = settingsActivity;
    }

    @Override
    public final void run() {
        WIN4POS_SET activity = settings;
        activity.refreshState();
        if (activity.countdownRunning) {
            return;
        }
        activity.countdownRunning = true;
        java.util.Timer timer = activity.countdownTimer;
        // A leftover timer is cancelled, and countdownSeconds is reset to 10, before the new timer
        // replaces it.
        if (timer != null) {
            activity.countdownSeconds = 10;
            timer.cancel();
            activity.countdownTimer = null;
        }
        if (activity.countdownTask == null) {
            activity.countdownTask = new DeviceCheckTask(activity);
        }
        activity.countdownTimer = new java.util.Timer();
        activity.countdownTimer.schedule(activity.countdownTask, 1000L, 1000L);
    }
}
