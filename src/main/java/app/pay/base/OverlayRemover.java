/*
 * Removes netCancelView from overlayFrame and clears the field. When the field is already null the
 * run does nothing, so a second run is a no-op.
 */
package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스
 * 오버레이 제거
 */
public final class OverlayRemover implements Runnable {
    public final WIN4POS_PAY payScreen;

    public OverlayRemover(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        if (payScreen.netCancelView != null) {
            payScreen.overlayFrame.removeView(payScreen.netCancelView);
            payScreen.netCancelView = null;
        }
    }
}
