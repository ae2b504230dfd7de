/*
 * Shows or hides middleFrame, optionally replaces the message text and marks the frame clickable.
 * All of this is skipped when middleFrame is null.
 */
package app.pay.base;

import android.view.View;

public final class ViewVisibilityUpdater implements Runnable {
    public final BasePosActivity view;
    public final boolean visible;
    public final String text;

    public ViewVisibilityUpdater(BasePosActivity screen, boolean show, String message) {
        view = screen;
        visible = show;
        text = message;
    }

    @Override
    public void run() {
        if (view.middleFrame != null) {
            view.middleFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

            // A null text keeps the current message.
            if (text != null && view.messageView != null) {
                view.messageView.setText(text);
            }

            // The frame is made clickable when hidden as well as when shown.
            view.middleFrame.setClickable(true);
        }
    }
}
