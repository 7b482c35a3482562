package epic.mychart.android.library.utilities;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.PhonebookLoader;

/**
 * The app's stored settings: the default shared preferences, which the preferences screen writes
 * too.
 */
public final class SharedPrefs {
    private SharedPrefs() {
    }

    private static SharedPreferences prefs() {
        // MyChartManager.applicationContext must be set before the first call, since every read
        // and write goes through it.
        return PreferenceManager.getDefaultSharedPreferences(MyChartManager.applicationContext);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        // apply makes the value visible to reads at once and writes it to disk later.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * The stored text, or the default when there is none or it is empty.
     */
    public static String getStringOrDefault(String key, String defaultValue) {
        String value = getString(key, null);
        // An empty stored string counts as missing: "" with the default "x" gives "x".
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * Removes each setting whose key starts with the prefix.
     */
    public static void removeStartingWith(String prefix) {
        // One editor, so all the matching keys go in a single apply.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Forgets every setting, and with them the phonebook that the server setting gave.
     */
    public static void clear() {
        prefs().edit().clear().apply();
        // This comes after the clear, so the refresh already sees every setting gone.
        PhonebookLoader.refresh();
    }

    /**
     * The start of the keys that belong to the logged-in user.
     */
    public static String getUserKeyPrefix() {
        // Account id 42 gives "42_"; passing this to removeStartingWith drops that user's keys.
        return SessionStore.getUserAccountId() + "_";
    }
}
