/*
 * Runnable that calls requestCardRead with an empty string on the payment activity passed in; it
 * keeps no other state.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (6)
 * requestCardRead 실행
 */
public final class RequestCardReadTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public RequestCardReadTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        payScreen.requestCardRead("");
    }
}
