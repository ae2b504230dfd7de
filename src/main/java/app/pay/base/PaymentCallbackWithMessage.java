/*
 * Response handler for the event log upload. A reply with any status only finishes the activity. A
 * failure first stores the payment locally under the fixed code CALL_ERROR, passing message
 * through unchanged as the first argument of the save call.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

import app.payment2.PaymentUriParams;
import app.remote.RemoteApi;

/**
 * 이벤트 로그 전송 콜백
 * - 성공 시 액티비티 종료
 * - 실패 시 결제 정보를 저장 후 종료
 */
public final class PaymentCallbackWithMessage implements RemoteApi.ResponseCallback {
    public final WIN4POS_PAY payScreen;
    public final String message;
    public final PaymentUriParams request;
    public final String errorCode;

    public PaymentCallbackWithMessage(
            WIN4POS_PAY pay,
            String m, PaymentUriParams r) {
        payScreen = pay;
        message = m;
        request = r;
        errorCode = "CALL_ERROR";
    }

    @Override
    public void onResponse(int code, String body) {
        payScreen.finish();
    }

    @Override
    public void onError(int code) {
        // Cash payments are saved from activeTransaction; all other payments are saved from
        // payHandler.
        if (payScreen.payInfo.cardCashType
                .equals("CASH")) {
            payScreen.saveCashPayment(message,
                    payScreen.activeTransaction,
                    payScreen.terminalConfig,
                    request, errorCode);
        } else {
            payScreen.saveCardPayment(message,
                    payScreen.payHandler,
                    payScreen.terminalConfig,
                    request, errorCode);
        }
        payScreen.finish();
    }
}
