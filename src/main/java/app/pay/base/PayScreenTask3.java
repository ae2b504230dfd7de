/*
 * Runnable that calls sendPaymentRequest with null on the payment activity passed to it; it keeps
 * no other state.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (3)
 * sendPaymentRequest 실행
 */
public final class PayScreenTask3 implements Runnable {
    public final WIN4POS_PAY payScreen;

    public PayScreenTask3(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        payScreen.sendPaymentRequest(null);
    }
}
