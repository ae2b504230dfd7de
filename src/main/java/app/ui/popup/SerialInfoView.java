/*
 * Lists serial port strings in a vertical RecyclerView inside the device_serial_info_dialog
 * layout. setScanInfoList logs each incoming list and replaces serialList only when the new one is
 * longer. The adapter shows each string and attaches a SerialInfoClickListener, which posts the
 * tapped string to handler. fontSize is read by view holders at creation, and the row height comes
 * from the host activity's screenWidth.
 */
package app.ui.popup;


import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import font.TextSizer;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

import java.util.ArrayList;

public final class SerialInfoView extends FrameLayout {
    public SerialInfoAdapter adapter = null;
    /**
     * Gets one Message per row tap, with obj set to the serial string. Nothing here assigns it, so
     * the owner must set it first.
     */
    public Handler handler;
    public View rootView;
    public View contentView;
    /**
     * Raw list whose elements onBindViewHolder casts to String. Anything other than strings put in
     * here throws ClassCastException when its row is bound.
     */
    public ArrayList serialList;
    public RecyclerView recyclerView;
    public final String TAG = SerialInfoView.class.getSimpleName();
    /**
     * Read by each SerialInfoViewHolder at construction. It stays 0.0f until setFontSize runs.
     */
    public float fontSize = 0.0f;

    public SerialInfoView(FragmentActivity activity) {
        super(activity);

        // With attachToRoot true, inflate returns this view, so rootView and contentView are both
        // this FrameLayout.
        rootView = LayoutInflater.from(activity).inflate(R.layout.device_serial_info_dialog, this, true);
        contentView = rootView;

        recyclerView = rootView.findViewById(R.id.list_serial_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapter = new SerialInfoAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebinding does not resize text. Rows already created keep the size their holder was built
     * with, and only new holders use this value.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        TextSizer.setTextSize(this.fontSize, (TextView) rootView.findViewById(R.id.txt_scan_view_title));
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setScanInfoList(ArrayList arrayList) {
        // Logs every incoming list at error level, including lists that the size check below then
        // ignores.
        Log.e(TAG, "setScanInfoList" + arrayList);
        if (serialList == null) {
            serialList = new ArrayList();
        }
        // Accepts only a strictly longer list. If 2 ports are shown, a list of 2 is ignored and a
        // list of 3 replaces both and redraws. arrayList must not be null.
        if (arrayList.size() > serialList.size()) {
            ArrayList currentList = serialList;
            if (currentList != null) {
                currentList.clear();
            }
            serialList.addAll(arrayList);
            adapter.notifyDataSetChanged();
        }
    }

    public final class SerialInfoAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Creates the list on demand, so an early count query returns 0 instead of failing.
            if (serialList == null) {
                serialList = new ArrayList();
            }
            return serialList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
            return new SerialInfoViewHolder(LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_serial_port_info, (ViewGroup) recyclerView, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            SerialInfoViewHolder serialInfoViewHolder = (SerialInfoViewHolder) viewHolder;
            String str = (String) serialList.get(i);
            // rowView is the whole inflated item, and the text view is found inside it again on
            // every bind. A new click listener is set on every bind, so a recycled row posts the
            // string it currently shows.
            View view = serialInfoViewHolder.rowView;
            ((TextView) view.findViewById(R.id.txt_serial_port_info_item)).setText(str);
            ((TextView) view.findViewById(R.id.txt_serial_port_info_item)).setOnClickListener(new SerialInfoClickListener(serialInfoViewHolder, str));
        }

        public final class SerialInfoViewHolder extends RecyclerView.ViewHolder {
            public final View rowView;

            public SerialInfoViewHolder(View view) {
                super(view);
                this.rowView = view;
                LinearLayout linearLayout = view.findViewById(R.id.linear_layout);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) linearLayout.getLayoutParams();
                // Height is three quarters of screenWidth, truncated, then divided by 7 and
                // truncated. A screenWidth of 720 gives 540, and 540 / 7 = 77.14 truncates to 77.
                // The context must be the activity type that has screenWidth, otherwise the cast
                // throws.
                layoutParams.height = (int) (((float) ((int) (((WIN4POS_SET) SerialInfoView.this.getContext()).screenWidth * 0.75f))) / 7.0f);
                linearLayout.setLayoutParams(layoutParams);
                TextSizer.setTextSize(fontSize, (TextView) view.findViewById(R.id.txt_serial_port_info_item));
            }

            /**
             * Gives the click listener access to the outer view's handler.
             */
            SerialInfoView getSerialInfoView() {
                return SerialInfoView.this;
            }
        }
    }
}
