/*
 * Shows the settings main menu. onCreateView inflates the layout and makes this fragment the click
 * listener for four menu rows and an exit label. It also fills in the certification text and posts
 * a MainTextSizeUpdater for this fragment to the UI thread. onClick maps each row to a screen
 * number passed to the host's showScreen, so the host activity must be a WIN4POS_SET or the casts
 * throw.
 */
package com.briberel.win4pos.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

import java.util.ArrayList;

import app.payment2.DeviceSession;

import util.AppState;


import app.settings.MainTextSizeUpdater;

public class SetMainFragment extends Fragment implements View.OnClickListener {
    public View rootView;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same text-size update as in onCreateView is posted again after a configuration
        // change, so it is applied to the current views.
        getActivity().runOnUiThread(new MainTextSizeUpdater(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a public field, so whatever holds this fragment can reach it;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_set_main, container, false);
        rootView.findViewById(R.id.constraint_device_set).setOnClickListener(this);
        rootView.findViewById(R.id.constraint_posdownload_set).setOnClickListener(this);
        rootView.findViewById(R.id.constraint_verify_set).setOnClickListener(this);
        rootView.findViewById(R.id.constraint_user_set).setOnClickListener(this);
        rootView.findViewById(R.id.txt_set_main_exit).setOnClickListener(this);
        ArrayList<DeviceSession> entries = AppState.deviceInfoList;
        // The format fills its four slots in order, so the label is followed by "#WIN4POSMBLA [Ver
        // 1001]-[1.0.7CODE42]".
        String certificationInfo = "인증식별 : " +
                String.format("%s [Ver %s]-[%sCODE%d]",
                "#WIN4POSMBLA", "1001", "1.0.7", 42);
        ((TextView)rootView.findViewById(R.id.txt_certification_info)).setText(certificationInfo + "");
        getActivity().runOnUiThread(new MainTextSizeUpdater(this));
        ((WIN4POS_SET)getActivity()).updateTitle("", false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Rows map to screens 2 to 5 in layout order; the exit label ends the whole process rather
        // than only leaving this screen.
        switch (v.getId()) {
            case R.id.constraint_device_set:
                ((WIN4POS_SET)getActivity()).showScreen(2);
                break;
            case R.id.constraint_posdownload_set:
                ((WIN4POS_SET)getActivity()).showScreen(3);
                break;
            case R.id.constraint_verify_set:
                ((WIN4POS_SET)getActivity()).showScreen(4);
                break;
            case R.id.constraint_user_set:
                ((WIN4POS_SET)getActivity()).showScreen(5);
                break;
            case R.id.txt_set_main_exit:
                System.exit(0);
                break;
        }
    }
}
