package epic.mychart.android.library.location;

import android.location.Location;

import com.google.android.gms.common.api.Result;

/**
 * Whether the device's location settings allow a location request.
 */
public final class LocationSettingsHelper {
    /**
     * Only holds the interface; never made.
     */
    private LocationSettingsHelper() {
    }

    /**
     * Hears how a location settings check came out.
     */
    public interface LocationSettingsListener {
        /**
         * The settings allow it: ask for the location now.
         */
        void requestLocationForGeolocation();

        /**
         * The settings need a change that the result's status can ask the user for.
         */
        void onLocationSettingsResult(Result result);

        void onGeolocationDenied();

        void onLocationReceived(Location location);
    }
}
