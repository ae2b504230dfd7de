/*
 * Shows a cancel-or-retry popup for a failed cancel request, run on the payment activity after any
 * progress view has been removed. The first run builds the CatNetCancelView, sizes its text and
 * wires its buttons; later runs only resize it. Cancel stores a result built from the request and
 * the collected message, then reports the failed call as a CALL_ERROR event through RemoteApi,
 * handing off to saveCancelFailure and closing the activity if that call throws. Retry removes the
 * popup and schedules the cancel again for the same URI.
 */
package com.briberel.win4pos;

import font.TextSizer;

import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.pay.base.PaymentCallbackWithUri;
import app.pay.base.ViewRemover;
import app.payment2.PaymentUriParams;
import app.remote.RemoteApi;
import app.ui.popup.CatNetCancelView;
import app.payment.core.AppLog;
import app.payment.core.StringUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatNetCancelRunnable implements Runnable {
    public final WIN4POS_PAY pay;
    /**
     * Message text, read and converted only when cancel is tapped, so anything appended before the
     * tap is included.
     */
    public final StringBuilder builder;
    public final Uri uri;
    public final PaymentUriParams request;

    @Override
    public final void run() {
        WIN4POS_PAY pay = this.pay;
        AppLog.log(pay.self, "WIN4POS_PAY : [createCatNetCancelView]");
        // The progress view is removed and nulled, so a later check finds no progress view and
        // will not try to remove it twice.
        if (pay.progressView != null) {
            pay.topFrame.removeView(pay.progressView);
            pay.progressView = null;
        }
        // retryCount4 sets both text size and popup height, e.g. 400 gives 400 × 0.034 × 0.8 =
        // 10.88, with the title at 13.056.
        float size = (float) (pay.retryCount4 * 0.034F * 0.8);
        if (pay.catNetCancelView == null) {
            pay.catNetCancelView = new CatNetCancelView(pay.self);
            FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(pay.contentWidthPx,
                pay.retryCount4);
            popupParams.gravity = Gravity.CENTER;
            pay.catNetCancelView.setLayoutParams(popupParams);
            TextSizer.applyTextSize(1.2F * size, pay.catNetCancelView.titleView);
            TextSizer.applyTextSize(size, pay.catNetCancelView.messageView);
            pay.topFrame.addView(pay.catNetCancelView);
            pay.catNetCancelView.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int i = v.getId();
                    if (i == R.id.btn_cat_popup_cancel) {
                        pay.runOnUiThread(new ViewRemover(pay));
                        String message = StringUtils.convert(builder.toString());
                        // The result is stored in pendingResult and marked as not yet sent before
                        // the event is reported.
                        pay.pendingResult = WIN4POS_PAY.buildResult(request, message);
                        pay.resultSent = false;
                        // Report the cancelled call as a CALL_ERROR event
                        JSONArray events = new JSONArray();
                        JSONObject event = new JSONObject();
                        String registrationNo = request.businessNo;
                        String payTypeCd = request.cardCashType;
                        String amount = request.getTotal().toString();
                        String requestDate = request.sourceConfirmDate;
                        // Any JSONException is rethrown unchecked, leaving the result already
                        // stored but no event sent.
                        try {
                            event.put("eventDate", requestDate);
                            event.put("eventCd", "CALL_ERROR");
                            event.put("serialNo", pay.terminalInfo.posNumber);
                            event.put("registrationNo", registrationNo);
                            event.put("appVersion", "1.0.7CODE42");
                            event.put("osTypeCd", "A");
                            event.put("osVersion", Build.VERSION.SDK_INT);
                            event.put("modelNm", Build.MODEL);
                            event.put("eventMsg", "");
                            // Terminal and transaction details are gathered in a map and nested as
                            // a single JSON object under eventSubInfo.
                            HashMap<String, Object> subInfo = new HashMap<>();
                            subInfo.put("cat_id", pay.terminalInfo.terminalNumber);
                            subInfo.put("pay_type_cd", payTypeCd);
                            subInfo.put("reference_no", request.referenceNo);
                            subInfo.put("auth_no", request.sourceConfirmNo);
                            subInfo.put("amount", amount);
                            subInfo.put("mbr_req_dt", request.sourceConfirmDate);
                            subInfo.put("device_type", "POS4Cat");
                            event.put("eventSubInfo", new JSONObject(subInfo));
                            events.put(event);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // If sendEventLog throws, the failure is passed to saveCancelFailure with
                        // the same CALL_ERROR code and the activity finishes; otherwise
                        // PaymentCallbackWithUri receives the outcome.
                        try {
                            new RemoteApi();
                            RemoteApi.sendEventLog(events, new PaymentCallbackWithUri(pay, request, uri));
                        } catch (Exception e) {
                            pay.saveCancelFailure(request, uri, "CALL_ERROR");
                            pay.finish();
                        }
                    } else if (i == R.id.btn_cat_popup_retry) {
                        // Retry leaves the stored request and message untouched and schedules the
                        // cancel for the same URI again.
                        pay.runOnUiThread(new ViewRemover(pay));
                        pay.scheduleCancel(uri);
                    }
                }
            });

        } else {
            // On later runs only size and gravity are refreshed; the text sizes and listener stay
            // as first set.
            FrameLayout.LayoutParams popupParams = (FrameLayout.LayoutParams) pay.catNetCancelView.getLayoutParams();
            popupParams.width = pay.contentWidthPx;
            popupParams.height = pay.retryCount4;
            popupParams.gravity = Gravity.CENTER;
            pay.catNetCancelView.setLayoutParams(popupParams);
        }
    }

    public CatNetCancelRunnable(WIN4POS_PAY payActivity, StringBuilder builder, Uri uri, PaymentUriParams request) {
        this.pay = payActivity;
        this.builder = builder;
        this.uri = uri;
        this.request = request;
    }
}
