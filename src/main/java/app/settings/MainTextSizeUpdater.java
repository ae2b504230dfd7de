/*
 * Measures the usable window width, derives the activity's screenWidth from it, then sizes the
 * settings-main labels from that value. The spareIndex, spareCount and screenWidth fields written
 * on WIN4POS_SET are shared state. Other settings screens, such as the device-settings and
 * integrity-check screens, read screenWidth for their own text sizes, so their sizes follow
 * whatever this code stored last.
 */
package app.settings;

import font.TextSizer;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;


import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.fragments.SetMainFragment;

/** 화면 폭을 다시 재서 저장하고, 설정 메인 화면의 글자 크기를 그에 맞춘다. */
public final class MainTextSizeUpdater implements Runnable {
    public final SetMainFragment fragment;

    public MainTextSizeUpdater(SetMainFragment setMainFragment) {
        this.fragment = setMainFragment;
    }

    @Override
    public void run() {
        final int orientation =
                fragment.getResources().getConfiguration().orientation;

        // On API 30 and later, the width is the window bounds minus the left and right system-bar
        // insets, and those insets count even when the bars are hidden; older versions use the
        // display's widthPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = fragment.getActivity().getWindowManager();
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();

            Insets insets =
                    windowMetrics
                            .getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            ((WIN4POS_SET) fragment.getActivity()).spareIndex =
                    windowMetrics.getBounds().width() -
                            insets.left -
                            insets.right;

        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            fragment.getActivity()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            ((WIN4POS_SET) fragment.getActivity()).spareIndex =
                    metrics.widthPixels;
        }

        // Landscape keeps 85% of the width and any other orientation keeps 95%, and both then
        // divide by the same constant. For example, 2000 px in landscape gives spareCount 1700 and
        // screenWidth (int)(1700 / 1.7860464) = 951, while 1080 px in portrait gives 1026 and 574.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((WIN4POS_SET) fragment.getActivity()).spareCount =
                    (int) (
                            ((WIN4POS_SET) fragment.getActivity()).spareIndex *
                                    0.85f
                    );
            ((WIN4POS_SET) fragment.getActivity()).screenWidth =
                    (int) (
                            ((WIN4POS_SET) fragment.getActivity()).spareCount /
                                    1.7860464f
                    );
        } else {
            ((WIN4POS_SET) fragment.getActivity()).spareCount =
                    (int) (
                            ((WIN4POS_SET) fragment.getActivity()).spareIndex *
                                    0.95f
                    );
            ((WIN4POS_SET) fragment.getActivity()).screenWidth =
                    (int) (
                            ((WIN4POS_SET) fragment.getActivity()).spareCount /
                                    1.7860464f
                    );
        }

        // Each size is a fraction of screenWidth times 0.65 in portrait or 0.7 otherwise;
        // screenWidth 574 in portrait gives fontSize about 26.7, textSize about 33.6 and descSize
        // about 18.7.
        float fontSize =
                0.0715f * ((WIN4POS_SET) fragment.getActivity()).screenWidth *
                        (Configuration.ORIENTATION_PORTRAIT == orientation ? 0.65f : 0.7f);
        float textSize =
                0.09f * ((WIN4POS_SET) fragment.getActivity()).screenWidth *
                        (Configuration.ORIENTATION_PORTRAIT == orientation ? 0.65f : 0.7f);
        float descSize =
                0.05f * ((WIN4POS_SET) fragment.getActivity()).screenWidth *
                        (Configuration.ORIENTATION_PORTRAIT == orientation ? 0.65f : 0.7f);

        // The index labels of the four entries share fontSize.
        TextSizer.setTextSize(
                fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_device_set_index)
        );
        TextSizer.setTextSize(
                fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_posdownload_set_index)
        );
        TextSizer.setTextSize(
                fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_verify_set_index)
        );
        TextSizer.setTextSize(
                fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_user_set_index)
        );

        // The four entry names use the larger textSize.
        TextSizer.setTextSize(
                textSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_device_set_name)
        );
        TextSizer.setTextSize(
                textSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_posdownload_set_name)
        );
        TextSizer.setTextSize(
                textSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_verify_set_name)
        );
        TextSizer.setTextSize(
                textSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_user_set_name)
        );

        // The exit label uses descSize, the smallest of the three computed sizes.
        TextSizer.setTextSize(
                descSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_set_main_exit)
        );
        // The certification text is 80% of descSize, about 14.9 in the example above.
        TextSizer.setTextSize(
                descSize * 0.8f,
                (TextView) fragment.rootView.findViewById(R.id.txt_certification_info)
        );

    }
}
