/*
 * Reloads the business list after a remote request, whether it succeeds or fails; the status and
 * response body are not used.
 */
package app.settings;

import app.remote.RemoteApi;

public final class RetryOnErrorCallback implements RemoteApi.ResponseCallback {
    public final PosDownloadFragment screen;

    public RetryOnErrorCallback(PosDownloadFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void onResponse(int status, String response) {
        int mode = PosDownloadFragment.defaultMode;
        this.screen.loadBizList();
    }

    @Override
    public final void onError(int status) {
        int mode = PosDownloadFragment.defaultMode;
        this.screen.loadBizList();
    }
}
