/*
 * Wraps the device_connect_type_dialog layout in a FrameLayout and exposes the inflated root, in
 * which callers find child views.
 */
package app.ui.popup;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.briberel.win4pos.R;

public final class ConnectTypeDialogView extends FrameLayout {
    public View rootView;

    public ConnectTypeDialogView(final FragmentActivity activity) {
        super(activity);
        rootView = inflate(activity, R.layout.device_connect_type_dialog, this);
    }

}
