package epic.mychart.android.library.appointments.Services

import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.appointments.Models.AppointmentRequest
import java.util.ArrayList

/**
 * Response holding the patient's appointment requests.
 */
class AppointmentRequestsResponse {

    /**
     * List of AppointmentRequest objects
     */
    @SerializedName("Requests")
    
    val appointmentRequests: ArrayList<AppointmentRequest>? = null

    /**
     * The number of appointment requests that can be scheduled
     */
    @SerializedName("NumSchedulableRequest")
    val numSchedulableRequest = 0

    /**
     * Equal when both request lists are equal element by element (or both null) and the
     * schedulable counts match.
     */
    override fun equals(o: Any?): Boolean {
        if (o === this) {
            return true
        }
        if (o !is AppointmentRequestsResponse) {
            return false
        }

        // Check the things that are simple, and have short circuit logic.
        val that = o as AppointmentRequestsResponse?
        // START list of objectEquals.
        if (if (appointmentRequests != null) appointmentRequests != that!!.appointmentRequests else that!!.appointmentRequests != null) {
            return false
        }
        if (numSchedulableRequest != that.numSchedulableRequest) {
            return false
        }
        // END list of objectEquals.

        // Passed all the equals, it must be equal.
        return true
    }

    override fun hashCode(): Int {
        // Throws when the request list is null, although equals accepts a null list.
        var result = appointmentRequests!!.hashCode()
        result = 31 * result + numSchedulableRequest.hashCode()
        return result
    }

    override fun toString(): String {
        return (
            "AppointmentRequestsResponse(" +
                "appointmentRequests=" + appointmentRequests +
                ", numSchedulableRequest=" + numSchedulableRequest +
                ")"
            )
    }
}
