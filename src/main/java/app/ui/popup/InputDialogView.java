/*
 * Popup with a title, a message and a single EditText, taken from base_input_dialog. getInputPin
 * reads the typed text. setFontSize gives the input, message and buttons the given size, and the
 * title 1.2 times that size.
 */
package app.ui.popup;


import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import font.TextSizer;

import com.briberel.win4pos.R;

import app.payment.core.StringUtils;

public final class InputDialogView extends FrameLayout {
    public View rootView;

    /**
     * Looked up once in the constructor and read directly by getInputPin.
     */
    public EditText inputField;

    public InputDialogView(FragmentActivity activity) {
        super(activity);
        rootView = inflate(activity, R.layout.base_input_dialog, this);

        TextView titleView = rootView.findViewById(R.id.txt_alert_title);
        TextView messageView = rootView.findViewById(R.id.txt_message);
        inputField = rootView.findViewById(R.id.edt_input);

    }

    /**
     * Has three outcomes. Typed text is returned when the field is not empty (judged by
     * StringUtils.isEmpty), null is returned when it is empty, and "" is returned when the field
     * was never found. Callers must handle both null and "".
     */
    public String getInputPin() {
        if(inputField != null) {
            String pin = inputField.getText().toString();

            if(StringUtils.isEmpty(pin)) {
                pin = null;
            }

            return pin;

        } else {
            return "";
        }
    }

    public void setFontSize(float fontSize) {
        final EditText editText = rootView.findViewById(R.id.edt_input);
        TextSizer.setTextSize(fontSize, editText);

        final TextView titleTxt = rootView.findViewById(R.id.txt_alert_title);
        // The title is scaled up, so 20f gives a 24f title while the other views stay at 20f.
        TextSizer.setTextSize(fontSize * 1.2f, titleTxt);

        final TextView messageTxt = rootView.findViewById(R.id.txt_message);
        TextSizer.setTextSize(fontSize, messageTxt);

        final Button cancelBtn = rootView.findViewById(R.id.btn_input_popup_cancel);
        TextSizer.setTextSize(fontSize, cancelBtn);

        final Button confirmBtn = rootView.findViewById(R.id.btn_input_popup_confirm);
        TextSizer.setTextSize(fontSize, confirmBtn);
    }

}
