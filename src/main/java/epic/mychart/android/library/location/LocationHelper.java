/*
 * Checks whether the device can give a location and, if so, finds it once. Both public methods ask
 * the system LocationManager whether the GPS or the network provider is on. When neither is, they
 * hand back a Result whose Status carries a PendingIntent to the system's location settings
 * screen. Each getInstance call makes a new helper that holds only the application context.
 */
package epic.mychart.android.library.location;

import android.app.PendingIntent;
import android.content.Context;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Checks the device's location settings for a screen that wants the user's location.
 */
public final class LocationHelper {
    private final Context context;

    private LocationHelper(Context context) {
        // The application context keeps the helper from holding on to a screen.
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
        // A missing location service counts as location being off.
        if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            listener.requestLocationForGeolocation();
            return;
        }
        // Result has the single method getStatus, so the method reference serves as the Result,
        // and the settings intent is only built when the status is asked for.
        listener.onLocationSettingsResult(this::settingsResolution);
    }

    private Status settingsResolution() {
        // FLAG_IMMUTABLE keeps whoever sends the intent from changing it.
        PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE);
        // RESOLUTION_REQUIRED with a pending intent lets the caller open the settings screen from
        // the status.
        return new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings);
    }

    /**
     * Finds where the device is, once: the last known location if there is one, else a new fix.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(final LocationListener.Callback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is preferred to GPS when both are on.
        String provider = manager == null ? null : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            callback.onResolutionRequired(this::settingsResolution);
            return;
        }
        try {
            // The caller hears that the request began before any location or failure.
            callback.onLocationStarted();
            Location last = manager.getLastKnownLocation(provider);
            // A known last location is given as the only answer, and no new fix is asked for.
            if (last != null) {
                callback.onLocationUpdate(last);
                return;
            }
            // The single update is delivered on the main thread.
            manager.requestSingleUpdate(provider, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationUpdate(location);
                }

                @Override
                public void onStatusChanged(String p, int status, android.os.Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                    // The provider being turned off while the request waits ends it as
                    // unavailable.
                    callback.onLocationUnavailable();
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without location permission the request ends as unavailable instead of throwing,
            // which is why the lint check is suppressed on this method.
            callback.onLocationUnavailable();
        }
    }
}
