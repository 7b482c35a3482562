package epic.mychart.android.library.location;

import android.content.Context;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * Follows the user's location to tell the clinic when they arrive for an appointment.
 */
public final class AppointmentArrivalMonitoringManager {
    private AppointmentArrivalMonitoringManager() {
    }

    /**
     * The appointment whose arrival is watched for; null when none is.
     */
    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        // The appointment last set as arrived in AppointmentLocationManager. The context is not
        // read.
        return AppointmentLocationManager.getArrivedAppointment();
    }

    /**
     * Stops following the location, and forgets the appointment it was followed for.
     */
    public static void stopMonitoring(Context context) {
        // Each call takes the lock on its own, so tracking is off before the appointment is
        // cleared.
        AppointmentLocationManager.setLocationTrackingEnabled(false);
        AppointmentLocationManager.setArrivedAppointment(null);
    }
}
