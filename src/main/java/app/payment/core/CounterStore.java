package app.payment.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and counters, kept in the default shared preferences. AppPrefs adds the
 * named settings on top.
 */
public class CounterStore {

    public final SharedPreferences preferences;
    /** The same store. */
    public final SharedPreferences prefs;

    public CounterStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs = preferences;
    }

    public int getInt(int defValue, String key) {
        return preferences.getInt(key, defValue);
    }

    /** An unset flag reads as false. */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
