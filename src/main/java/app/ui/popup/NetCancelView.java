/*
 * Network-cancel popup built from view_net_cancel, with a message view and retry and cancel
 * buttons that share one listener. There is no countdown view here. setTimer accepts a count and
 * ignores it.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberel.win4pos.R;

public final class NetCancelView extends FrameLayout {
    public View rootView;
    public TextView messageView;

    public NetCancelView(Context context) {
        super(context);

        rootView = inflate(context, R.layout.view_net_cancel, this);
        messageView = rootView.findViewById(R.id.txt_message);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    /**
     * One listener serves both buttons, so it has to check the clicked view's id.
     */
    public void setClickListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.btn_popup_retry).setOnClickListener(listener);
        rootView.findViewById(R.id.btn_popup_cancel).setOnClickListener(listener);
    }
    public void setTimer(int time) {
        // no-op
    }
}
