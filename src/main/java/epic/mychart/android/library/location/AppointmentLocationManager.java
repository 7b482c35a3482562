package epic.mychart.android.library.location;

/**
 * Follows the user's location for the appointments that need it, such as telling the clinic that
 * the patient is on the way.
 */
public final class AppointmentLocationManager {
    private static boolean locationTrackingEnabled;

    private AppointmentLocationManager() {
    }

    public static synchronized void setLocationTrackingEnabled(boolean enabled) {
        locationTrackingEnabled = enabled;
    }

    public static synchronized boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }
}
