/*
 * Runs an automatic network cancel of the approval described by the callback URI's query
 * parameters. When pay.catOnConnector is set, it shows the receipt text and schedules
 * CancelRetryTask on the main thread one second later, and that task sends the cancel through the
 * device connector. Otherwise it copies the approval fields into the shared pay.payInfo, fills a
 * fresh FDK_Module handle with amounts, the terminal address and the original approval, then
 * executes a cancel command chosen by cardCashType. A success response code launches the result
 * scheme URL; every other outcome builds a message and posts CatNetCancelRunnable to the UI
 * thread.
 */
package com.briberel.win4pos;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import fdk.FDK_Module;

import app.pay.base.BasePosActivity;
import common.LogHelper;
import app.payment2.PaymentUriParams;
import util.AppState;
import app.payment.core.StringUtils;

/**
 * Handles the cancel callback for WIN4POS_PAY.
 * Reads the approval data from the callback URI into payInfo,
 * then sends the cancel command to the payment terminal.
 */
final class CancelCallbackTask implements Runnable {
    /**
     * Activity whose payInfo, errorCode and UI methods this task uses; CancelRetryTask reaches the
     * same activity through this field.
     */
    final WIN4POS_PAY pay;
    /**
     * Callback URI that carries the original approval as query parameters; CancelRetryTask also
     * reads it through this field.
     */
    final Uri callbackUri;

    CancelCallbackTask(WIN4POS_PAY pay, Uri callbackUri) {
        this.pay = pay;
        this.callbackUri = callbackUri;
    }

    @Override
    public void run() {
        LogHelper.appendAndLog(new StringBuilder("WIN4POS_PAY : [doCancel] callbackUrl : ").append(callbackUri.toString()).append(" reason : "), pay.errorCode, pay.self);

        if (pay.catOnConnector) {
            pay.showStatus(pay.buildReceiptText(pay.payInfo));
            // The retry runs on the main looper after 1000 ms, so the status text is shown before
            // the connector request goes out; this branch makes no FDK calls.
            new Handler(Looper.getMainLooper()).postDelayed(new CancelRetryTask(this), 1000L);

        } else {
            // Destroys the handle left by an earlier FDK call before the shared field is replaced
            // by Creat further down.
            FDK_Module.Destroy(BasePosActivity.fdkHandle);
            String setleSuccesAt = callbackUri.getQueryParameter("setleSuccesAt");
            // No cancel is attempted when the settle flag is absent or equals "X"; both cases
            // return without showing any message.
            if (setleSuccesAt == null) {
                return;
            }
            if (setleSuccesAt.equals("X")) {
                return;
            }

            // The terminal address comes from the first device session, so an empty deviceSessions
            // list throws IndexOutOfBoundsException here.
            String posMacId = AppState.deviceSessions.get(0).ipAddress;
            String posPort = AppState.deviceSessions.get(0).portNumber;

            PaymentUriParams pp = pay.payInfo;
            // These writes go into the shared payInfo, so later readers of pay.payInfo see the
            // cancel's values instead of the original request's values.
            pp.dealType = "0";
            pp.sourceConfirmDate = callbackUri.getQueryParameter("confmDe");
            pp.sourceConfirmNo = callbackUri.getQueryParameter("confmNo");
            pp.totalAmount = callbackUri.getQueryParameter("total");
            pp.vatAmount = callbackUri.getQueryParameter("vat");
            pp.referenceNo = callbackUri.getQueryParameter("REFERENCE_NO");

            // Taxable amount is the total minus VAT: total 11000 with vat 1000 gives 10000.
            // Long.parseLong throws NumberFormatException when the vat parameter is missing or not
            // numeric, and this happens outside the try block.
            long nTotal = pp.getTotal().longValue();
            long nVat = Long.parseLong(pp.vatAmount);
            long t_taxxpt = nTotal - nVat;

            pp.installmentMonth = callbackUri.getQueryParameter("instlmtMonth");
            String bizrno = callbackUri.getQueryParameter("bizrno");
            String pt = callbackUri.getQueryParameter("trmnlNo");
            int ret;

            BasePosActivity.fdkHandle = FDK_Module.Creat();

            try {
                FDK_Module.Input(BasePosActivity.fdkHandle, "Business Number", bizrno);
                FDK_Module.Input(BasePosActivity.fdkHandle, "Transaction Amount", pp.getTotal().toString());
                FDK_Module.Input(BasePosActivity.fdkHandle, "Tax Amount", pp.vatAmount);
                // With zero VAT the whole total is sent as non-taxable and taxable is "0";
                // otherwise non-taxable is "0" and taxable carries t_taxxpt, which is 10000 in the
                // example above.
                if (nVat == 0) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Non-Taxable Amount", pp.getTotal().toString());
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Taxable Amount", "0");
                } else {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Non-Taxable Amount", "0");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Taxable Amount", String.valueOf(t_taxxpt));
                }
                String strUserData = pp.uscMuf;
                // User data is sent only when it is non-empty, with each '+' turned into a space,
                // so "A+B" becomes "A B".
                if (strUserData != null && strUserData.length() > 0) {
                    strUserData = strUserData.replace("+", " ");
                    System.out.println("replaceSpecialChar Result: " + strUserData);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "User Data", strUserData);
                }
                FDK_Module.Input(BasePosActivity.fdkHandle, "Select CAT ID", pt);
                // These three inputs send the request to the terminal over Ethernet, at the first
                // session's IP and port.
                FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/Use", "true");
                FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/IP", posMacId);
                FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/PORT", posPort);
                // The original approval date and number identify the transaction to cancel; the
                // date is passed through StringUtils.formatAuthDate first.
                FDK_Module.Input(BasePosActivity.fdkHandle, "Original Authorization Date", StringUtils.formatAuthDate(pp.sourceConfirmDate));
                FDK_Module.Input(BasePosActivity.fdkHandle, "Original Authorization Number", pp.sourceConfirmNo);

