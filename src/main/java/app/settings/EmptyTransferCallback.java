/*
 * A remote API response callback whose success and error handlers both do nothing, so any outcome
 * is dropped.
 */
package app.settings;

import app.remote.RemoteApi;

public final class EmptyTransferCallback implements RemoteApi.ResponseCallback {
    @Override
    public void onResponse(int requestId, String responseText) {

    }

    @Override
    public void onError(int errorReason) {

    }
}
