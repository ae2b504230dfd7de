/*
 * Click handler for one row of Bluetooth scan results. It posts the row's BluetoothDevice, as the
 * obj of a new Message, to the owning ScanInfoView's handler, which receives the selection.
 */
package app.ui.popup;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.view.View;

public final class BluetoothDeviceClickListener implements View.OnClickListener {
    public final ScanInfoView.ScanInfoAdapter.ScanInfoViewHolder holder;
    public final BluetoothDevice device;

    public BluetoothDeviceClickListener(ScanInfoView.ScanInfoAdapter.ScanInfoViewHolder holder, BluetoothDevice bluetoothDevice) {
        this.holder = holder;
        this.device = bluetoothDevice;
    }

    @Override
    public void onClick(View view) {
        // -1: the row currently has no adapter position
        if (holder.getBindingAdapterPosition() != -1) {
            // Reached only for a bound row. The ScanInfoView's handler must already be assigned,
            // or the send throws NullPointerException.
            Message message = new Message();
            message.obj = device;
            holder.getScanInfoView().handler.sendMessage(message);
        }
    }
}
