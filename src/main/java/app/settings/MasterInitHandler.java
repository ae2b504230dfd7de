package app.settings;

import app.db.BizListDb;
import app.payment.TerminalInitTask;
import app.payment2.TransactionSession;

import com.briberel.win4pos.device.DeviceInfoItem;

/**
 * Terminal initialisation of the main business (entry 0). A success stores it as the confirmed
 * business (PosConfirm "Y") and reloads the list, which then starts the reader key exchange.
 * A failure shows the host's message and cancels the pending exchange.
 */
public final class MasterInitHandler implements TerminalInitTask.Listener {
    public final PosDownloadFragment screen;
    public final String bizNumber;
    public final String productNumber;

    public MasterInitHandler(PosDownloadFragment screen, String bizNumber, String productNumber) {
        this.screen = screen;
        this.bizNumber = bizNumber;
        this.productNumber = productNumber;
    }

    @Override
    public void onSuccess(DeviceInfoItem device, TransactionSession session) {
        BizListDb db = new BizListDb(screen.getContext().getApplicationContext());
        db.open();
        if (db.saveBiz(session, bizNumber, productNumber, true) < 0L) {
            screen.showMessage("정상 적으로 저장되지 않았습니다. 다시 인증 해 주시기 바랍니다.");
        } else {
            screen.showMessage("저장이 완료 되었습니다.");
        }
        db.close();
        session.clear();
        screen.loadBizList();
    }

    @Override
    public void onFailure(String code, String message) {
        screen.awaitingMasterInfo = false;
        screen.showMessage(message);
    }
}
