/*
 * Shows the network-cancel popup on topFrame after removing the progress view. The popup is sized
 * contentWidthPx by retryCount4, centred, and its buttons are handled by RetryPopupClickListener.
 * Its text sizes scale with retryCount4.
 */
package com.briberel.win4pos;

import font.TextSizer;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.pay.base.BasePosActivity;
import app.ui.popup.NetCancelView;

import app.payment.core.AppLog;

public final class NetCancelViewRunnable implements Runnable {
    public final WIN4POS_PAY pay;

    public NetCancelViewRunnable(final WIN4POS_PAY pay) {
        this.pay = pay;
    }


    @Override
    public final void run() {
        final BasePosActivity self = this.pay.self;
        final String s = "WIN4POS_PAY : [createNetCancelView]";
        AppLog.log(self, s);
        if (this.pay.progressView != null) {
            this.pay.topFrame.removeView(this.pay.progressView);
            this.pay.progressView = null;
        }
        // Text size is 0.8 × 0.034 × retryCount4. For retryCount4 = 1000 that gives 27.2, and the
        // message line gets 1.2 times that, 32.64.
        final float n2 = (float)(this.pay.retryCount4 * 0.034f * 0.8);
        if (this.pay.netCancelView == null) {
            this.pay.netCancelView = new NetCancelView(this.pay.self);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.pay.contentWidthPx, this.pay.retryCount4);
            layoutParams.gravity = Gravity.CENTER;
            this.pay.netCancelView.setLayoutParams(layoutParams);
            final float n3 = n2 * 1.2f;
            TextSizer.applySize(n3, new View[] { this.pay.netCancelView.messageView });
            TextSizer.applySize(n2, (View[])null);
            this.pay.topFrame.addView(this.pay.netCancelView);
            this.pay.netCancelView.setClickListener(new RetryPopupClickListener(this));
        }
        else {
            final FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)this.pay.netCancelView.getLayoutParams();
            layoutParams2.width = this.pay.contentWidthPx;
            layoutParams2.height = this.pay.retryCount4;
            layoutParams2.gravity = Gravity.CENTER;
            this.pay.netCancelView.setLayoutParams(layoutParams2);
        }
    }
}
