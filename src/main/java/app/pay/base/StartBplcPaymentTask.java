/*
 * Runnable that calls startBplcPayment with an empty string on the payment activity passed in,
 * holding no other state.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (8)
 * startBplcPayment 실행
 */
public final class StartBplcPaymentTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public StartBplcPaymentTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        payScreen.startBplcPayment("");
    }
}
