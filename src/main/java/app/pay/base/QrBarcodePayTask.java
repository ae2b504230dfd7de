package app.pay.base;

import com.briberel.win4pos.WIN4POS_PAY;

import app.payment.core.StringUtils;

/**
 * WIN4POS_PAY 작업 클래스
 * QR/바코드 결제 진행
 */
public final class QrBarcodePayTask implements Runnable {
    public final WIN4POS_PAY payScreen;

    public QrBarcodePayTask(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        // A cancelled payment goes to startSimplePay. Otherwise barcodeNum wins over referenceNo,
        // and if both are empty nothing runs.
        if (payScreen.cancelled) {
            payScreen.startSimplePay();
        } else if (!StringUtils.isEmpty(payScreen.payInfo.barcodeNum)) {
            payScreen.onQRBarcodePay(payScreen.payInfo.barcodeNum, null);
        } else if (!StringUtils.isEmpty(payScreen.payInfo.referenceNo)) {
            payScreen.onQRBarcodePay(payScreen.payInfo.referenceNo, null);
        }
    }
}
