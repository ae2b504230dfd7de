/*
 * Opens the caller's scheme URL from pay.schemeUrl once printing has finished, then finishes the
 * activity and sets AppState.pendingFinish. If no app handles the URL, it logs the failure and
 * shows a message instead, and the activity stays open.
 */
package com.briberel.win4pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.payment.core.AppLog;
import util.AppState;

/**
 * Fires the callback scheme URL after print operation completes.
 */
final class PrintEndTask implements Runnable {
    private final PrintResultHandler resultHandler;

    PrintEndTask(PrintResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        WIN4POS_PAY pay = resultHandler.pay;
        WIN4POS_PAY payRef = resultHandler.pay;
        try {
            AppLog.log(pay.self, String.format("[PrintEnd Success] : %s", pay.schemeUrl));
            Intent scan = new Intent(Intent.ACTION_VIEW, Uri.parse(payRef.schemeUrl));
            // The no-animation flag and overridePendingTransition(0, 0) work together so that no
            // transition is shown when switching to the caller.
            scan.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            payRef.startActivity(scan);

            payRef.overridePendingTransition(0, 0);
            if (!payRef.isFinishing()) {
                payRef.finish();
            }
            AppState.pendingFinish = true;
        } catch (ActivityNotFoundException e1) {
            AppLog.log(pay.self, String.format("[PrintEnd Fail] : %s", pay.schemeUrl));
            payRef.showMessage("호출앱을 찾을 수 없습니다. 호출앱의 Scheme 또는 Host 값이 적합한지 확인 바랍니다.", true);
        }
    }
}
