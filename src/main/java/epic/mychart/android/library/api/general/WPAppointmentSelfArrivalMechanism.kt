package epic.mychart.android.library.api.general

/**
 * What started a patient's arrival check-in for an appointment.
 */
enum class WPAppointmentSelfArrivalMechanism {
    BLUETOOTH_BEACONS,
    USER_INITIATED,
    GEOLOCATION
}
