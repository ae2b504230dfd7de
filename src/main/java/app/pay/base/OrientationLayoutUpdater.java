/*
 * Recomputes layout sizes when the screen orientation differs from the one stored in currentIndex,
 * then applies them to the fragment container, logo, title text and settings font size. The usable
 * window width goes into spareIndex. spareCount, screenWidth, dialogWidth and dialogHeight are
 * derived from it and stored on the activity. Runs that see no orientation change leave everything
 * untouched.
 */
package app.pay.base;

import font.TextSizer;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.briberel.win4pos.WIN4POS_SET;


public final class OrientationLayoutUpdater implements Runnable {
    public final WIN4POS_SET activity;

    public OrientationLayoutUpdater(WIN4POS_SET a) {
        activity = a;
    }

    @Override
    public void run() {
        boolean needsUpdate = false;

        int config = activity.getResources().getConfiguration().orientation;

        if (activity.currentIndex != config) {
            activity.currentIndex = config;

            // From API 30 the width is the window bounds minus the left and right system bar
            // insets; older versions use the display's widthPixels.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowManager windowManager = activity.getWindowManager();
                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                WindowInsets insets = metrics.getWindowInsets();
                Insets nbInsets = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()
                );
                int w = metrics.getBounds().width() - nbInsets.left - nbInsets.right;
                activity.spareIndex = w;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                activity.spareIndex = dm.widthPixels;
            }

            // Landscape gives the container 85% of the width and portrait gives it 95%. The
            // container height is that width divided by 1.7806563. A 1920-pixel landscape width
            // gives a container 1632 wide and 916 high, and a dialog 1536 by 1224.
            if (activity.currentIndex == Configuration.ORIENTATION_LANDSCAPE) {
                float scale = 0.85F;
                activity.spareCount = (int) (activity.spareIndex * scale);
                activity.screenWidth =
                        (int) (activity.spareCount / 1.7806563F);

                float dialogScale = 0.8F;
                activity.dialogWidth = (int) (activity.spareIndex * dialogScale);
            } else {
                float scale = 0.95F;
                activity.spareCount = (int) (activity.spareIndex * scale);
                activity.screenWidth =
                        (int) (activity.spareCount / 1.7806563F);

                float dialogScale = 0.8F;
                activity.dialogWidth = (int) (activity.spareIndex * dialogScale);
            }

            activity.dialogHeight =
                    (int) (activity.dialogWidth / 1.254717F);
            needsUpdate = true;
        }

        if (needsUpdate) {
            View cont = activity.fragmentContainer;
            if (cont != null) {
                // The casts require these views to have FrameLayout parents. The container's
                // height is taken from screenWidth.
                LayoutParams contParams = (LayoutParams) cont.getLayoutParams();
                contParams.width = activity.spareCount;
                contParams.height = activity.screenWidth;
                activity.fragmentContainer.setLayoutParams(contParams);
            }

            View logo = activity.logoView;
            if (logo != null) {
                LayoutParams params = (LayoutParams) logo.getLayoutParams();
                // The logo is a square of screenWidth / 2.6, so 916 gives 352.
                int logoSize = (int) (activity.screenWidth / 2.6F);
                params.width = logoSize;
                params.height = logoSize;
                activity.logoView.setLayoutParams(params);
            }

            TextView title = activity.titleView;
            if (title != null) {
                float titleScale = 0.03F;
                TextSizer.applyTextSize(activity.screenWidth * titleScale, title);
            }

            if (activity.settingsStore != null) {
                float factor;
                int orient = activity.getResources().getConfiguration().orientation;

                // Orientation value 1 is portrait, which gets the smaller factor. A screenWidth of
                // 916 in landscape gives 916 × 0.034 × 0.9 ≈ 28.0.
                if (1 == orient) {
                    factor = 0.8F;
                } else {
                    factor = 0.9F;
                }

                float fSize = activity.screenWidth * 0.034F * factor;
                activity.settingsStore.setFontSize(fSize);
            }
        }
    }
}
