/*
 * Handles the response that carries app options for the chosen business and POS. It stores the
 * options in AppPrefs, deletes unconfirmed BIZ_LIST rows and requests device info for bizCode and
 * posCode. Any sub-business array is kept on the screen with a pending flag. Request errors and
 * JSON parse failures still lead to the device info request, so the download flow moves on.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.remote.RemoteApi;
import app.db.BizListDb;
import app.payment.core.AppPrefs;

public final class SaveOptionsCallback implements RemoteApi.ResponseCallback {
    public final String bizCode;
    public final PosDownloadFragment screen;
    public final String posCode;

    public SaveOptionsCallback(PosDownloadFragment screen, String bizCode, String posCode) {
        this.screen = screen;
        this.bizCode = bizCode;
        this.posCode = posCode;
    }

    @Override
    public final void onResponse(int status, String response) {
        // The flag is set just before requestDeviceInfo, so a JSONException from the later
        // subBizInfo step does not trigger a second request in the catch.
        boolean deviceInfoRequested = false;
        try {
            // A missing body, or a missing key below, throws JSONException. This skips every later
            // step; the device info request is still made.
            JSONObject body = new JSONObject(response).getJSONObject("body");
            String.valueOf(body);
            // An absent or null appOptionInfo leaves the saved preferences as they were. A missing
            // key throws after the earlier keys are already stored, and it also skips the BIZ_LIST
            // cleanup.
            if (!body.isNull("appOptionInfo")) {
                JSONObject appOptionInfo = body.getJSONObject("appOptionInfo");
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_start_popup", appOptionInfo.getBoolean("saved_start_popup"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_cancel_button", appOptionInfo.getBoolean("saved_cancel_button"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_start_reading", appOptionInfo.getBoolean("saved_start_reading"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_check_before", appOptionInfo.getBoolean("saved_check_before"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_use_camera_scanner", appOptionInfo.getBoolean("saved_use_camera_scanner"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_use_cashpad", appOptionInfo.getBoolean("saved_use_cashpad"));
                AppPrefs.getInstance(this.screen.getContext()).putBoolean("saved_use_digi_signpad", appOptionInfo.getBoolean("saved_use_digi_signpad"));
                AppPrefs.getInstance(this.screen.getContext()).putString("saved_timeout", appOptionInfo.getString("saved_timeout"));
            }
            BizListDb db = new BizListDb(this.screen.getContext());
            db.open();
            // Rows with PosConfirm 'N' are removed before device info is requested.
            db.database.execSQL("DELETE FROM BIZ_LIST WHERE PosConfirm = 'N'");
            db.close();
            deviceInfoRequested = true;
            PosDownloadFragment.requestDeviceInfo(this.screen, this.bizCode, this.posCode);
            // subBizArray is replaced only when the key is present. hasPendingSubBiz is only ever
            // set to true, and only for a non-empty array.
            if (!body.isNull("subBizInfo")) {
                this.screen.subBizArray = body.getJSONArray("subBizInfo");
                if (this.screen.subBizArray.length() > 0) {
                    this.screen.hasPendingSubBiz = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (!deviceInfoRequested) {
                PosDownloadFragment.requestDeviceInfo(this.screen, this.bizCode, this.posCode);
            }
        }
    }

    @Override
    public final void onError(int status) {
        // A failed request moves on to device info with the same codes, leaving preferences and
        // BIZ_LIST as they were.
        PosDownloadFragment.requestDeviceInfo(this.screen, this.bizCode, this.posCode);
    }
}
