package epic.mychart.android.library.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the user shares their location with the organization for appointment arrival, and
 * whether they turned it on before.
 */
public final class LocationPreferences {
    private static final String SHARING = "LocationPreferences.Sharing";
    private static final String TURNED_ON_BEFORE = "LocationPreferences.TurnedOnBefore";

    private LocationPreferences() {
    }

    /**
     * On while the user wants it and the app may read the location.
     */
    public static boolean isLocationSharingEnabled(Context context) {
        return SharedPrefs.getBoolean(SharedPrefs.getUserKeyPrefix() + SHARING, false)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setLocationSharingEnabled(boolean enabled) {
        SharedPrefs.putBoolean(SharedPrefs.getUserKeyPrefix() + SHARING, enabled);
        if (enabled) {
            SharedPrefs.putBoolean(SharedPrefs.getUserKeyPrefix() + TURNED_ON_BEFORE, true);
        }
    }

    /**
     * Whether turning sharing on can take the short screen: the user has seen what it does before.
     */
    public static boolean hasUpdateScreen() {
        return SharedPrefs.getBoolean(SharedPrefs.getUserKeyPrefix() + TURNED_ON_BEFORE, false);
    }
}
