/*
 * Reports the outcome of a remote request through the hosting activity. Both paths first call
 * showMessage with empty text and false, then toast either the response text or a fixed "Network
 * Error".
 */
package app.settings;

import app.pay.base.BasePosActivity;
import app.remote.RemoteApi;

import com.briberel.win4pos.WIN4POS_SET;

public final class UploadCallback implements RemoteApi.ResponseCallback {
    public final UserSettingsFragment owner;

    @Override
    public void onResponse(int requestId, String responseText) {
        // After the fragment detaches, getActivity returns null, so the callback returns before it
        // casts the activity.
        if (owner.getActivity() == null) {
            return;
        }
        ((WIN4POS_SET)owner.getActivity()).showMessage("", false);
        ((BasePosActivity)owner.getActivity()).showToastMessage(0, responseText);
    }

    @Override
    public void onError(int errorReason) {
        if (owner.getActivity() == null) {
            return;
        }
        ((WIN4POS_SET)owner.getActivity()).showMessage("", false);
        ((BasePosActivity)owner.getActivity()).showToastMessage(0, "Network Error");
    }

    public UploadCallback(UserSettingsFragment fragment) {
        this.owner = fragment;
    }
}
