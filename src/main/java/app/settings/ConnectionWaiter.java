/*
 * Polls the owner fragment's current device connector for up to five seconds and shows a success
 * toast as soon as it reports connected, or a failure toast if the window ends without a
 * connection. The timer is kept in the owner's countdownTimer field, so each run replaces any poll
 * still in progress.
 */
package app.settings;

import android.os.CountDownTimer;

import com.briberel.win4pos.WIN4POS_SET;

public final class ConnectionWaiter implements Runnable {
    public final DeviceSettingFragment owner;

    public void run() {
        // Cancelling the earlier timer keeps two polls from running at once and posting duplicate
        // toasts.
        if (this.owner.countdownTimer != null) {
            this.owner.countdownTimer.cancel();
            this.owner.countdownTimer = null;
        }

        // A 5000 ms window with a 500 ms interval gives about ten connection checks.
        this.owner.countdownTimer = (new CountDownTimer(5000L, 500L) {
            public boolean connected = false;

            public void onFinish() {
                if (!this.connected) {
                    ((WIN4POS_SET) ConnectionWaiter.this.owner.getActivity()).showToastMessage(0, "IP주소 및 PORT번호를 통한 기기연결에 실패 하였습니다. 다시 설정 해 주시기 바랍니다.");
                }

            }

            public void onTick(long millisUntilFinished) {
                this.connected = ConnectionWaiter.this.owner.currentDevice.connector.isConnected();
                if (this.connected) {
                    ((WIN4POS_SET) ConnectionWaiter.this.owner.getActivity()).showToastMessage(0, "연결 되었습니다.");
                    // A cancelled CountDownTimer does not call onFinish, so no failure toast can
                    // follow the success toast.
                    if (ConnectionWaiter.this.owner.countdownTimer != null) {
                        ConnectionWaiter.this.owner.countdownTimer.cancel();
                        ConnectionWaiter.this.owner.countdownTimer = null;
                    }
                }

            }
        }).start();
    }

    public ConnectionWaiter(DeviceSettingFragment owner) {
        this.owner = owner;
    }
}
