/*
 * Handles message 0 by printing pay.catPrintText and, on success, posting PrintEndTask to the UI
 * thread to return to the caller. With catOnConnector set it only calls pay.requestPrintReceipt.
 * Otherwise it builds an FDK_Module request aimed at the first device session's address and runs
 * the free-style print command. A failing return code or any exception goes to pay.cancelPayment
 * with a message, and other message codes are ignored.
 */
package com.briberel.win4pos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fdk.FDK_Module;

import app.pay.base.BasePosActivity;
import util.AppState;

/**
 * Handler for print requests.
 * On message 0, either requests the receipt through the device or prints via FDK
 * and then fires the callback scheme URL.
 */
final class PrintResultHandler extends Handler {
    final WIN4POS_PAY pay;

    PrintResultHandler(WIN4POS_PAY pay, Looper looper) {
        super(looper);
        this.pay = pay;
    }

    @Override
    public void handleMessage(Message msg) {
        final WIN4POS_PAY pay = this.pay;
        super.handleMessage(msg);

        if (msg.what == 0) {
            try {
                if (pay.catOnConnector) {
                    pay.requestPrintReceipt();
                } else {
                    // The first session's address is also stored on pay as catIpAddress and
                    // catPort before the handle is filled.
                    pay.catIpAddress = AppState.deviceSessions.get(0).ipAddress;
                    pay.catPort = AppState.deviceSessions.get(0).portNumber;

                    BasePosActivity.fdkHandle = FDK_Module.Creat();
                    FDK_Module.Input(BasePosActivity.fdkHandle, "DATA", pay.catPrintText);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/StateView_Show", "false");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/Use", "true");
                    FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/IP", pay.catIpAddress);
                    FDK_Module.Input(BasePosActivity.fdkHandle, "@/PaymentTerminal/Ethernet/PORT", pay.catPort);

                    int ret = FDK_Module.Execute(BasePosActivity.fdkHandle, "PaymentTerminal/Print/FreeStyle_F3");

                    // Uses the same success set as the cancel path: 0, RET_APPROVED or
                    // RET_HANDLED. PrintEndTask then reaches the activity through this handler's
                    // pay field.
                    if (ret == 0 ||
                            ret == AppState.RET_APPROVED ||
                            ret == AppState.RET_HANDLED) {

                        pay.runOnUiThread(new PrintEndTask(this));

                    } else {
                        pay.cancelPayment(WIN4POS_PAY.getErrorMessage(ret));
                    }
                }
            } catch (Exception e) {
                // The exception is caught so it does not leave handleMessage, and its text becomes
                // the cancel message.
                e.printStackTrace();
                pay.cancelPayment(e.toString());
            }
        }
    }
}
