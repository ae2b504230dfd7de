/*
 * Shows the Bluetooth scan popup on the fragment's main frame, replacing any earlier one, and
 * wires its close button to the fragment's onClick. It gives the popup a ScanResultHandler on the
 * current looper.
 */
package app.settings;

import android.os.Looper;

import app.ui.popup.ScanInfoView;

import com.briberel.win4pos.R;

public final class ScanPopupRunnable implements Runnable {
    public final DeviceSettingFragment owner;
    public ScanPopupRunnable(final  DeviceSettingFragment n_owner){
        owner = n_owner;
    }
    @Override
    public final void run(){
        if(owner.scanPopup != null){
            owner.deviceSetMainFrame.removeView(owner.scanPopup);
            owner.scanPopup = null;
        }
        if(owner.scanPopup == null) {
            owner.scanPopup = new ScanInfoView(owner.getContext());
            owner.scanPopup.setFontSize(owner.fontSize);
            owner.scanPopup.rootView.findViewById(R.id.btn_scan_close).setOnClickListener(owner.self);
            // Since startBleScan posts this runnable with runOnUiThread, myLooper here is the UI
            // looper.
            owner.scanPopup.handler = new ScanResultHandler(this, Looper.myLooper());
            owner.deviceSetMainFrame.addView(owner.scanPopup);
        }
    }
}
