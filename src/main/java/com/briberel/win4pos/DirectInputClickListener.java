/*
 * Handles the scanner's buttons: cancel reports to the web page once, and direct input swaps the
 * camera scanner for the numeric key pad.
 */
package com.briberel.win4pos;

import android.view.View;

import app.pay.base.BarcodeScannerReleaser;

import util.AppState;

public final class DirectInputClickListener implements View.OnClickListener {
    public final CameraStartRunnable runnable;
    
    public DirectInputClickListener(final CameraStartRunnable runnable) {
        this.runnable=runnable;
    }


    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {

            case R.id.btn_payment_cancel: {
                // cancelRequested makes the cancel report one-shot; once it is set, later taps
                // return without sending again.
                if (AppState.cancelRequested) {
                    return;
                }

                AppState.cancelRequested = true;

                this.runnable.pay.sendResultToWeb("\uacb0\uc81c\ub97c \ucde8\uc18c \ud558\uc600\uc2b5\ub2c8\ub2e4.");
                break;
            }

            case R.id.btn_direct_input: {
                this.runnable.pay.runOnUiThread(new BarcodeScannerReleaser(this.runnable.pay));
                // In OtherPadRunnable's switch, code 10 builds or resizes the key pad;
                // BarcodeScannerReleaser is queued before it.
                this.runnable.pay.displayCode = 10;
                this.runnable.pay.runOnUiThread(this.runnable.pay.digiSignTask);
                break;
            }
        }
    }
}
