/*
 * Inflates the device_add_dialog popup, which holds a title and three add buttons. setTextFont
 * sets all four of them to one and a half times the given size.
 */
package app.ui.popup;


import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import font.TextSizer;

import com.briberel.win4pos.R;

public final class DeviceAddDialogView extends FrameLayout {
    public View rootView;

    public DeviceAddDialogView(final FragmentActivity activity) {
        super(activity);
        rootView = inflate(activity, R.layout.device_add_dialog, this);
    }

    /**
     * Looks views up with this view's own findViewById. Because inflate with this as parent
     * returns this, that finds the same views as rootView would. For example, 20f becomes 30f for
     * the title and for each button.
     */
    public void setTextFont(final float fontSize) {
        TextView titleTxt = findViewById(R.id.txt_device_add_title);
        TextSizer.setTextSize(fontSize * 1.5f, titleTxt);

        Button readerBtn = findViewById(R.id.btn_add_reader);
        TextSizer.setTextSize(fontSize * 1.5f, readerBtn);

        Button signpadBtn = findViewById(R.id.btn_add_signpad);
        TextSizer.setTextSize(fontSize * 1.5f, signpadBtn);

        Button catBtn = findViewById(R.id.btn_add_cat);
        TextSizer.setTextSize(fontSize * 1.5f, catBtn);
    }

}
