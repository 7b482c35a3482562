package epic.mychart.android.library.location;

import android.content.Context;

/**
 * Follows the user's location to tell the clinic when they arrive for an appointment.
 */
public final class AppointmentArrivalMonitoringManager {
    private AppointmentArrivalMonitoringManager() {
    }

    /**
     * Stops following the location, and forgets the appointment it was followed for.
     */
    public static void stopMonitoring(Context context) {
        AppointmentLocationManager.setLocationTrackingEnabled(false);
        AppointmentLocationManager.setArrivedAppointment(null);
    }
}
