/*
 * Returns the result to the calling app by opening schemeUrl as a view intent, then clears payment
 * state and finishes. If no app handles the scheme, it shows a toast and builds a one-entry JSON
 * event log with code CALL_ERROR that describes the payment. That log is sent through
 * RemoteApi.sendEventLog with a PaymentCallbackWithMessage. If the send throws, the payment is
 * saved locally at once under the same code and the activity finishes.
 */
package app.pay.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.briberel.win4pos.WIN4POS_PAY;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.payment2.PaymentUriParams;
import app.payment2.TerminalConfig;
import app.remote.RemoteApi;
import app.payment.core.AppLog;
import util.AppState;
import app.payment.core.StringUtils;

/**
 * 응답 Scheme 호출 작업
 * - 호출앱을 찾지 못하면 이벤트 로그 전송
 */
public final class SchemeLaunchTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public SchemeLaunchTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        try {
            AppLog.log(payScreen.self,
                    String.format("[Response_Scheme] : %s",
                            payScreen.schemeUrl));
            Uri schemeUri = Uri.parse(payScreen.schemeUrl);
            // startActivity throws ActivityNotFoundException before any cleanup runs, so the
            // failure path below still finds payInfo set.
            payScreen.startActivity(new Intent(Intent.ACTION_VIEW, schemeUri));

            if (payScreen.payInfo != null) {
                payScreen.payInfo.clear();
            }
            payScreen.payInfo = null;

            if (payScreen.callbackUri != null) {
                payScreen.callbackUri = null;
            }

            if (!payScreen.isFinishing()) {
                payScreen.finish();
            }
            // Set after finishing. DeviceCheckTask reads this flag and finishes its own activity
            // once its devices are connected and no fragment is current.
            AppState.pendingFinish = true;
            payScreen.releaseTransaction();
            payScreen.clearPayData();
        } catch (ActivityNotFoundException e) {
            String tag = payScreen.logTag;
            payScreen.showToastMessage(1,
                    "호출앱을 찾을 수 없습니다. " +
                            "호출앱의 Scheme 또는 Host 값이 적합한지 확인 바랍니다.");
            AppLog.log(payScreen.self, "WIN4POS_PAY [sendEventLog()]");

            JSONArray dataArray;
            JSONObject jData;
            SimpleDateFormat sdf;
            String currentDatetime;
            Date date;
            long now;

            String PAY_REFERENCE_NO = "";
            String PAY_AUTHENTICATION_NO = "";
            String PAY_TRAN_DATETIME = "";

            dataArray = new JSONArray();
            jData = new JSONObject();
            // Fallback timestamp in yyMMddHHmmss form, 12 characters long, used only when the
            // transaction supplies none.
            sdf = new SimpleDateFormat("yyMMddHHmmss");
            now = System.currentTimeMillis();
            date = new Date(now);
            currentDatetime = sdf.format(date);

            // For cash, the reference, approval number and time come from activeTransaction; for
            // card, they come from payHandler. If the chosen source is null, all three stay empty
            // strings.
            if (payScreen.payInfo.cardCashType
                    .equals("CASH")) {
                if (payScreen.activeTransaction != null) {
                    PAY_REFERENCE_NO = payScreen.activeTransaction.transactionId;
                    PAY_AUTHENTICATION_NO = payScreen.activeTransaction.approvalNumber;
                    PAY_TRAN_DATETIME = payScreen.activeTransaction.approvalDateTime;
                }
            } else if (payScreen.payHandler != null) {
                PAY_REFERENCE_NO = payScreen.payHandler.referenceNumber;
                PAY_AUTHENTICATION_NO = payScreen.payHandler.approvalNumber;
                PAY_TRAN_DATETIME = payScreen.payHandler.transactionDateTime;
            }

            TerminalConfig terminalConfig = payScreen.terminalConfig;
            String EQP_SERIAL_NUM = terminalConfig.posNumber;
            String REGISTRATION_NO = terminalConfig.bizNumber;
            String KEY_IN_NO = terminalConfig.terminalNumber;
            String PAY_TYPE_CD = payScreen.payInfo.cardCashType;
            String PAY_AMOUNT = payScreen.payInfo.getTotal()
                    .toString();

            if (StringUtils.isEmpty(PAY_TRAN_DATETIME)) {
                PAY_TRAN_DATETIME = currentDatetime;
            }

            // The datetime is split after its sixth character. For the 12-character fallback,
            // yyMMdd becomes eventDate and the HHmmss remainder is what the callback and the local
            // save receive as message.
            String tranDate = PAY_TRAN_DATETIME.substring(0, 6);
            String tranTime = PAY_TRAN_DATETIME.substring(6);

            try {
                jData.put("eventDate", tranDate);
                jData.put("eventCd", "CALL_ERROR");
                jData.put("serialNo", EQP_SERIAL_NUM);
                jData.put("registrationNo", REGISTRATION_NO);
                jData.put("appVersion", "1.0.7CODE42");
                jData.put("osTypeCd", "A");
                jData.put("osVersion", Build.VERSION.SDK_INT);
                jData.put("modelNm", Build.MODEL);
                jData.put("eventMsg", "");

                // Payment details go into eventSubInfo as a nested object built from a string map.
                // device_type is always CARD_READER, even for cash.
                Map<String, String> m = new HashMap<>();
                m.put("cat_id", KEY_IN_NO);
                m.put("pay_type_cd", PAY_TYPE_CD);
                m.put("reference_no", PAY_REFERENCE_NO);
                m.put("auth_no", PAY_AUTHENTICATION_NO);
                m.put("amount", PAY_AMOUNT);
                m.put("mbr_req_dt", PAY_TRAN_DATETIME);
                m.put("device_type", "CARD_READER");

                JSONObject jKaKaoData = new JSONObject(m);
                jData.put("eventSubInfo", jKaKaoData);
                dataArray.put(jData);
            } catch (JSONException e2) {
                throw new RuntimeException(e2);
            }

            PaymentUriParams payInfo = payScreen.payInfo;

            try {
                new RemoteApi();
                RemoteApi.sendEventLog(dataArray, new PaymentCallbackWithMessage(
                        payScreen, tranTime, payInfo));
            } catch (Exception ex) {
                if (payScreen.payInfo.cardCashType
                        .equals("CASH")) {
                    payScreen.saveCashPayment(tranTime,
                            payScreen.activeTransaction,
                            payScreen.terminalConfig,
                            payInfo, "CALL_ERROR");
                } else {
                    payScreen.saveCardPayment(tranTime,
                            payScreen.payHandler,
                            payScreen.terminalConfig,
                            payInfo, "CALL_ERROR");
                }
                payScreen.finish();
            }
        }
    }
}
