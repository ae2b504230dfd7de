package app.settings;

import app.payment.TerminalInitTask;
import app.payment2.TransactionSession;

import com.briberel.win4pos.device.DeviceInfoItem;

/**
 * Terminal initialisation of a sub-business entered by hand. A success stores it and reloads the
 * list; a failure shows the host's message.
 */
public final class DeviceInfoHandler implements TerminalInitTask.Listener {
    public final PosDownloadFragment screen;

    public DeviceInfoHandler(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public void onSuccess(DeviceInfoItem device, TransactionSession session) {
        PosDownloadFragment.saveDownloadedBiz(screen, session, device);
        screen.loadBizList();
    }

    @Override
    public void onFailure(String code, String message) {
        screen.showMessage(message);
    }
}
