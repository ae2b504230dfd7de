/*
 * Shows a popup that lists scanned devices on the owner's device settings frame, and wires it so
 * that a message from the popup starts a connection. The popup's handler shows a wait message and
 * passes message.obj to the connector type that matches the current device's vendorName. It then
 * posts RemoveCardReaderPopupTask to close the popup. The popup is stored in the owner's
 * cardReaderPopup field, which the removal task reads later, so that field must not be replaced
 * while the popup is open.
 */
package app.settings;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ui.popup.SerialInfoView;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;

import java.util.ArrayList;
import java.util.Objects;

public final class ScanListTask implements Runnable {
    public final DeviceSettingFragment owner;
    public final ArrayList scanList;

    public void run() {
        this.owner.cardReaderPopup = new SerialInfoView(this.owner.hostContext);
        this.owner.cardReaderPopup.setScanInfoList(this.scanList);
        this.owner.cardReaderPopup.contentView.findViewById(R.id.btn_serial_close).setOnClickListener(this.owner.self);
        this.owner.cardReaderPopup.setFontSize(this.owner.fontSize);
        this.owner.deviceSetMainFrame.addView(this.owner.cardReaderPopup);
        // The handler is bound to the looper of the thread that runs this task, so run must be
        // called on a thread that has a looper, such as the UI thread.
        this.owner.cardReaderPopup.handler = new Handler(Looper.myLooper()) {
            public void handleMessage(Message message) {
                ((WIN4POS_SET) ScanListTask.this.owner.getActivity()).showMessage("연결된 장치를 찾고 있습니다\n잠시만 기다려 주십시오.", true);
                String tag = ScanListTask.this.owner.TAG;
                Objects.toString(message.obj);
                String deviceName = message.obj + "";
                // Only card readers, sign pads and CAT devices whose label is not exactly "CAT"
                // get a connect call; for any other device the popup still closes.
                if (ScanListTask.this.owner.currentDevice.vendorName.equals("CARD_READER")) {
                    ((USB_DEVICE) ScanListTask.this.owner.currentDevice.connector).connectDevice(message.obj);
                } else if (ScanListTask.this.owner.currentDevice.vendorName.equals("SIGN_PAD")) {
                    ((USB_PAD) ScanListTask.this.owner.currentDevice.connector).connectDevice(message.obj);
                } else if (ScanListTask.this.owner.currentDevice.vendorName.equals("CAT") && !"CAT".equals(ScanListTask.this.owner.currentDevice.deviceLabel)) {
                    ((CAT_DEVICE) ScanListTask.this.owner.currentDevice.connector).connectDevice(message.obj);
                }

                ScanListTask.this.owner.getActivity().runOnUiThread(new RemoveCardReaderPopupTask(ScanListTask.this.owner));
            }
        };
    }

    public ScanListTask(DeviceSettingFragment owner, ArrayList scanList) {
        this.owner = owner;
        this.scanList = scanList;
    }

}
