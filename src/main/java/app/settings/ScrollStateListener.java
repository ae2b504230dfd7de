/*
 * Sets the screen's wasReady flag on every scroll, so RecyclerTouchListener treats the next
 * touch-down as ending the scroll rather than selecting a row.
 */
package app.settings;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollStateListener extends RecyclerView.OnScrollListener {
    public final PosDownloadFragment screen;

    public ScrollStateListener(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        this.screen.wasReady = true;
    }
}
