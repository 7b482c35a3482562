package epic.mychart.android.library.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Checks the device's location settings for a screen that wants the user's location.
 */
public final class LocationHelper {
    private final Context context;

    private LocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationHelper getInstance(Context context) {
        return new LocationHelper(context);
    }

    /**
     * Tells the listener to go ahead when a location provider is on, or hands it a result whose
     * status opens the location settings.
     */
    public void requestLocationSettings(LocationSettingsHelper.LocationSettingsListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            listener.requestLocationForGeolocation();
            return;
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE);
        final Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings);
        listener.onLocationSettingsResult(() -> status);
    }
}
