/*
 * Handles taps on the numeric key pad. The approval button checks the typed number, stores it on
 * payInfo and starts the payment request, or reports an error either on the pad or to the web
 * page. The clear button sends a PIN-clear command to USB pads, and the close and cancel buttons
 * report a cancel unless a payment is in progress. Pad updates are made by setting displayCode and
 * posting digiSignTask, using the codes OtherPadRunnable handles.
 */
package com.briberel.win4pos;

import android.view.View;

import app.payment2.DeviceSession;
import com.briberel.win4pos.device.USB_PAD;

import app.payment.core.AppLog;
import app.payment.core.AppPrefs;
import util.AppState;
import app.payment.core.StringUtils;

public final class KeyPadClickListener implements View.OnClickListener {
    public final OtherPadRunnable runnable;
    
    public KeyPadClickListener(final OtherPadRunnable runnable) {
        this.runnable=runnable;
    }


    @Override
    public final void onClick(final View view) {
        final int id = view.getId();
        switch (id) {

            case R.id.btn_approval_request: 
                // s2 holds the error message; it stays empty on success, so the error block below
                // is skipped.
                String s2 = "";
                final String number = this.runnable.pay.keyPadView.getNumber();
                if (!StringUtils.isBlank(number)) {
                    // Only numbers of ten or more characters pass: a 10-digit entry goes on, while
                    // a 9-digit one gets the error message set in the else branch.
                    if (9 < number.length()) {
                        // CASH payments store the number in cashNum and all other types in
                        // barcodeNum; neither is written while paymentInProgress is set or when
                        // payInfo is null.
                        if (this.runnable.pay.payInfo != null && "CASH".equals(this.runnable.pay.payInfo.cardCashType)) {
                            if (!AppState.paymentInProgress && this.runnable.pay.payInfo != null) {
                                this.runnable.pay.payInfo.cashNum = number;
                            }
                        }
                        else if (!AppState.paymentInProgress && this.runnable.pay.payInfo != null) {
                            this.runnable.pay.payInfo.barcodeNum = number;
                        }
                        // Code -10 closes the key pad before the request. When cancelled is set,
                        // startSimplePay runs instead of sendPaymentRequest.
                        this.runnable.pay.displayCode = -10;
                        this.runnable.pay.runOnUiThread(this.runnable.pay.digiSignTask);
                        if (!this.runnable.pay.cancelled) {
                            this.runnable.pay.sendPaymentRequest(null);
                        }
                        else {
                            this.runnable.pay.startSimplePay();
                        }
                        s2 = "";
                    }
                    else {
                        s2 = "\ubc88\ud638\uac00 \uc798\ubabb \uc785\ub825 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
                    }
                }
                else {
                    s2 = "\uc785\ub825\ub41c \ud655\uc778 \ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
                }
                if (!StringUtils.isBlank(s2)) {
                    // When this preference is enabled the error is shown on the key pad via code
                    // 20, which shows lastMessage as the pad status, and the pad stays open for
                    // another try.
                    if (AppPrefs.getPrefs(this.runnable.pay.appContext).isEnabled()) {
                        this.runnable.pay.lastMessage = s2;
                        this.runnable.pay.displayCode = 20;
                        this.runnable.pay.runOnUiThread(this.runnable.pay.digiSignTask);
                        break;
                    }
                    // Otherwise the error goes to the web page at most once, guarded by the same
                    // cancelRequested flag as the cancel buttons.
                    if (AppState.cancelRequested) {
                        return;
                    }
                    AppState.cancelRequested = true;
                    this.runnable.pay.sendResultToWeb(s2);
                    return;
                }
                return;

            case R.id.btn_clear: 
                final OtherPadRunnable otherPadRunnable = this.runnable;
                AppLog.log(otherPadRunnable.pay.self, "WIN4POS_PAY : requestPinClear()]");
                // With no session list nothing is sent; each matching connector is cast to
                // USB_PAD, so another connector type there would throw ClassCastException.
                if (AppState.deviceSessions == null) {
                    break;
                }
                for (final DeviceSession connectInfo : AppState.deviceSessions) {
                    // Unlike sign confirm, this goes to every session that has a connector and
                    // whose enableFunc contains "PIN", not just the first one.
                    if (connectInfo.connector != null && connectInfo.enableFunc.contains("PIN")) {
                        AppLog.log(otherPadRunnable.pay.self, "WIN4POS_PAY : [requestPinClear()] Sent!!");
                        ((USB_PAD)connectInfo.connector).sendCommandPinClear();
                    }
                }
                break;

            case R.id.btn_pad_view_close:
            case R.id.btn_payment_cancel: 
                // A cancel is refused while paymentInProgress is set: the refusal is shown as the
                // key pad status through code 20 and the pad stays open.
                if (!AppState.paymentInProgress) {
                    if (!AppState.cancelRequested) {
                        AppState.cancelRequested = true;
                        this.runnable.pay.sendResultToWeb("\uacb0\uc81c\ub97c \ucde8\uc18c \ud558\uc600\uc2b5\ub2c8\ub2e4.");
                        return;
                    }
                    return;
                }
                else {
                    this.runnable.pay.lastMessage = "\uacb0\uc81c \uc9c4\ud589 \uc911\uc5d0\ub294 \ucde8\uc18c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
                    this.runnable.pay.displayCode = 20;
                    this.runnable.pay.runOnUiThread(this.runnable.pay.digiSignTask);
                    break;
                }

            default:
                break;
        }
    }
}
