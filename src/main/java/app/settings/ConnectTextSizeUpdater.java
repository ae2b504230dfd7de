/*
 * Rescales the device-settings text from the activity's screenWidth, which MainTextSizeUpdater
 * computes, then pushes the new font size into the fragment, its device list and any popups that
 * exist. The title follows screenWidth alone. Section titles and detail fields use a factor of 0.8
 * in portrait and 0.9 in any other orientation.
 */
package app.settings;

import font.TextSizer;

import android.content.res.Configuration;
import android.widget.TextView;


import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

/** 기기 설정 화면의 글자 크기를 화면 폭과 방향에 맞춰 다시 잡는다. */
public final class ConnectTextSizeUpdater implements Runnable {
    public final DeviceSettingFragment fragment;

    public ConnectTextSizeUpdater(DeviceSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Orientation picks the scale: portrait uses 0.8, and every other orientation uses 0.9.
        final int orientation = fragment.getResources().getConfiguration().orientation;
        final int screenWidth = ((WIN4POS_SET) fragment.getActivity()).screenWidth;
        float detailSize;

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            // With screenWidth 1000 in portrait, fontSize is 0.034*1000*0.8 = 27.2 and detailSize
            // is 0.04*1000*0.8 = 32; landscape gives 30.6 and 36.
            fragment.fontSize = 0.034f * ((WIN4POS_SET) fragment.getActivity()).screenWidth * 0.8f;
            detailSize = 0.04f * ((WIN4POS_SET) fragment.getActivity()).screenWidth * 0.8f;
        }
        else {
            fragment.fontSize = 0.034f * ((WIN4POS_SET) fragment.getActivity()).screenWidth * 0.9f;
            detailSize = 0.04f * ((WIN4POS_SET) fragment.getActivity()).screenWidth * 0.9f;
        }
        // textSize is kept equal to fontSize so the fragment holds both values in step.
        fragment.textSize = fragment.fontSize;

        // The title ignores orientation: it is 0.04 of screenWidth, which is 40 for a width of
        // 1000.
        TextSizer.setTextSize(
                0.04f * ((WIN4POS_SET) fragment.getActivity()).screenWidth,
                (TextView) fragment.rootView.findViewById(R.id.txt_title)
        );

        // Section headings use fontSize, the smaller of the two computed sizes.
        TextSizer.setTextSize(
                fragment.fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_connect_type_title)
        );
        TextSizer.setTextSize(
                fragment.fontSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_device_detail_title)
        );

        // The detail text, the IP fields, the port field and the wrap labels all share detailSize.
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_device_detail)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_ip_wrap)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_ip_1)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_ip_2)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_ip_3)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_ip_4)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_ip_4)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_port_wrap)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.edit_port)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_device_noting)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_wrap01)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_wrap02)
        );
        TextSizer.setTextSize(
                detailSize,
                (TextView) fragment.rootView.findViewById(R.id.txt_wrap03)
        );

        // The adapter and both popups may not exist yet, so each is refreshed only when non-null;
        // notifying the adapter rebinds the rows after fontSize changes.
        if(fragment.deviceListAdapter != null) {
            fragment.deviceListAdapter.notifyDataSetChanged();
        }
        if(fragment.addDevicePopup != null) {
            fragment.addDevicePopup.setTextFont(fragment.fontSize);
        }
        if(fragment.devicePopup != null) {
            fragment.devicePopup.setFontSize(fragment.fontSize);
        }
    }
}
