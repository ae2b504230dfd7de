/*
 * Selects a business row when the user touches it, but not on the touch that follows a scroll.
 * ScrollStateListener sets wasReady on every scroll. The next touch-down only clears the flag, and
 * later touch-downs select the row under the finger. The listener never consumes events, so the
 * RecyclerView still handles scrolling and clicks.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    public final PosDownloadFragment screen;

    public RecyclerTouchListener(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        PosDownloadFragment screen = this.screen;
        if (!screen.wasReady && e.getAction() == MotionEvent.ACTION_DOWN) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Touches outside any row give a negative position and select nothing.
            int position = screen.bizRecyclerView.getChildAdapterPosition(child);
            if (position >= 0) {
                this.screen.selectBiz(position);
            }
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.screen.wasReady = false;
        }
        // Returning false leaves the event with the RecyclerView, so onTouchEvent here is not
        // called.
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
