/*
 * Exposes the terminal's saved settings, held in the SharedPreferences of the CounterStore base
 * class, as typed getters and as one JSON snapshot. One shared object comes from getInstance, and
 * getPrefs makes the same call. toJson reads each setting with its default and gathers them for
 * export. The remaining short methods forward to those getters.
 */
package app.payment.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  어플리케이션 상태관리
 */
public final class AppPrefs extends CounterStore {

    /**
     * Set by the first getInstance call and reused after it, so later calls ignore their context
     * argument.
     */
    public static AppPrefs instance;

    public AppPrefs(Context context) {
        super(context);
    }

    /**
     * synchronized so two threads arriving first at the same time do not both create an object.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * getInt takes the default first, so 1 is returned while no number is stored.
     */
    public int getUniquePayNumber() {
        return getInt(1, "UNIQUE_PAY_NUMBER");
    }

    public boolean isUseCameraScanner() {
        return getBoolean("saved_use_camera_scanner");
    }

    public boolean isUseCashpad() {
        return getBoolean("saved_use_cashpad");
    }

    /** Whether the digital sign pad is used; errors are then shown on the pad. */
    public boolean isEnabled() {
        return getBoolean("saved_use_digi_signpad");
    }

    public String getPushKey() {
        return getString("Push_key", "");
    }

    /**
     * Values are read at call time, so the JSON is a snapshot; some keys come straight from
     * preferences, others through the base class's getters. A JSONException from put is rethrown
     * unchecked.
     */
    public JSONObject toJson() {
        SharedPreferences prefs = this.preferences;
        JSONObject json = new JSONObject();
        try {
            // 결제 고유번호
            json.put("UNIQUE_PAY_NUMBER", getUniquePayNumber());
            json.put("UNIQUE_PAY_NUMBER_NETCANCEL", getInt(1, "UNIQUE_PAY_NUMBER_NETCANCEL"));
            // 결제 리더기 연결 방식
            String connectKind = prefs.getString("DONGLE_CONNECT_KIND", "");
            // An unset or empty connection kind is exported as "notuse" rather than an empty
            // string.
            if (connectKind.isEmpty()) {
                connectKind = "notuse";
            }
            json.put("DONGLE_CONNECT_KIND", connectKind);

            // Unset keys carry the defaults given in each call, such as four spaces for the reader
            // version, "60" for the timeout and 0 for the scan and USB integers.
            json.put("KEY_SAVED_READER_VER", getString("KEY_SAVED_READER_VER", "    "));
            json.put("KEY_SAVED_DEVICE_TYPE", getString("KEY_SAVED_DEVICE_TYPE", ""));
            json.put("KEY_SAVED_DEVICE_NAME", getString("KEY_SAVED_DEVICE_NAME", ""));

            // 마지막 단말기 번호
            json.put("LAST_TERMINAL_NUM", prefs.getString("LAST_TERMINAL_NUM", ""));
            // 바코드 스캔 방식
            json.put("SCAN_TYPE", getInt(0, "SCAN_TYPE"));
            // USB 연결 정보
            json.put("USB_SELECTED", getInt(0, "USB_SELECTED"));
            // USB 연결시 시리얼 속도
            json.put("USB_BAUD_RATE", getInt(0, "USB_BAUD_RATE"));

            json.put("saved_pin_completed", prefs.getString("saved_pin_completed", ""));
            json.put("saved_start_popup", getBoolean("saved_start_popup"));
            json.put("saved_cancel_button", getBoolean("saved_cancel_button"));
            json.put("saved_start_reading", getBoolean("saved_start_reading"));
            json.put("saved_check_before", getBoolean("saved_check_before"));
            json.put("saved_use_camera_scanner", isUseCameraScanner());
            json.put("saved_use_cashpad", isUseCashpad());
            json.put("saved_use_digi_signpad", getBoolean("saved_use_digi_signpad"));
            json.put("saved_timeout", getString("saved_timeout", "60"));

            // VERIFY_HISTORY
            json.put("VERIFY_HISTORY", getString("VERIFY_HISTORY", ""));

            json.put("Push_key", getPushKey());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static AppPrefs getPrefs(Context context) {
        return getInstance(context);
    }

    public int getValue(int defValue, String key) {
        return getInt(defValue, key);
    }

    public int getPayNumber() {
        return getUniquePayNumber();
    }

    /**
     * Returns the stored number as it is; no call here writes a new value, so repeated calls give
     * the same result.
     */
    public int nextNumber() {
        return getUniquePayNumber();
    }

    public JSONObject getConfigJson() {
        return toJson();
    }

    /**
     * getStoreKey and getDeviceKey both return the push key.
     */
    public String getStoreKey() {
        return getPushKey();
    }

    public String getDeviceKey() {
        return getPushKey();
    }
}
