/*
 * Callback that treats every outcome the same way. Whether the remote call answers with any status
 * or fails, it records a cancel failure for the request and callback Uri under the code
 * CALL_ERROR, then finishes the payment activity. The status code and body are never read.
 */
package app.pay.base;

import android.net.Uri;

import com.briberel.win4pos.WIN4POS_PAY;

import app.payment2.PaymentUriParams;
import app.remote.RemoteApi;

/**
 * 응답 콜백
 * - 성공/실패 모두 결제 정보를 저장 후 종료
 */
public final class PaymentCallbackWithUri implements RemoteApi.ResponseCallback {
    public final WIN4POS_PAY payScreen;
    public final PaymentUriParams request;
    public final Uri uri;
    public final String errorCode;

    public PaymentCallbackWithUri(
            WIN4POS_PAY pay,
            PaymentUriParams params,
            Uri callbackUri) {
        payScreen = pay;
        request = params;
        uri = callbackUri;
        errorCode = "CALL_ERROR";
    }

    @Override
    public void onResponse(int code, String body) {
        payScreen.saveCancelFailure(request, uri, errorCode);
        payScreen.finish();
    }

    @Override
    public void onError(int code) {
        payScreen.saveCancelFailure(request, uri, errorCode);
        payScreen.finish();
    }
}
