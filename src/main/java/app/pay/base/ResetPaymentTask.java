/*
 * Runnable that calls resetPayment on the payment activity given to its constructor and does
 * nothing else.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (7)
 * resetPayment 실행
 */
public final class ResetPaymentTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public ResetPaymentTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        payScreen.resetPayment();
    }
}
