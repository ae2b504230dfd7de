/*
 * Timer task that counts down while it waits for the USB devices recorded in
 * AppState.deviceSessions to report connected. Each tick lowers countdownSeconds. If every matched
 * session is connected, it resets the countdown and then either finishes the activity or clears
 * its message. When the count is already zero, it cancels itself and shows a failure toast
 * instead.
 */
package app.pay.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.briberel.win4pos.WIN4POS_SET;

import java.util.HashMap;
import java.util.TimerTask;

import app.payment2.DeviceSession;
import util.AppState;
import app.payment.core.StringUtils;

public final class DeviceCheckTask extends TimerTask {
    public final WIN4POS_SET activity;

    public DeviceCheckTask(WIN4POS_SET activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.countdownSeconds > 0) {
            activity.countdownSeconds--;

            boolean allConnected = true;
            if (AppState.deviceSessions != null) {
                int totalKeys = 0;
                int connectedKeys = 0;

                UsbManager usbManager = activity.getUsbManager();
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

                // Each attached USB device is compared by chip serial against every session
                // labelled "USB", and only matches are counted. Two matches with one connected
                // give totals of 2 and 1, so polling continues.
                for (UsbDevice device : deviceList.values()) {
                    for (DeviceSession session : AppState.deviceSessions) {
                        if ("USB".equals(session.deviceLabel)) {
                            String serial = activity.getUsbSerial(device);
                            if (session.chipSerialNum.equals(serial)) {
                                if (session.connector != null && session.connector.isConnected()) {
                                    connectedKeys++;
                                }
                                totalKeys++;
                            }
                        }
                    }
                }

                // With no matching devices both counts are 0, which counts as all connected; a
                // null session list is treated the same way.
                allConnected = (totalKeys == connectedKeys);
            }

            if (allConnected) {
                activity.resetCountdown();

                // The activity finishes only when AppState.pendingFinish is set and no fragment is
                // current. Otherwise the flag is cleared and the message is hidden.
                if (AppState.pendingFinish && StringUtils.isEmpty(activity.currentFragment)) {
                    AppState.pendingFinish = false;
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                } else {
                    AppState.pendingFinish = false;
                    activity.showMessage("", false);
                }
            }
        } else {
            // Reached on the tick after the count hits zero; cancel() stops further runs of this
            // timer task.
            cancel();
            activity.countdownSeconds = 0;
            activity.resetCountdown();
            activity.showToastMessage(0, "연결된 장치를 찾는데 실패 하였습니다. 장치 제거 후 다시 연결 해 주시기 바랍니다.");

            if (AppState.pendingFinish && StringUtils.isEmpty(activity.currentFragment)) {
                AppState.pendingFinish = false;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            } else {
                AppState.pendingFinish = false;
                activity.showMessage("", false);
            }
        }
    }
}
