/*
 * Ignores every remote response and error: both callback methods are empty, so the outcome is
 * dropped.
 */
package app.settings;

import app.remote.RemoteApi;

public final class NoOpCallback implements RemoteApi.ResponseCallback {
    public NoOpCallback() {
    }

    @Override
    public final void onResponse(int status, String response) {
    }

    @Override
    public final void onError(int status) {
    }
}
