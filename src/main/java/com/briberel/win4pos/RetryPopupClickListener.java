/*
 * Handles the network-cancel popup's two buttons; both first queue OverlayRemover.
 */
package com.briberel.win4pos;

import android.view.View;

import app.pay.base.OverlayRemover;

import app.payment.core.StringUtils;

public final class RetryPopupClickListener implements View.OnClickListener {
    public final NetCancelViewRunnable runnable;
    
    public RetryPopupClickListener(final NetCancelViewRunnable runnable) {
        this.runnable=runnable;
    }


    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {

            case R.id.btn_popup_cancel: {
                this.runnable.pay.runOnUiThread(new OverlayRemover(this.runnable.pay));
                // With a baseUrl the result message is sent by redirect; with a blank baseUrl it
                // is only shown as a status message.
                if (!StringUtils.isBlank(this.runnable.pay.baseUrl)) {
                    this.runnable.pay.redirectWithResult(this.runnable.pay.resultMessage);
                    return;
                }
                this.runnable.pay.showStatusMessage(this.runnable.pay.resultMessage);
                break;
            }

            case R.id.btn_popup_retry: {
                this.runnable.pay.runOnUiThread(new OverlayRemover(this.runnable.pay));
                // The retry request is posted on uiHandler 500 ms after the overlay removal is
                // queued.
                this.runnable.pay.uiHandler.postDelayed(new PaymentRetryRunnable(this), 500L);
            }
        }
    }
}
