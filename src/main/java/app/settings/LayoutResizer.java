/*
 * Recomputes the POS download screen's sizes from the activity's screen width and orientation. It
 * sets the text sizes of the title, the business and product fields and the labels, then refreshes
 * the list adapter.
 */
package app.settings;

import font.TextSizer;

import android.widget.TextView;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

public final class LayoutResizer implements Runnable {
    public final PosDownloadFragment screen;

    public LayoutResizer(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        PosDownloadFragment screen = this.screen;
        int mode = screen.getResources().getConfiguration().orientation;
        int screenWidth = ((WIN4POS_SET) screen.getActivity()).screenWidth;
        // Width times 0.75 is truncated, then divided by 2.5 and truncated again: a width of 1080
        // gives 810 and then 324.
        screen.itemHeight = (int) (((float) ((int) (((float) ((WIN4POS_SET) screen.getActivity()).screenWidth) * 0.75f))) / 2.5f);
        float fontScale = 0.9f;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, where text is scaled by 0.8 instead
        // of 0.9.
        if (1 == mode) {
            fontScale = 0.8f;
        }
        // At width 1080 in landscape this is 0.034 × 1080 × 0.9 ≈ 33.0, and the detail label size
        // is 0.04 × 1080 × 0.9 ≈ 38.9.
        float bizTextSize = 0.034f * ((float) screenWidth) * fontScale;
        float detailLabelSize = ((float) screenWidth) * 0.04f * fontScale;
        // These two sizes are only stored on the screen; no view is sized with them here.
        screen.titleTextSize = 0.024f * ((float) screenWidth) * fontScale;
        screen.contentTextSize = ((float) screenWidth) * 0.03f * fontScale;

        // The title size is not scaled by orientation.
        TextSizer.setTextSize(((float) ((WIN4POS_SET) screen.getActivity()).screenWidth) * 0.04f, (TextView) screen.rootView.findViewById(R.id.txt_title));
        TextSizer.setTextSize(bizTextSize, (TextView) screen.rootView.findViewById(R.id.txt_biz_title));
        TextSizer.setTextSize(bizTextSize, (TextView) screen.rootView.findViewById(R.id.edt_biz_no));
        TextSizer.setTextSize(bizTextSize, (TextView) screen.rootView.findViewById(R.id.txt_prod_title));
        TextSizer.setTextSize(bizTextSize, (TextView) screen.rootView.findViewById(R.id.edt_prod_no));
        TextSizer.setTextSize(bizTextSize, (TextView) screen.rootView.findViewById(R.id.txt_biz_detail));
        TextSizer.setTextSize(detailLabelSize, (TextView) screen.rootView.findViewById(R.id.txt_biz_detail_title));
        TextSizer.setTextSize(detailLabelSize, (TextView) screen.rootView.findViewById(R.id.txt_empty_message));

        // The refresh is skipped when no adapter has been set.
        if (screen.adapter != null) {
            screen.adapter.notifyDataSetChanged();
        }
    }
}
