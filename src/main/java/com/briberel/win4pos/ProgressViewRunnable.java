/*
 * Puts the payment progress view on topFrame, sized progressWidthPx by progressHeightPx and
 * centred, or resizes it when it already exists. Its close and cancel buttons report a cancel to
 * the web page unless a payment is in progress.
 */
package com.briberel.win4pos;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.payview.PayProgressView;

import util.AppState;

/**
 * Shows the progress view in the progressView field. Other views remove it through that field and
 * set it to null, so the next run builds a new one.
 */
public final class ProgressViewRunnable implements Runnable {
    /**
     * The payment screen whose fields hold the view and its sizes; each run reads them when it
     * runs, so size changes take effect on the next run.
     */
    public final WIN4POS_PAY payActivity;

    public ProgressViewRunnable(final WIN4POS_PAY payActivity) {
        this.payActivity = payActivity;
    }

    @Override
    public void run() {
        if (payActivity.progressView == null) {
            payActivity.progressView = new PayProgressView(payActivity.self);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(payActivity.progressWidthPx, payActivity.progressHeightPx);
            // The view is centred in topFrame.
            layoutParams.gravity = Gravity.CENTER;
            payActivity.progressView.setLayoutParams(layoutParams);
            payActivity.topFrame.addView(payActivity.progressView);
            payActivity.progressView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    switch (view.getId()) {
                        case R.id.img_btn_close:
                        case R.id.btn_progress_cancel:
                            // While paymentInProgress is set, a cancel tap only shows a status
                            // message and the progress view stays.
                            if (!AppState.paymentInProgress) {
                                // cancelRequested is shared with the other pads' cancel buttons,
                                // so among these handlers only the first cancel reaches
                                // sendResultToWeb.
                                if (AppState.cancelRequested) {
                                    return;
                                }

                                AppState.cancelRequested = true;

                                payActivity.sendResultToWeb("\uacb0\uc81c\ub97c \ucde8\uc18c \ud558\uc600\uc2b5\ub2c8\ub2e4.");
                                return;
                            } else {
                                payActivity.showStatusMessage("\uacb0\uc81c \uc9c4\ud589 \uc911\uc5d0\ub294 \ucde8\uc18c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                                return;
                            }

                        default:
                            break;
                    }
                }
            });
        } else {
            // The resize path keeps the existing click listener and only re-applies width, height
            // and centring.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) payActivity.progressView.getLayoutParams();
            layoutParams.width = payActivity.progressWidthPx;
            layoutParams.height = payActivity.progressHeightPx;
            layoutParams.gravity = Gravity.CENTER;
            payActivity.progressView.setLayoutParams(layoutParams);
        }
    }
}
