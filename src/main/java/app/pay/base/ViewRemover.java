/*
 * Removes catNetCancelView from overlayFrame and clears the field. If the field is already null
 * the run does nothing, so a second run is a no-op.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스
 * 뷰 제거
 */
public final class ViewRemover implements Runnable {
    public final WIN4POS_PAY payScreen;

    public ViewRemover(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        if (payScreen.catNetCancelView != null) {
            payScreen.overlayFrame.removeView(payScreen.catNetCancelView);
            payScreen.catNetCancelView = null;
        }
    }
}
