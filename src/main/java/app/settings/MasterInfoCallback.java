package app.settings;

import app.remote.RemoteApi;

/**
 * Passed to setMasterInfo when leaving the device settings; the response and any error are ignored.
 */
public final class MasterInfoCallback implements RemoteApi.ResponseCallback {
    @Override
    public void onResponse(int status, String response) {
    }

    @Override
    public void onError(int status) {
    }
}
