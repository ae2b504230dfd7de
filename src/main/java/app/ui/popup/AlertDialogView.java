/*
 * Builds an alert popup from the alert_dialog layout and fills its title and message text views.
 * setAlertMessage stores the message so that later setDeviceAdd calls can redraw the message view
 * as that message, a newline, then the device names gathered so far. If setDeviceAdd runs before
 * any message is set, the first line reads "null". setFontSize gives the title, message and
 * confirm button one size.
 */
package app.ui.popup;


import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import font.TextSizer;

import com.briberel.win4pos.R;

public final class AlertDialogView extends FrameLayout {
    /**
     * Comma-joined names appended by setDeviceAdd. Nothing shown here ever clears it, so names
     * build up for the life of the view.
     */
    public StringBuilder deviceNames;
    public View rootView;
    public View contentView;
    public String alertMessage;

    public AlertDialogView(final Context context) {
        super(context);
        rootView = inflate(context, R.layout.alert_dialog, this);
        contentView = rootView;
        deviceNames = new StringBuilder();
    }

    public void setAlertTitle(final String alertTitle) {
        ((TextView) rootView.findViewById(R.id.txt_alert_title)).setText(alertTitle);
    }

    public void setAlertMessage(final String alertMessage) {
        // This replaces the whole message text, so any device list already shown disappears until
        // the next setDeviceAdd call.
        this.alertMessage = alertMessage;
        ((TextView) rootView.findViewById(R.id.txt_alert_message)).setText(this.alertMessage);
    }

    public void setDeviceAdd(final String deviceName) {
        // Only puts a comma between names. Adding "A" and then "B" gives "A,B", with no leading
        // comma.
        if (deviceNames.length() != 0) {
            deviceNames.append("," + deviceName);
        } else {
            deviceNames.append(deviceName);
        }
        ((TextView) rootView.findViewById(R.id.txt_alert_message)).setText(String.format("%s\n%s", alertMessage, deviceNames.toString()));
    }

    public void setFontSize(final float fontSize) {
        final TextView titleTxt = rootView.findViewById(R.id.txt_alert_title);
        TextSizer.setTextSize(fontSize, titleTxt);

        final TextView messageTxt = rootView.findViewById(R.id.txt_alert_message);
        TextSizer.setTextSize(fontSize, messageTxt);

        final Button confirmBtn = rootView.findViewById(R.id.btn_alert_confirm);
        TextSizer.setTextSize(fontSize, confirmBtn);
    }

}
