/*
 * Moves the scanner to the next camera in a loop, saves the choice as the CameraId preference, and
 * restarts scanning on the owning view with its existing callback.
 */
package app.payment3;

import android.content.SharedPreferences;
import android.view.View;
import app.payment.core.AppPrefs;

public final class CameraSwitchListener implements View.OnClickListener {
    public final BarcodeScannerView owner;

    public CameraSwitchListener(BarcodeScannerView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BarcodeScannerView scannerView = this.owner;
        // Does nothing when the camera ids could not be listed.
        if (scannerView.cameraIds != null) {
            scannerView.cameraId = AppPrefs.getInstance(scannerView.context.getApplicationContext()).getInt(0, "CameraId") + 1;
            // Wraps past the last camera: with two cameras, a stored 1 becomes 2, which resets to
            // 0.
            if (scannerView.cameraId == scannerView.cameraIds.length) {
                scannerView.cameraId = 0;
            }
            SharedPreferences.Editor editor = AppPrefs.getInstance(scannerView.context.getApplicationContext()).preferences.edit();
            editor.putInt("CameraId", scannerView.cameraId);
            editor.commit();
            // Requires an earlier startScanning, since resultCallback and captureManager come from
            // it.
            scannerView.startScanning(scannerView.cameraId, scannerView.resultCallback);
            scannerView.captureManager.onPause();
            scannerView.captureManager.onResume();
        }
    }
}
