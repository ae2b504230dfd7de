/*
 * On any response, whatever its status, marks every row of RECEIPT_LIST as sent, then closes both
 * the database and its helper. Errors are ignored and leave the rows unchanged.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

import app.db.ReceiptDatabase;
import app.remote.RemoteApi;

/**
 * 영수증 전송 콜백
 * - 성공 시 모든 영수증을 전송 완료로 표시
 */
public final class ReceiptSentCallback implements RemoteApi.ResponseCallback {
    public final WIN4POS_PAY payScreen;

    public ReceiptSentCallback(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void onResponse(int httpStatus, String responseBody) {
        ReceiptDatabase db = new ReceiptDatabase(payScreen.self);
        db.open();
        db.database.execSQL("UPDATE RECEIPT_LIST SET Pay_Is_Sended='yes'");
        db.database.close();
        db.dbHelper.close();
    }

    @Override
    public void onError(int code) { }
}
