package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * This device's Google Fit connection for the logged-in user: the sync settings that a sync reads
 * (the "GoogleFitJobScheduler#" values), the Wi-Fi-only choice, and the access token while it is
 * valid. Kept per user in the app's private GoogleFit file.
 */
public class GoogleFitPrefs {
    /**
     * Keys are stored as the user prefix, then this prefix, then the setting name.
     */
    static final String KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";
    private static final String FILE = "GoogleFit";
    private static final String WIFI_ONLY = "wifionly";
    private static final String ACCESS_TOKEN = "accesstoken";
    private static final String ACCESS_TOKEN_EXPIRY = "accesstokenexpiry";

    private final SharedPreferences prefs;
    private final String user;

    public GoogleFitPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The user is fixed when the object is made; after the user changes, a new instance is
        // needed.
        user = SharedPrefs.getUserKeyPrefix();
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean(user + WIFI_ONLY, false);
    }

    /**
     * Whether this device holds a Google Fit connection: a linked id and a refresh token.
     */
    public boolean isConnected() {
        // Both values are needed. A link whose refresh token is gone counts as not connected,
        // though hasExistingConnection is still true.
        return !StringUtils.isNullOrWhiteSpace(getLinkedId()) && !StringUtils.isNullOrWhiteSpace(getRefreshToken());
    }

    /**
     * Whether a link was made on this device for the user, even if its tokens are gone.
     */
    public boolean hasExistingConnection() {
        return !StringUtils.isNullOrWhiteSpace(getLinkedId());
    }

    public String getRefreshToken() {
        return prefs.getString(user + KEY_PREFIX + "refreshtoken", null);
    }

    public String getLinkedId() {
        return prefs.getString(user + KEY_PREFIX + "linkedid", null);
    }

    /**
     * The rows the user turned off for syncing.
     */
    public int[] getDisabledRows() {
        // Stored as a comma-separated list; for example, "3,7" gives {3, 7}. A part that isn't an
        // integer throws NumberFormatException.
        String rows = prefs.getString(user + KEY_PREFIX + "disabledrows", "");
        if (rows.isEmpty()) {
            return new int[0];
        }
        String[] parts = rows.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * Keeps the Wi-Fi choice and the settings of the sync.
     */
    public void saveSettings(boolean wifiOnly, PersistableBundle settings) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(user + WIFI_ONLY, wifiOnly);
        for (String key : settings.keySet()) {
            Object value = settings.get(key);
            if (value instanceof int[]) {
                StringBuilder text = new StringBuilder();
                for (int number : (int[]) value) {
                    // {3, 7} is written as "3,7". An empty array is written as "", which
                    // getDisabledRows reads as no rows.
                    text.append(text.length() == 0 ? "" : ",").append(number);
                }
                value = text.toString();
            }
            // Every value is kept as a string, so a boolean is stored as "true" or "false".
            // Writing null with putString removes the key.
            editor.putString(user + key, value == null ? null : String.valueOf(value));
        }
        // An absent disabled-rows setting clears the stored list, so rows turned off earlier don't
        // stay off. Other keys missing from the bundle keep their old values.
        if (!settings.containsKey(KEY_PREFIX + "disabledrows")) {
            editor.remove(user + KEY_PREFIX + "disabledrows");
        }
        editor.apply();
    }

    /**
     * Forgets the user's connection and settings on this device.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key under the user's prefix: the link, the settings, the Wi-Fi choice and
        // the access token.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(user)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Keeps the new link and the access token that came with the user's consent.
     */
    void saveConnection(String linkedId, String accessToken, long expiresAtMillis) {
        // The linked id and the token are written in two separate edits.
        prefs.edit().putString(user + KEY_PREFIX + "linkedid", linkedId).apply();
        saveAccessToken(accessToken, expiresAtMillis);
    }

    void saveAccessToken(String accessToken, long expiresAtMillis) {
        prefs.edit().putString(user + ACCESS_TOKEN, accessToken).putLong(user + ACCESS_TOKEN_EXPIRY, expiresAtMillis).apply();
    }

    /**
     * The access token while it is valid; null after.
     */
    String getAccessToken() {
        // A token that was never saved has expiry 0, so null is returned. A token saved with
        // expiry now + 3,600,000 ms is returned for one hour.
        return prefs.getLong(user + ACCESS_TOKEN_EXPIRY, 0) > System.currentTimeMillis() ? prefs.getString(user + ACCESS_TOKEN, null) : null;
    }
}
