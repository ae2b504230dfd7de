package com.briberel.win4pos;

import android.view.View;

import util.AppState;

/**
 * Click listener for the discount view buttons:
 * - btn_discount_confirm => continues the KakaoPay or other payment
 * - btn_discount_cancel / discount_view_close => cancels the payment unless one is in progress
 */
final class DiscountButtonListener implements View.OnClickListener {
    private final OtherPadRunnable owner;

    DiscountButtonListener(OtherPadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        WIN4POS_PAY pay = owner.pay;
        switch (v.getId()) {
            case R.id.btn_discount_confirm:
                if ("KAKAOPAY".equals(pay.payType)) {
                    pay.sendPaymentInfo();
                } else {
                    pay.startPaycoPayment();
                }
                break;
            case R.id.btn_discount_cancel:
            case R.id.discount_view_close:
                if (AppState.paymentInProgress) {
                    pay.showStatusMessage("결제 진행 중에는 취소 할 수 없습니다.");
                } else {
                    // ignore repeated cancel clicks
                    if (AppState.cancelHandled) {
                        return;
                    } else {
                        AppState.cancelHandled = true;
                        pay.sendResultToWeb("결제를 취소 하였습니다.");
                    }
                }
                break;
        }
    }
}
