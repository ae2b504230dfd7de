/*
 * Applies pixel sizes stored on the pay screen to its overlay views. It first calls
 * updateLayoutSizes() and does nothing if that returns false. Otherwise it copies a stored width
 * and height pair into each overlay view's FrameLayout parameters, centers the view, and reassigns
 * the parameters so the view lays out again. Null views are skipped, so this can run before every
 * overlay exists.
 */
package app.pay.base;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.briberel.win4pos.WIN4POS_PAY;

public final class LayoutSizer implements Runnable {
    public final WIN4POS_PAY pay;

    public LayoutSizer(WIN4POS_PAY payScreen) {
        this.pay = payScreen;
    }

    @Override
    public final void run() {
        // Nothing is resized unless this returns true.
        if (pay.updateLayoutSizes()) {
            android.view.View view = pay.progressView;
            if (view != null) {
                // The cast requires the view's parent to be a FrameLayout; other layout params
                // would throw ClassCastException.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = pay.pinRetryCount;
                layoutParams.height = pay.retryCount;
                // CENTER places the view in the middle of its FrameLayout parent when it is
                // smaller than the parent.
                layoutParams.gravity = Gravity.CENTER;
                // Reassigning the params object makes the view request a new layout; changing its
                // fields alone does not.
                pay.progressView.setLayoutParams(layoutParams);
            }
            // Each following block repeats the same steps for another view, with its own pair of
            // size fields.
            android.view.View view2 = pay.keyPadView;
            if (view2 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view2.getLayoutParams();
                layoutParams.width = pay.callStep;
                layoutParams.height = pay.cardNumberViewHeight;
                layoutParams.gravity = Gravity.CENTER;
                pay.keyPadView.setLayoutParams(layoutParams);
            }
            android.view.View view3 = pay.signPadView;
            if (view3 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view3.getLayoutParams();
                layoutParams.width = pay.mediumWidthPx;
                layoutParams.height = pay.cashPaymentHeight;
                layoutParams.gravity = Gravity.CENTER;
                pay.signPadView.setLayoutParams(layoutParams);
            }
            android.view.View view4 = pay.extraView;
            if (view4 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view4.getLayoutParams();
                layoutParams.width = pay.extraWidthPx;
                layoutParams.height = pay.extraHeightPx;
                layoutParams.gravity = Gravity.CENTER;
                pay.extraView.setLayoutParams(layoutParams);
            }
            android.view.View view5 = pay.netCancelView;
            if (view5 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view5.getLayoutParams();
                layoutParams.width = pay.contentWidthPx;
                layoutParams.height = pay.retryCount4;
                layoutParams.gravity = Gravity.CENTER;
                pay.netCancelView.setLayoutParams(layoutParams);
            }
            // Gets the same width and height as netCancelView.
            android.view.View view6 = pay.catNetCancelView;
            if (view6 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view6.getLayoutParams();
                layoutParams.width = pay.contentWidthPx;
                layoutParams.height = pay.retryCount4;
                layoutParams.gravity = Gravity.CENTER;
                pay.catNetCancelView.setLayoutParams(layoutParams);
            }
            android.view.View view7 = pay.sameCardPromptView;
            if (view7 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view7.getLayoutParams();
                layoutParams.width = pay.contentWidthPxAlt;
                layoutParams.height = pay.contentWidthDpAlt;
                layoutParams.gravity = Gravity.CENTER;
                pay.sameCardPromptView.setLayoutParams(layoutParams);
            }
            android.view.View view8 = pay.discountView;
            if (view8 != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view8.getLayoutParams();
                layoutParams.width = pay.paymentRetryCount;
                layoutParams.height = pay.cancelCount;
                layoutParams.gravity = Gravity.CENTER;
                pay.discountView.setLayoutParams(layoutParams);
            }
        }
    }
}
