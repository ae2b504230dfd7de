/*
 * Receives the terminal init result for the POS download screen. On success it applies the device
 * info and transaction to the screen, then reloads the business list; a failure is ignored.
 */
package app.settings;

import com.briberel.win4pos.device.DeviceInfoItem;
import app.payment.TerminalInitTask;
import app.payment2.TransactionSession;

public final class DeviceSelectHandler implements TerminalInitTask.Listener {
    public final PosDownloadFragment screen;

    public DeviceSelectHandler(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void onSuccess(DeviceInfoItem deviceInfoItem, TransactionSession transaction) {
        PosDownloadFragment.applyDeviceInfo(this.screen, transaction, deviceInfoItem);
        this.screen.loadBizList();
    }

    @Override
    public final void onFailure(String title, String message) {
    }
}
