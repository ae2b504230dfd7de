/*
 * Shows a popup, run on the payment activity, asking whether to go on when the card number matches
 * the previous transaction, then routes the user's choice back into the payment flow. The first
 * run builds the BeforeCardNumView, sizes its text from the activity's content width, adds it to
 * the top frame and wires its buttons; later runs only resize the existing view. Cancel reports a
 * same-card result to the web side once. Continue removes the popup and, unless a send is already
 * in progress, moves the payment on to PIN entry, signature or the payment request, chosen by
 * payment method, card type and amount.
 */
package com.briberel.win4pos;

import font.TextSizer;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.popup.BeforeCardNumView;
import com.briberel.win4pos.device.DeviceInfoItem;
import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;

public final class BeforeCardNumRunnable implements Runnable {
    public final WIN4POS_PAY pay;
    /**
     * Raw card data, zeroed by StringUtils.clearBytes once the ICCARD, FALLBACK, MSCARD or APPLE
     * continue paths have started their next step; the SAMSUNG path does not touch it.
     */
    public final byte[] cardBytes;
    public final DeviceInfoItem device;
    public final String paymentMethod;

    @Override
    final public void run() {
        WIN4POS_PAY pay = this.pay;
        AppLog.log(pay.self, "WIN4POS_PAY : [createBeforeCardNumView]");
        // Base text size, e.g. contentWidthDpAlt 500 gives 500 × 0.034 × 0.8 = 13.6, with the
        // title at 1.2 times that, 16.32.
        float size = (float) (pay.contentWidthDpAlt * 0.034F * 0.8);
        // The view is kept on the activity, so later runs reuse it instead of adding a second
        // popup.
        if (pay.sameCardPromptView == null) {
            pay.sameCardPromptView = new BeforeCardNumView(pay.self);
            FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(pay.contentWidthPxAlt,
                    pay.contentWidthDpAlt);
            popupParams.gravity = Gravity.CENTER;
            pay.sameCardPromptView.setLayoutParams(popupParams);
            TextSizer.applyTextSize(1.2F * size, pay.sameCardPromptView.titleView);
            TextSizer.applyTextSize(size, pay.sameCardPromptView.messageView);
            pay.topFrame.addView(pay.sameCardPromptView);
            pay.sameCardPromptView.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = v.getId();
                    if (i == R.id.btn_popup_cancel) {
                        // AppState.cancelHandled is shared state, so once a cancel has been
                        // handled, further taps return without removing the view or sending
                        // another result.
                        if (AppState.cancelHandled)
                            return;
                        AppState.cancelHandled = true;
                        pay.topFrame.removeView(pay.sameCardPromptView);
                        pay.sendResultToWeb("직전거래와 카드번호가 동일합니다.");
                    } else if (i == R.id.btn_popup_continue) {
                        // Removal is posted to the UI thread, and the payment steps below start at
                        // once without waiting for it.
                        pay.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pay.topFrame.removeView(pay.sameCardPromptView);
                            }
                        });
                        // While AppState.isSending is set, no payment step runs; the popup is
                        // still removed and only a status message is shown.
                        if (!AppState.isSending) {
                            if (paymentMethod.equals("ICCARD") || paymentMethod.equals("FALLBACK") || paymentMethod
                                .equals("MSCARD")) {
                                pay.resetReader();
                                pay.showStatusMessage(String.format("결제 카드 정보 : %s", pay.payHandler.maskedPan));
                                // Cards whose cardCashType is UCARD need a PIN unless the device
                                // model name contains SR-E10B; on those devices they fall through
                                // to the amount rule below.
                                if ("UCARD"
                                    .equals(pay.payInfo.cardCashType) && !device.getModelName()
                                    .contains("SR-E10B")) {
                                    // If startPinEntry returns false, the payment ends with an
                                    // error result sent to the web side.
                                    if (!pay.startPinEntry("")) {
                                        pay.sendResultToWeb("은련 거래의 Pin 번호 입력이 불가하여 결제가 중단 됩니다.");
                                    } else {
                                        pay.showStatusMessage("은련카드 Pin 번호 입력 바랍니다.");
                                    }
                                } else {
                                    // Amounts above 50000 need a signature first: 50001 goes to
                                    // requestSignature, while exactly 50000 goes straight to
                                    // sendPaymentRequest with an empty string.
                                    if (50000 < pay.payInfo.getAmount().intValue()) {
                                        pay.requestSignature();
                                    } else {
                                        pay.sendPaymentRequest("");
                                    }
                                }
                                StringUtils.clearBytes(cardBytes);
                            } else if (paymentMethod.equals("APPLE")) {
                                pay.resetReader();
                                pay.showStatusMessage(String.format("결제 카드 정보 : %s", pay.payHandler.maskedPan));
                                // Unlike the card branch, UCARD on this path always goes to PIN
                                // entry, whatever the device model.
                                if ("UCARD"
                                    .equals(pay.payInfo.cardCashType)) {
                                    if (!pay.startPinEntry("")) {
                                        pay.sendResultToWeb("은련 거래의 Pin 번호 입력이 불가하여 결제가 중단 됩니다.");
                                    } else {
                                        pay.showStatusMessage("은련카드 Pin 번호 입력 바랍니다.");
                                    }
                                } else {
                                    if (50000 < pay.payInfo.getAmount().intValue()) {
                                        pay.requestSignature();
                                    } else {
                                        pay.sendPaymentRequest("");
                                    }
                                }
                                StringUtils.clearBytes(cardBytes);
                            } else if (paymentMethod.equals("SAMSUNG")) {
                                pay.showStatusMessage(String.format("결제 카드 정보 : %s", pay.payHandler.maskedPan));
                                if (50000 < pay.payInfo.getAmount().intValue()) {
                                    pay.requestSignature();
                                } else {
                                    pay.sendPaymentRequest("");
                                }
                            }
                        } else {
                            pay.showStatusMessage("이미 결제 정보를 전송 중 입니다.");
                        }
                    }
                }
            });

        } else {
            // On later runs only size and gravity are refreshed; the text sizes and click listener
            // stay as first set.
            FrameLayout.LayoutParams popupParams = (FrameLayout.LayoutParams) pay.sameCardPromptView.getLayoutParams();
            popupParams.width = pay.contentWidthPxAlt;
            popupParams.height = pay.contentWidthDpAlt;
            popupParams.gravity = Gravity.CENTER;
            pay.sameCardPromptView.setLayoutParams(popupParams);
        }
    }

    public BeforeCardNumRunnable(WIN4POS_PAY payActivity, byte[] cardBytes, DeviceInfoItem device, String paymentMethod) {
        this.pay = payActivity;
        this.cardBytes = cardBytes;
        this.device = device;
        this.paymentMethod = paymentMethod;
    }
}
