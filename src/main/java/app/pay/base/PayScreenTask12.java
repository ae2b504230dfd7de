package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (12)
 * sendPaymentRequest 실행
 */
public final class PayScreenTask12 implements Runnable {
    public final WIN4POS_PAY payScreen;

    public PayScreenTask12(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        // Passes an empty string, unlike SendPaymentRequestTask and PayScreenTask2 through 4.
        payScreen.sendPaymentRequest("");
    }
}
