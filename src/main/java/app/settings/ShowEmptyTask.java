/*
 * Only makes the download screen's empty layout visible; nothing here hides it again.
 */
package app.settings;

import android.view.View;

public final class ShowEmptyTask implements Runnable {
    public final PosDownloadFragment owner;

    public ShowEmptyTask(PosDownloadFragment fragment){
        this.owner = fragment;
    }
    @Override
    public void run() {
        owner.emptyLayout.setVisibility(View.VISIBLE);
    }
}
