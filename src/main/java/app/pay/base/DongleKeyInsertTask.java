/*
 * Sends savedCatId and sessionKey to the current device's connector as a dongle key insert
 * command. Only after that call returns is sessionKey handed to StringUtils.clearBytes.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_SET;

import app.payment.core.StringUtils;

public final class DongleKeyInsertTask implements Runnable {
    public final WIN4POS_SET activity;

    public DongleKeyInsertTask(WIN4POS_SET a) {
        activity = a;
    }

    @Override
    public void run() {
        // 장치에 동글 키 삽입 후 키 데이터 정리
        activity.currentDevice.connector.sendCommandInsertDongleKey(
                activity.savedCatId,
                activity.sessionKey
        );
        StringUtils.clearBytes(activity.sessionKey);
    }
}
