/*
 * Sends the network cancel through the first device session's connector instead of FDK. It copies
 * the approval fields from the owning CancelCallbackTask's callback URI into pay.payInfo, puts the
 * approval number, date, prefixed reference number, TYPE_CANCEL and BARCODE_TYPE into
 * pay.extraParams, and passes all of it with the amount config to
 * sendCommandRequestCardDataTerminal.
 */
package com.briberel.win4pos;

import android.net.Uri;

import com.briberel.win4pos.device.DeviceConnector;

import java.util.HashMap;

import amount.Amount2;
import app.payment2.PaymentUriParams;
import util.AppState;

/**
 * Sends the cancel request for the callback's approval data through the first connected device.
 */
final class CancelRetryTask implements Runnable {
    private final CancelCallbackTask task;

    CancelRetryTask(CancelCallbackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        WIN4POS_PAY pay = task.pay;
        Uri callbackUri = task.callbackUri;
        // extraParams is created only when it is null, so existing entries stay unless a key below
        // overwrites them.
        if (pay.extraParams == null) {
            pay.extraParams = new HashMap<>();
        }
        String barcodeType;
        // BARCODE_TYPE is first taken from kakaoPayType for KAKAOPAY and from paycoPayType for
        // every other type; the branches below set it again only for KAKAOPAY and PAYCO.
        if ("KAKAOPAY".equals(pay.payInfo.cardCashType)) {
            barcodeType = pay.payInfo.kakaoPayType;
        } else {
            barcodeType = pay.payInfo.paycoPayType;
        }
        pay.extraParams.put("BARCODE_TYPE", barcodeType);
        PaymentUriParams pp = pay.payInfo;
        pp.dealType = "0";
        pp.sourceConfirmDate = callbackUri.getQueryParameter("confmDe");
        pp.sourceConfirmNo = callbackUri.getQueryParameter("confmNo");
        pp.totalAmount = callbackUri.getQueryParameter("total");
        pp.vatAmount = callbackUri.getQueryParameter("vat");
        // taxxpt and cupDeposit replace the payInfo values only when present, while the other
        // fields are overwritten even when the parameter is null.
        if (callbackUri.getQueryParameter("taxxpt") != null) {
            pp.taxableAmount = callbackUri.getQueryParameter("taxxpt");
        }
        if (callbackUri.getQueryParameter("cupDeposit") != null) {
            pp.cupDepositAmount = callbackUri.getQueryParameter("cupDeposit");
        }
        pp.referenceNo = callbackUri.getQueryParameter("REFERENCE_NO");
        pp.installmentMonth = callbackUri.getQueryParameter("instlmtMonth");
        String bizrno = callbackUri.getQueryParameter("bizrno");
        String pt = callbackUri.getQueryParameter("trmnlNo");

        pay.extraParams.put("APPROVAL_NUM_CANCEL", pp.sourceConfirmNo);
        pay.extraParams.put("APPROVAL_DATE_CANCEL", pp.sourceConfirmDate);
        pay.extraParams.put("REFERENCE_NO", "REFNO" + pp.referenceNo);

        // TYPE_CANCEL is "0" for CARD, UCARD, KAKAOPAY, PAYCO, NAVERPAY and LPAY, and "1" for
        // CASH, ALIPAY, WECHATPAY and ZEROPAY; any other type keeps whatever value was already in
        // the map.
        if ("CARD".equals(pp.cardCashType) || "UCARD".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "0");
        } else if ("CASH".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "1");
        } else if ("ALIPAY".equals(pp.cardCashType) || "WECHATPAY".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "1");
        } else if ("KAKAOPAY".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "0");
            pay.extraParams.put("BARCODE_TYPE", pay.payInfo.kakaoPayType);
        } else if ("PAYCO".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "0");
            pay.extraParams.put("BARCODE_TYPE", pay.payInfo.paycoPayType);
        } else if ("ZEROPAY".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "1");
        } else if ("NAVERPAY".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "0");
        } else if ("LPAY".equals(pp.cardCashType)) {
            pay.extraParams.put("TYPE_CANCEL", "0");
        }

        Amount2 paymentAmount = pay.createPaymentConfig();
        DeviceConnector connector = AppState.deviceSessions.get(0).connector;
        // Integer.parseInt throws NumberFormatException when instlmtMonth was missing or not
        // numeric, and in that case the request is never sent.
        connector.sendCommandRequestCardDataTerminal(pay.payInfo.cardCashType, false, bizrno,
                Integer.parseInt(pay.payInfo.installmentMonth), paymentAmount, pt, pay.extraParams);
    }
}
