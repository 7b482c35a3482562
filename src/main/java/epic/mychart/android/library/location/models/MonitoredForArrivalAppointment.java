package epic.mychart.android.library.location.models;

/**
 * An appointment whose patient's arrival the app watches for.
 */
public class MonitoredForArrivalAppointment {
    private final String csn;

    /**
     * @param appointmentId the appointment's contact serial number
     */
    public MonitoredForArrivalAppointment(String appointmentId) {
        // Set once; a null id stays null.
        csn = appointmentId;
    }

    public String getCsn() {
        return csn;
    }
}
