package app.settings;

import app.remote.RemoteApi;

/**
 * Passed to deleteMultiBusinessNo; the row is already gone locally, so the response and any error are ignored.
 */
public final class DeleteBizCallback implements RemoteApi.ResponseCallback {
    @Override
    public void onResponse(int status, String response) {
    }

    @Override
    public void onError(int status) {
    }
}
