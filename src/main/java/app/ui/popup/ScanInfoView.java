/*
 * Shows the Bluetooth devices found by a scan in a vertical RecyclerView inside the
 * device_scan_info_dialog layout. Callers push lists through setScanInfoList, which replaces
 * deviceList only when the new list is longer. The adapter binds each device's name and attaches a
 * BluetoothDeviceClickListener, which posts the tapped device to handler. fontSize is read by view
 * holders when they are created, and detaching from the window empties and drops the list.
 */
package app.ui.popup;


import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import font.TextSizer;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

import java.util.ArrayList;
import java.util.List;

public final class ScanInfoView extends FrameLayout {
    /**
     * The single adapter, created in the constructor. Its inner classes read deviceList and
     * fontSize from this outer view.
     */
    public ScanInfoAdapter adapter = null;
    /**
     * Read by each ScanInfoViewHolder when it is created. It stays 0.0f until setFontSize is
     * called.
     */
    public float fontSize = 0.0f;
    /**
     * Gets one Message per row tap, with obj holding the BluetoothDevice. Nothing here assigns it,
     * so the owner must set it before rows are tapped.
     */
    public Handler handler;
    public ArrayList<BluetoothDevice> deviceList;
    public RecyclerView recyclerView;
    public TextView titleView;
    public View rootView;

    public ScanInfoView(Context context) {
        super(context);

        // With attachToRoot true, inflate returns this view, so rootView is this FrameLayout
        // itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.device_scan_info_dialog, this, true);

        recyclerView = rootView.findViewById(R.id.list_scan_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapter = new ScanInfoAdapter();
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Emptying and then nulling the list drops the device references once the popup leaves the
        // window. A later getItemCount or setScanInfoList call creates a fresh empty list.
        if (deviceList != null) {
            deviceList.clear();
            deviceList = null;
        }
    }

    /**
     * notifyDataSetChanged only rebinds rows, and binding does not apply a size. Rows that already
     * exist keep the size their holder had when it was created, and only holders created after
     * this call use the new fontSize.
     */
    public void setFontSize(float f) {
        this.fontSize = f;
        TextSizer.setTextSize(this.fontSize, (TextView) rootView.findViewById(R.id.txt_scan_view_title));
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setScanInfoList(List<BluetoothDevice> list) {
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        // Accepts only a strictly longer list. With 3 devices shown, a list of 3 or fewer is
        // ignored, while a list of 4 replaces all three and redraws. list must not be null.
        if (list.size() > deviceList.size()) {
            ArrayList<BluetoothDevice> arrayList = deviceList;
            if (arrayList != null) {
                arrayList.clear();
            }
            deviceList.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    public final class ScanInfoAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            if (deviceList == null) {
                deviceList = new ArrayList<>();
            }
            return deviceList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ScanInfoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_scan_info, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ScanInfoViewHolder scanInfoViewHolder = (ScanInfoViewHolder) viewHolder;
            BluetoothDevice bluetoothDevice = deviceList.get(i);
            scanInfoViewHolder.nameView.setText(bluetoothDevice.getName());
            // A new listener is set on every bind, so a recycled row always posts the device it
            // currently shows.
            scanInfoViewHolder.nameView.setOnClickListener(new BluetoothDeviceClickListener(scanInfoViewHolder, bluetoothDevice));
        }

        public final class ScanInfoViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;

            public ScanInfoViewHolder(View view) {
                super(view);
                LinearLayout linearLayout = view.findViewById(R.id.linear_layout);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) linearLayout.getLayoutParams();
                // Row height is three quarters of screenWidth, truncated, then divided by 7 and
                // truncated again. A screenWidth of 1080 gives 810, and 810 / 7 = 115.71 truncates
                // to 115. The outer view's context must be the activity type that has screenWidth,
                // otherwise the cast throws ClassCastException.
                layoutParams.height = (int) (((float) ((int) (((WIN4POS_SET) getContext()).screenWidth * 0.75f))) / 7.0f);
                linearLayout.setLayoutParams(layoutParams);
                // This holder has no titleView of its own, so the assignment writes the outer
                // ScanInfoView's titleView field, which each new holder overwrites.
                titleView = view.findViewById(R.id.txt_scan_info_item);
                nameView = titleView;
                TextSizer.setTextSize(fontSize, titleView);
            }

            /**
             * Lets the click listener reach the outer view's handler.
             */
            ScanInfoView getScanInfoView() {
                return ScanInfoView.this;
            }
        }
    }
}
