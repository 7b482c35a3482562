package epic.mychart.android.library.location;

import android.location.Location;

import com.google.android.gms.common.api.Result;

/**
 * Hears a request for the device's location.
 */
public final class LocationListener {
    /**
     * Only holds the interface; never made.
     */
    private LocationListener() {
    }

    public interface Callback {
        void onLocationStarted();

        /**
         * May be the device's last known location rather than a new fix.
         */
        void onLocationUpdate(Location location);

        void onLocationUnavailable();

        /**
         * The location settings are off; the result's status can ask the user to turn them on.
         */
        void onResolutionRequired(Result result);
    }
}
