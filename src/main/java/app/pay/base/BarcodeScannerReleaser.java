/*
 * Tears down the barcode scanner overlay of the payment activity: it stops the scanner view's
 * decoding, shuts down its capture manager, detaches the scanner from overlayFrame and drops each
 * reference. Every part is null-checked first, so a run after a release does nothing.
 */
package app.pay.base;

import com.journeyapps.barcodescanner.BarcodeView;
import com.briberel.win4pos.WIN4POS_PAY;

/**
 * WIN4POS_PAY 작업 클래스
 * QR/바코드 리더 해제
 */
public final class BarcodeScannerReleaser implements Runnable {
    public final WIN4POS_PAY payScreen;

    public BarcodeScannerReleaser(WIN4POS_PAY pay) {
        payScreen = pay;
    }

    @Override
    public void run() {
        if (payScreen.barcodeScanner != null) {
            if (payScreen.barcodeScanner.scannerView != null) {
                // The barcode view is paused before decoding is stopped. The field is then cleared
                // so a later run skips this block.
                payScreen.barcodeScanner.scannerView
                        .getBarcodeView().pause();
                BarcodeView bv = payScreen.barcodeScanner
                        .scannerView.getBarcodeView();
                bv.stopDecoding();
                payScreen.barcodeScanner.scannerView = null;
            }
            if (payScreen.barcodeScanner.captureManager != null) {
                payScreen.barcodeScanner.captureManager.onPause();
                // Also removes every pending callback and message, so none fire after release.
                payScreen.barcodeScanner.captureManager.onDestroy();
                payScreen.barcodeScanner.captureManager = null;
            }
            payScreen.overlayFrame.removeView(payScreen.barcodeScanner);
            payScreen.barcodeScanner = null;
        }
    }
}
