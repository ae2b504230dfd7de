/*
 * Popup from signpad_add_dialog with a button for each of the signpad and multipad types plus a
 * close button, all three sharing one listener. setTextFont sizes the title and both type buttons
 * to the given value and leaves the close button as it was.
 */
package app.ui.popup;


import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import font.TextSizer;

import com.briberel.win4pos.R;

public final class SignpadAddDialogView extends FrameLayout {
    public View rootView;

    public SignpadAddDialogView(final FragmentActivity activity) {
        super(activity);
        rootView = inflate(activity, R.layout.signpad_add_dialog, this);
    }

    /**
     * Close and both type buttons share this listener, which must switch on the clicked view's id.
     */
    public void setClickListener(OnClickListener listener) {
        rootView.findViewById(R.id.btn_add_close).setOnClickListener(listener);
        rootView.findViewById(R.id.btn_type_signpad).setOnClickListener(listener);
        rootView.findViewById(R.id.btn_type_multipad).setOnClickListener(listener);
    }

    public void setTextFont(final float fontSize) {
        TextView titleTxt = findViewById(R.id.txt_device_add_title);
        TextSizer.setTextSize(fontSize, titleTxt);

        Button signpadBtn = findViewById(R.id.btn_type_signpad);
        TextSizer.setTextSize(fontSize, signpadBtn);

        // catBtn here holds the multipad type button, found by btn_type_multipad.
        Button catBtn = findViewById(R.id.btn_type_multipad);
        TextSizer.setTextSize(fontSize, catBtn);
    }

}
