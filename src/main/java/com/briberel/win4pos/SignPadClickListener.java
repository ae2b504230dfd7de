/*
 * Handles the signature pad buttons. When signRequested is set, confirm asks the connected USB pad
 * of the selected sign vendor for its signature. Otherwise it reads the on-screen signature,
 * closes the pad with code -1 and sends the signature with the payment request. Cancel and close
 * report a cancel to the web page unless a payment is in progress.
 */
package com.briberel.win4pos;

import android.view.View;

import app.payment2.DeviceSession;
import com.briberel.win4pos.device.USB_PAD;

import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;

public final class SignPadClickListener implements View.OnClickListener {
    public final OtherPadRunnable runnable;
    
    public SignPadClickListener(final OtherPadRunnable runnable) {
        this.runnable=runnable;
    }


    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {

            case R.id.btn_sign_confirm: 
                final WIN4POS_PAY payActivity = this.runnable.pay;

                final String logTag = payActivity.logTag;
                if (AppState.signRequested) {
                    AppLog.log(payActivity.self, "WIN4POS_PAY : [requestGetSign()]");
                    if (AppState.deviceSessions == null) {
                        return;
                    }
                    // only the connected pad of the selected sign vendor gets the request
                    for (final DeviceSession connectInfo : AppState.deviceSessions) {
                        // The first matching session ends the loop after one send, and with no
                        // match nothing is sent; each match is cast to USB_PAD.
                        if (!connectInfo.vendorName.equals(AppState.signVendor) || !connectInfo.connector.isConnected()) {
                            continue;
                        }
                        AppLog.log(payActivity.self, "WIN4POS_PAY : [requestGetSign()] Sent!!");
                        ((USB_PAD)connectInfo.connector).sendCommandPadSignResponse();
                        return;
                    }
                    return;
                }
                // LPAY and APPCARD take the last 16 characters of barcodeNum as the key for the
                // signature data. All other pay types use payHandler.pan.
                String s = "LPAY".equals(payActivity.payType) || "APPCARD".equals(payActivity.payType) ? payActivity.payInfo.barcodeNum.substring(payActivity.payInfo.barcodeNum.length() - 16) : payActivity.payHandler.pan;
                final String signData = payActivity.signPadView.getSignData(s);
                // A blank result leaves the pad open with an error status so the user can sign
                // again.
                if (!StringUtils.isBlank(signData)) {
                    payActivity.displayCode = -1;
                    payActivity.runOnUiThread(payActivity.digiSignTask);
                    payActivity.sendPaymentRequest(signData);
                    return;
                }
                payActivity.signPadView.setStatus("\uc798\ubabb\ub41c \uc0ac\uc778 \ub370\uc774\ud130 \uc785\ub2c8\ub2e4.");
                return;

            case R.id.btn_sign_cancel:
            case R.id.btn_pad_view_close:
                // As on the key pad, a cancel is refused while paymentInProgress is set, and
                // cancelRequested lets only the first cancel reach sendResultToWeb.
                if (!AppState.paymentInProgress) {
                    if (!AppState.cancelRequested) {
                        AppState.cancelRequested = true;
                        this.runnable.pay.sendResultToWeb("\uacb0\uc81c\ub97c \ucde8\uc18c \ud558\uc600\uc2b5\ub2c8\ub2e4.");
                        return;
                    }
                    return;
                }
                else {
                    this.runnable.pay.showStatusMessage("\uacb0\uc81c \uc9c4\ud589 \uc911\uc5d0\ub294 \ucde8\uc18c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                    return;
                }

            default: return;
        }
    }
}
