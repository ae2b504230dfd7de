/*
 * Wraps the confirm_dialog layout in a FrameLayout and exposes its inflated root for callers to
 * look up buttons in.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.briberel.win4pos.R;

public final class ConfirmDialogView extends FrameLayout {
    public View rootView;

    public ConfirmDialogView(final Context context) {
        super(context);
        rootView = inflate(context, R.layout.confirm_dialog, this);
    }

}
