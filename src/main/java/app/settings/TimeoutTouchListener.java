/*
 * Turns a tap on the timeout dropdown list into a saved setting. When a finger lifts without a
 * drag, it finds the item under the touch and copies that option into the timeout label and into
 * AppPrefs under "saved_timeout". It then detaches both list listeners and removes the dropdown
 * from relativeUser. It reads the scrolling flag that TimeoutScrollListener maintains and clears
 * that flag at the start of each new touch.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briberel.win4pos.R;

import app.payment.core.AppPrefs;

public final class TimeoutTouchListener implements RecyclerView.OnItemTouchListener {

    public final UserSettingsFragment fragment;


    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Action 1 is ACTION_UP, so an option is chosen when the finger lifts, and only if no drag
        // has set scrolling.
        if (!this.fragment.scrolling && 1 == motionEvent.getAction()) {
            if (recyclerView != null) {
                View childContainerView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (childContainerView != null) {
                    // With no adapter position the result is -1, and the touch is ignored.
                    int containerViewPosition = recyclerView.getChildAdapterPosition(childContainerView);

                    if (containerViewPosition >= 0) {
                        TextView txtTimeOutSecond = this.fragment.rootView.findViewById(R.id.txt_timeout2);
                        // The adapter position indexes timeoutOptions directly, so the adapter
                        // must list those options in the same order; a position past the end of
                        // the array would throw.
                        txtTimeOutSecond.setText(this.fragment.timeoutOptions[containerViewPosition]);

                        AppPrefs.getInstance(this.fragment.appContext).putString("saved_timeout", this.fragment.timeoutOptions[containerViewPosition]);

                        if (this.fragment.timeoutDropdown != null) {
                            if (this.fragment.scrollListener != null) {
                                this.fragment.timeoutDropdown.removeOnScrollListener(this.fragment.scrollListener);
                            }

                            if (this.fragment.touchListener != null) {
                                this.fragment.timeoutDropdown.removeOnItemTouchListener(this.fragment.touchListener);
                            }

                            this.fragment.relativeUser.removeView(this.fragment.timeoutDropdown);
                            // Clearing timeoutDropdown marks the dropdown as closed, so a later
                            // lift skips this teardown.
                            this.fragment.timeoutDropdown = null;
                        }
                    }
                }
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch clears any leftover scrolling flag.
            this.fragment.scrolling = false;
        }

        // Returning false never takes over the gesture, so the list still gets every touch as
        // usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public TimeoutTouchListener(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }
}
