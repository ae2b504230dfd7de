/*
 * Runnable that just calls queryCardBarcode on the payment activity passed in; it adds no checks
 * and keeps no state.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스 (5)
 * queryCardBarcode 실행
 */
public final class QueryCardBarcodeTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public QueryCardBarcodeTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        payScreen.queryCardBarcode();
    }
}
