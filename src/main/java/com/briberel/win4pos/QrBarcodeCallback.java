/*
 * Passes each scanned barcode value to onQRBarcodePay on the payment screen, with null as the
 * second argument; CameraStartRunnable registers it with the scanner.
 */
package com.briberel.win4pos;

import scanner.ResultCallback;
import scanner.ScanResult;

public final class QrBarcodeCallback implements ResultCallback {
    public final CameraStartRunnable runnable;
    
    public QrBarcodeCallback(final CameraStartRunnable runnable) {
        this.runnable=runnable;
    }


    @Override
    public final void onResult(final ScanResult scanResult) {
        final String value = scanResult.barcode.value;
        final String logTag = this.runnable.pay.logTag;
        this.runnable.pay.onQRBarcodePay(value, null);
    }
}
