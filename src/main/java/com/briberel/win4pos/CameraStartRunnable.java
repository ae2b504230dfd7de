/*
 * Opens the camera barcode scanner over the payment screen. After a one-second pause it drops the
 * progress view and builds a BarcodeScannerView that shows the formatted payment total, centred in
 * topFrame. Its button taps go to DirectInputClickListener and its scan results to
 * QrBarcodeCallback, and then scanning and the timeout start.
 */
package com.briberel.win4pos;

import android.view.Gravity;
import android.widget.FrameLayout;

import app.payment3.BarcodeScannerView;

import app.payment.core.AppPrefs;
import app.payment.core.StringUtils;

public final class CameraStartRunnable implements Runnable {
    public final WIN4POS_PAY pay;

    public CameraStartRunnable(final WIN4POS_PAY pay) {
        this.pay = pay;
    }


    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
        if (this.pay.progressView != null) {
            this.pay.topFrame.removeView(this.pay.progressView);
            this.pay.progressView = null;
        }
        // When a scanner already exists nothing more happens, so a second run only removes the
        // progress view.
        if (this.pay.barcodeScanner == null) {
            this.pay.barcodeScanner = new BarcodeScannerView(AppPrefs.getInstance(this.pay.appContext).getInt(0, "CameraId"), this.pay.self, StringUtils.formatThousands(this.pay.payInfo.getTotal().toString()));
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.pay.checkCount, this.pay.deviceIndex);
            layoutParams.gravity = Gravity.CENTER;
            this.pay.barcodeScanner.setLayoutParams(layoutParams);
            this.pay.topFrame.addView(this.pay.barcodeScanner);
            this.pay.barcodeScanner.setClickListener(new DirectInputClickListener(this));
            this.pay.barcodeScanner.startBarcodeScanning(AppPrefs.getPrefs(this.pay.appContext).getInt(0, "CameraId"), new QrBarcodeCallback(this));
            this.pay.startTimeout();
        }
    }
}
