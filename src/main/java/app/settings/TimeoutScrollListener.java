/*
 * Keeps the fragment's scrolling flag in step with drags on the timeout list, so
 * TimeoutTouchListener can ignore a finger lift that ends a drag.
 */
package app.settings;

import androidx.recyclerview.widget.RecyclerView;

public final class TimeoutScrollListener extends RecyclerView.OnScrollListener {
    public final UserSettingsFragment fragment;


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        String tag = fragment.tag;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        String tag = fragment.tag;
        // State 0 is SCROLL_STATE_IDLE and state 1 is SCROLL_STATE_DRAGGING; state 2 (settling)
        // leaves the flag unchanged.
        if (newState == 0) {
            this.fragment.scrolling = false;
        } else if (1 == newState) {
            this.fragment.scrolling = true;
        }
    }

    public TimeoutScrollListener(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }

}
