/*
 * Popup built from the view_before_cardnum layout, with title, message and countdown text. The one
 * listener passed to setClickListener serves both the continue and cancel buttons, so it has to
 * tell them apart by the clicked view. setTimer rewrites the countdown line with the seconds
 * remaining.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberel.win4pos.R;

public final class BeforeCardNumView extends FrameLayout {
    public View rootView;
    public TextView titleView;
    public TextView messageView;
    public TextView timerView;

    /**
     * Puts the given count into the countdown text through %d, so 5 writes the line with "5". If
     * the layout has no txt_timer view, timerView is null and the call does nothing.
     */
    public void setTimer(int time) {
        if(timerView != null) {
            timerView.setText(String.format("%d초 후에 취소됩니다.", time));
        }
    }

    public BeforeCardNumView(Context context) {
        super(context);

        rootView = inflate(context, R.layout.view_before_cardnum, this);
        titleView = rootView.findViewById(R.id.txt_title);
        messageView = rootView.findViewById(R.id.txt_message);
        timerView = rootView.findViewById(R.id.txt_timer);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    /**
     * Both buttons get the same listener instance, which must switch on the clicked view's id.
     */
    public void setClickListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.btn_popup_continue).setOnClickListener(listener);
        rootView.findViewById(R.id.btn_popup_cancel).setOnClickListener(listener);
    }

}
