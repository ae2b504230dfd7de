/*
 * Drives the overlays on topFrame from the shared pay.displayCode: each run reads the code and
 * creates, resizes, updates or removes the matching overlay. The code is read when the task runs,
 * not when it is posted, so a later write to displayCode before the run changes what happens.
 * Codes 1 and 2 handle the sign pad, 10, 20 and 30 the key pad, 3 the scanner timer and 40 the
 * popup timers. Negative codes close a pad, and 50 to 52 manage the discount view. Created views
 * get click listeners that hold this runnable to reach pay.
 */
package com.briberel.win4pos;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.payment3.NumPadView;
import app.payview.DiscountView;
import app.payview.SignPadView;

import java.math.BigDecimal;

import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;

public final class OtherPadRunnable implements Runnable {
    public final WIN4POS_PAY pay;

    public OtherPadRunnable(final WIN4POS_PAY pay) {
        this.pay = pay;
    }


    @Override
    public final void run() {
        AppLog.log(this.pay.self, "WIN4POS_PAY : [otherPadViewRunnable] mOtherPadMode : " + ((this.pay.displayCode == 1) ? "SIGNPAD_CREATE" : ((this.pay.displayCode == 2) ? "SIGNPAD_TIMER" : ((this.pay.displayCode == -1) ? "SIGNPAD_CLOSE" : ((this.pay.displayCode == 10) ? "KEYPAD_CREATE" : ((this.pay.displayCode == 20) ? "KEYPAD_STATUS" : ((this.pay.displayCode == 30) ? "KEYPAD_TIMER" : ((this.pay.displayCode == -10) ? "KEYPAD_CLOSE" : ((this.pay.displayCode == 3) ? "BARCODE_SCANNER_TIMER" : "NONE")))))))));
        // Any code not listed, including 0, falls to default and does nothing.
        switch (this.pay.displayCode) {
            case 1: {
                if (this.pay.progressView != null) {
                    this.pay.topFrame.removeView(this.pay.progressView);
                    this.pay.progressView = null;
                }
                // Before the sign pad is built, the code is switched to 51 (discount view removal
                // in this switch) and digiSignTask is posted; displayCode is left at 51
                // afterwards.
                this.pay.displayCode = 51;
                this.pay.runOnUiThread(this.pay.digiSignTask);
                // The sign pad is created once, sized mediumWidthPx by signPadHeightPx; while it
                // exists, a repeat of code 1 only re-applies those sizes.
                if (this.pay.signPadView == null) {
                    this.pay.signPadView = new SignPadView(this.pay.self);
                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.pay.mediumWidthPx, this.pay.signPadHeightPx);
                    // The pad sits in the middle of topFrame.
                    layoutParams.gravity = Gravity.CENTER;
                    this.pay.signPadView.setLayoutParams(layoutParams);
                    this.pay.topFrame.addView(this.pay.signPadView);
                    this.pay.signPadView.setClickListener(new SignPadClickListener(this));
                }
                else {
                    final FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)this.pay.signPadView.getLayoutParams();
                    layoutParams2.width = this.pay.mediumWidthPx;
                    layoutParams2.height = this.pay.signPadHeightPx;
                    layoutParams2.gravity = Gravity.CENTER;
                    this.pay.signPadView.setLayoutParams(layoutParams2);
                    break;
                }
                break;
            }
            case 2: {
                // Codes 2, 30, 3, 40 and 52 only push cancelDelay into the timer of whichever view
                // exists, so they do nothing before that view is created.
                if (this.pay.signPadView != null) {
                    this.pay.signPadView.setTimer(this.pay.cancelDelay);
                }
                break;
            }
            case -1: {
                if (this.pay.signPadView != null) {
                    this.pay.topFrame.removeView(this.pay.signPadView);
                }
                // signPadView is cleared even if it was already null, so the next code 1 builds a
                // fresh pad.
                this.pay.signPadView = null;
                break;
            }
            case 10: {
                if (this.pay.progressView != null) {
                    this.pay.topFrame.removeView(this.pay.progressView);
                    this.pay.progressView = null;
                }
                // The key pad is sized callStep by keyPadHeightPx, and payInfo.cardCashType sets
                // its type; a null payInfo here throws NullPointerException.
                if (this.pay.keyPadView == null) {
                    (this.pay.keyPadView = new NumPadView(this.pay.self)).setKeyPadType(this.pay.payInfo.cardCashType);
                    final FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(this.pay.callStep, this.pay.keyPadHeightPx);
                    layoutParams3.gravity = Gravity.CENTER;
                    this.pay.keyPadView.setLayoutParams(layoutParams3);
                    this.pay.topFrame.addView(this.pay.keyPadView);
                    // When isCancelable() is false, the approval button gets a different fixed
                    // label.
                    if (!this.pay.isCancelable() && this.pay.keyPadView.approvalButton != null) {
                        this.pay.keyPadView.approvalButton.setText("\uc2b9\uc778\ucde8\uc18c");
                    }
                    this.pay.keyPadView.setClickListener(new KeyPadClickListener(this));
                    break;
                }
                final FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams)this.pay.keyPadView.getLayoutParams();
                layoutParams4.width = this.pay.callStep;
                layoutParams4.height = this.pay.keyPadHeightPx;
                layoutParams4.gravity = Gravity.CENTER;
                this.pay.keyPadView.setLayoutParams(layoutParams4);
                break;
            }
            case 20: {
                if (this.pay.keyPadView != null) {
                    // Code 20 shows lastMessage as the pad status; KeyPadClickListener writes
                    // lastMessage before setting the code.
                    this.pay.keyPadView.setStatus(this.pay.lastMessage);
                }
                break;
            }
            case 30: {
                if (this.pay.keyPadView != null) {
                    this.pay.keyPadView.setTimer(this.pay.cancelDelay);
                }
                break;
            }
            case -10: {
                // Code -10 also clears keyPadView, so the next code 10 builds a new pad with fresh
                // labels and a new listener.
                if (this.pay.keyPadView != null) {
                    this.pay.topFrame.removeView(this.pay.keyPadView);
                    this.pay.keyPadView = null;
                }
                break;
            }
            case 3: {
                if (this.pay.barcodeScanner != null) {
                    this.pay.barcodeScanner.setTimer(this.pay.cancelDelay);
                }
                break;
            }
            case 40: {
                if (this.pay.sameCardPromptView != null) {
                    this.pay.sameCardPromptView.setTimer(this.pay.cancelDelay);
                }
                if (this.pay.catNetCancelView != null) {
                    this.pay.catNetCancelView.setTimer(this.pay.cancelDelay);
                }
                if (this.pay.netCancelView != null) {
                    this.pay.netCancelView.setTimer(this.pay.cancelDelay);
                }
                break;
            }
            case 50: {
                // Clearing paymentInProgress re-enables the cancel buttons, which refuse to cancel
                // while it is set.
                AppState.paymentInProgress = false;
                if (this.pay.progressView != null) {
                    this.pay.topFrame.removeView(this.pay.progressView);
                    this.pay.progressView = null;
                }
                // The discount view is sized paymentRetryCount by cancelCount and built only once;
                // while it exists, a repeat of code 50 only clears the flag and the progress view.
                if (this.pay.discountView == null) {
                    this.pay.discountView = new DiscountView(this.pay.self);
                    final FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(this.pay.paymentRetryCount, this.pay.cancelCount);
                    layoutParams5.gravity = Gravity.CENTER;
                    this.pay.discountView.setLayoutParams(layoutParams5);
                    // KAKAOPAY uses payInfo.kakaoPayType as the option; every other payType, PAYCO
                    // included, uses paycoPayType.
                    if ("KAKAOPAY".equals(this.pay.payType)) {
                        this.pay.discountView.setPaymentOption(this.pay.payType, this.pay.payInfo.kakaoPayType);
                    }
                    else {
                        this.pay.discountView.setPaymentOption(this.pay.payType, this.pay.payInfo.paycoPayType);
                    }
                    final String totalAmount = this.pay.payInfo.totalAmount;
                    final String discount = this.pay.payInfo.discount;
                    // The pay amount is getTotal() minus discount: a total of 10000 with discount
                    // "1000" gives 9000 before formatThousands. A null or non-numeric discount
                    // makes the BigDecimal constructor throw.
                    final String payAmount = this.pay.payInfo.getTotal().subtract(new BigDecimal(this.pay.payInfo.discount)).toString();
                    ((TextView)this.pay.discountView.contentView.findViewById(R.id.total_amount)).setText(StringUtils.formatThousands(totalAmount));
                    ((TextView)this.pay.discountView.contentView.findViewById(R.id.discount_amount)).setText(StringUtils.formatThousands(discount));
                    ((TextView)this.pay.discountView.contentView.findViewById(R.id.pay_amount)).setText(StringUtils.formatThousands(payAmount));
                    this.pay.topFrame.addView(this.pay.discountView);
                    this.pay.discountView.setClickListener(new DiscountButtonListener(this));
                }
                break;
            }
            case 52: {
                if (this.pay.discountView != null) {
                    this.pay.discountView.setTimer(this.pay.cancelDelay);
                }
                break;
            }
            case 51: {
                // Code 51 removes the discount view; case 1 sets this code itself before showing
                // the sign pad.
                if (this.pay.discountView != null) {
                    this.pay.topFrame.removeView(this.pay.discountView);
                    this.pay.discountView = null;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
