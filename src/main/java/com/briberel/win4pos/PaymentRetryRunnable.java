/*
 * Sends the network cancel request that matches pay.payType, reaching the payment screen through
 * the retry popup's listener and its runnable. RetryPopupClickListener posts it half a second
 * after the popup's retry button is tapped.
 */
package com.briberel.win4pos;

public final class PaymentRetryRunnable implements Runnable {
    public final RetryPopupClickListener listener;
    
    public PaymentRetryRunnable(final RetryPopupClickListener listener) {
        this.listener=listener;
    }


    @Override
    public final void run() {
        // CARD and UCARD share the card cancel, and ALIPAY and WECHATPAY share requestAliCancel; a
        // payType matched by none of the branches, or a null one, sends nothing.
        if ("CARD".equals(listener.runnable.pay.payType) || "UCARD".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestCardCancel();
        }
        else if ("CASH".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestCashCancel();
        }
        else if ("ALIPAY".equals(listener.runnable.pay.payType) || "WECHATPAY".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestAliCancel();
        }
        else if ("KAKAOPAY".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestKakaoCancel();
        }
        else if ("ZEROPAY".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestZeropayCancel();
        }
        else if ("HIPASS".equals(listener.runnable.pay.payType)) {

        } else if ("PAYCO".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestPaycoCancelNetwork();
        }
        else if("LPAY".equals(listener.runnable.pay.payType)) {
            listener.runnable.pay.requestLPayNetCancel();
        }
    }
}
