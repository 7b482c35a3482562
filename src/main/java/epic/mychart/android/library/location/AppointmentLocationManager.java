package epic.mychart.android.library.location;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * Follows the user's location for the appointments that need it, such as telling the clinic that
 * the patient is on the way.
 */
public final class AppointmentLocationManager {
    /**
     * Process-wide and not saved, so both are lost when the process ends. All access goes through
     * the synchronized methods on the class lock.
     */
    private static boolean locationTrackingEnabled;
    private static MonitoredForArrivalAppointment arrivedAppointment;

    private AppointmentLocationManager() {
    }

    public static synchronized void setLocationTrackingEnabled(boolean enabled) {
        locationTrackingEnabled = enabled;
    }

    public static synchronized boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    /**
     * Notes the appointment that the patient has arrived for, as an arrival notification tells.
     */
    public static synchronized void setArrivedAppointment(MonitoredForArrivalAppointment appointment) {
        // Null clears it.
        arrivedAppointment = appointment;
    }

    public static synchronized MonitoredForArrivalAppointment getArrivedAppointment() {
        return arrivedAppointment;
    }
}
