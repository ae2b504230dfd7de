/*
 * Handles a failed key exchange for one device: it appends the model name and reason to
 * logBuilder, advances keyExchangeIndex, then calls exchangeKeysSequentially again with the same
 * companyNum, productNum and catId.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.DeviceInfoItem;

import app.payment.AuthTask;

public final class DongleKeyFailureListener implements AuthTask.AuthListener {

    public final WIN4POS_SET activity;

    /**
     * 생성자
     * @param activity WIN4POS_SET 인스턴스
     */
    public DongleKeyFailureListener(WIN4POS_SET activity) {
        this.activity = activity;
    }

    @Override
    public void onExchangeFailed(String message, DeviceInfoItem device) {
        // 키교환 실패시 로그 기록 후 다음 장치로 이동
        activity.logBuilder.append(String.format("%s 키교환 실패(사유:%s)\n",
                device.getModelName(), message));
        activity.keyExchangeIndex++;
        activity.exchangeKeysSequentially(
                activity.companyNum, activity.productNum,
                activity.catId);
    }
}
