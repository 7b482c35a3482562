/*
 * Stands in for Google Play services on the device, which these machines lack. Asked whether Play
 * services are there, the library answers as on a device that has the version it was built for:
 * a check for at most that version passes, a newer one would need an update. The app's own check
 * (DeviceRegistrar.registerDevice) and Google sign-in's run unchanged on this answer.
 */
package stubs.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailabilityLight.class)
public class ShadowGoogleApiAvailability {
    /**
     * The context is ignored, so unlike the library this never reports Play services missing or
     * disabled.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return minApkVersion <= GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
