/*
 * Update notice popup built from view_update_dialog. It exposes its message view for callers to
 * fill, and setClickListener attaches the given listener to the only button, confirm.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberel.win4pos.R;

public final class UpdateDialogView extends FrameLayout {
    public View rootView;
    public TextView messageView;

    public UpdateDialogView(Context context) {
        super(context);

        rootView = inflate(context, R.layout.view_update_dialog, this);
        messageView = rootView.findViewById(R.id.txt_message);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    public void setClickListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(listener);
    }

}
