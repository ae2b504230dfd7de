/*
 * Watches layout passes of a root view to tell when the soft keyboard opens or closes, and mirrors
 * that state into the settings screen's isProcessing flag.
 */
package com.briberel.win4pos;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public boolean keyboardShown;
    public final View rootView;
    public final WIN4POS_SET.MarkerInterface callback;
    public final int thresholdDp;
    public final Rect visibleFrame;

    public KeyboardVisibilityListener(View rootView, SetKeyboardCallback callback) {
        this.rootView = rootView;
        this.callback = callback;
        // 148 dp is converted to pixels on each layout pass, e.g. 296 px at density 2.0.
        this.thresholdDp = 148;
        this.visibleFrame = new Rect();
    }

    @Override
    public void onGlobalLayout() {
        int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp,
                rootView.getResources().getDisplayMetrics());
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // The keyboard is treated as shown when it hides at least the threshold height
        int heightDiff = rootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
        boolean isVisible = heightDiff >= thresholdPx;
        // Only state changes go further, so repeated layout passes with the keyboard unchanged do
        // nothing.
        if (isVisible == keyboardShown) return;
        keyboardShown = isVisible;
        // The cast holds because the constructor accepts only a SetKeyboardCallback.
        WIN4POS_SET set = ((SetKeyboardCallback) callback).setScreen;
        if (isVisible) {
            set.isProcessing = true;
        } else {
            set.isProcessing = false;
            // On hiding, the decor view's system UI visibility flags are set again to 4870.
            set.getWindow().getDecorView().setSystemUiVisibility(4870);
        }
    }
}
