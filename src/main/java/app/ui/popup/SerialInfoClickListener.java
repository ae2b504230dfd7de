/*
 * Click handler for one serial-port row. It posts the row's string, as the obj of a new Message,
 * to the owning SerialInfoView's handler.
 */
package app.ui.popup;

import android.os.Message;
import android.view.View;

public final class SerialInfoClickListener implements View.OnClickListener {
    public final SerialInfoView.SerialInfoAdapter.SerialInfoViewHolder holder;
    public final String serial;

    public SerialInfoClickListener(SerialInfoView.SerialInfoAdapter.SerialInfoViewHolder holder, String serial) {
        this.holder = holder;
        this.serial = serial;
    }

    @Override
    public void onClick(View view) {
        // -1: the row currently has no adapter position
        if (holder.getBindingAdapterPosition() != -1) {
            // Reached only for a bound row. The SerialInfoView's handler must already be set, or
            // the send throws NullPointerException.
            Message message = new Message();
            message.obj = serial;
            holder.getSerialInfoView().handler.sendMessage(message);
        }
    }
}