                // The command depends on cardCashType. CARD, UCARD and NAVERPAY send the same
                // inputs and the same CreditCancel_D7 command.
                if ("CARD".equals(pp.cardCashType) || "UCARD".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Installment Period", pp.installmentMonth);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Barcode", pp.referenceNo);
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/CreditCancel_D7");

                } else if ("CASH".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Cancel Reason", "1");
                    // Cash receipts send referenceNo with a "REFNO" prefix. KAKAOPAY does the same
                    // below, ZEROPAY prefixes sourceConfirmNo instead, and ALIPAY and WECHATPAY
                    // send sourceConfirmNo with no prefix.
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Info", "REFNO" + pp.referenceNo);
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/CashReceiptCancel_K7");

                } else if ("ALIPAY".equals(pp.cardCashType) || "WECHATPAY".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Cancel Reason", "1");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Barcode", pp.sourceConfirmNo);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay WCC", "B");

                    if ("ALIPAY".equals(pp.cardCashType)) {
                        ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/Pay_AliCancel_PA_P7");
                    } else {
                        ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/Pay_WechatCancel_PW_P7");
                    }

                } else if ("KAKAOPAY".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Barcode", "REFNO" + pp.referenceNo);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay WCC", "B");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Installment Period", pp.installmentMonth);
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/Pay_KakaoCancel_KP_P7");

                } else if ("ZEROPAY".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Cancel Reason", "1");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Barcode", "REFNO" + pp.sourceConfirmNo);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay WCC", "B");
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/Pay_ZeroCancel_ZP_P7");

                } else if ("NAVERPAY".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Installment Period", pp.installmentMonth);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Barcode", pp.referenceNo);
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/CreditCancel_D7");

                } else if ("LPAY".equals(pp.cardCashType)) {
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Pay Kind", "AL01");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Simple Pay Trans Kind", "Y");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "Installment Period", pp.installmentMonth);
                    ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/SecuritySafe_Tell/Pay_SimplePayCancel_P7");

                } else {
                    // An unlisted type executes nothing and sets ret to 0, so it takes the success
                    // branch and reads outputs from a handle on which no command ran.
                    ret = 0;
                }
                StringBuilder sb = new StringBuilder();

                // 0, RET_APPROVED and RET_HANDLED only mean the command returned; the Response
                // Code output below decides whether the cancel itself went through.
                if (ret == 0 ||
                        ret == AppState.RET_APPROVED ||
                        ret == AppState.RET_HANDLED) {
                    String responseCode = FDK_Module.Output(BasePosActivity.fdkHandle, "Response Code");
                    String notification = FDK_Module.Output(BasePosActivity.fdkHandle, "Notification");
                    String display = FDK_Module.Output(BasePosActivity.fdkHandle, "Display");

                    // The opening of the message depends on pay.errorCode: "CallbackAppFail"
                    // selects one text, and any other value selects the other.
                    if ("CallbackAppFail".equals(pay.errorCode)) {
                        sb.append("관리앱으로 결제 결과 전달에 실패하여 ");
                    } else {
                        sb.append("단말기로부터 결제 결과 수신에 실패하여 ");
                    }

                    // Response codes "0000" and "5001" both count as a completed cancel. The
                    // encoded message goes into the result URL, which is launched with true, and
                    // the method returns without posting CatNetCancelRunnable.
                    if ("0000".equals(responseCode) || "5001".equals(responseCode)) {
                        sb.append("자동으로 결제를 취소 하였습니다.\n결제를 다시 진행 해 주시기 바랍니다.");
                        pay.launchScheme(WIN4POS_PAY.buildResultUrl(pay.payInfo, StringUtils.encodeMessage(sb.toString())), true);
                        return;

                    } else {
                        // After the response code, the failure text uses the Notification output
                        // when it is non-empty and the Display output otherwise.
                        if (notification != null && notification.length() > 0) {
                            sb.append(String.format("[ErrorCode:%s] %s 자동취소 거래에 실패 하였습니다.\n취소를 다시 진행 하시겠습니까? 종료 시 POS앱으로 결제 데이터를 전달 할 수 없습니다.\n단말기에서 직접 취소를 진행 해 주시기 바랍니다.", responseCode, notification));
                        } else {
                            sb.append(String.format("[ErrorCode:%s] %s 자동취소 거래에 실패 하였습니다. 취소를 다시 진행 하시겠습니까? 종료 시 POS앱으로 결제 데이터를 전달 할 수 없습니다.\n단말기에서 직접 취소를 진행 해 주시기 바랍니다.", responseCode, display));
                        }
                    }
                } else {
                    // Return code -7003 gets a fixed message; every other code is turned into text
                    // by WIN4POS_PAY.getErrorMessage.
                    if (ret == -7003) {
                        sb.append("장치와 연결이 원활 하지 않습니다. 단말기에서 취소가 진행 중이라면 종료를 눌러 취소 완료 후 다시 거래 해 주시기 바랍니다.\n거래 취소가 진행되지 않았다면 망취소를 다시 실행 해 주시기 바랍니다.");
                    } else {
                        sb.append(WIN4POS_PAY.getErrorMessage(ret));
                    }
                    // Both branches for a failed return code end with the same retry prompt.
                    sb.append("\n망취소를 다시 진행 하시려면 다시시도 버튼을 눌러 주시기 바랍니다.");
                }
                // Every path that does not return early reaches this line, and the UI runnable
                // receives the built message together with the callback URI and payInfo.
                pay.runOnUiThread(new CatNetCancelRunnable(pay, sb, callbackUri, pp));

            } catch (Exception e) {
                // Any exception from the FDK calls is rethrown unchecked, which ends run before
                // any message is posted.
                throw new RuntimeException(e);
            }
        }
    }
}
