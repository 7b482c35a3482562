package epic.mychart.android.library.appointments.Models

import com.brivitra.patientengagement.core.utilities.DateUtil
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Model corresponding to a single Appointment Request.
 */
class AppointmentRequest {

    /**
     * "Request Name"
     */
    @SerializedName("AppointmentRequestName")
    
    val name: String? = null

    /**
     * The exact date-time string representing when the request was ordered.
     */
    @SerializedName("OrderedDateISO")
    
    private val orderedDateISO: String? = null

    /**
     * Status of Appointment Request
     */
    @SerializedName("AppointmentRequestStatus")
    
    val status: String? = null

    /**
     * Phone number to contact regarding the request.
     */
    @SerializedName("RequestResponsiblePhone")
    
    val responsiblePhone: String? = null

    /**
     * Additional actions identifier of the Appointment Request.
     */
    @SerializedName("AdditionalActions")
    
    val fdiID: String? = null

    /**
     * @return The Appointment Request's ordered date as a Date object
     */
    
    val orderedDate: Date?
        get() = DateUtil.parseIsoDate(orderedDateISO)

    /**
     * Two requests are equal only when all five string fields match, with two nulls counting as a
     * match.
     */
    override fun equals(o: Any?): Boolean {
        if (o === this) {
            return true
        }
        if (o !is AppointmentRequest) {
            return false
        }

        // Check the things that are simple, and have short circuit logic.
        val that = o as AppointmentRequest?
        // START list of objectEquals.
        if (if (name != null) name != that!!.name else that!!.name != null) {
            return false
        }
        // Compares the raw ISO string rather than the parsed date, so two strings for the same
        // instant in different formats are not equal.
        if (if (orderedDateISO != null) orderedDateISO != that.orderedDateISO else that.orderedDateISO != null) {
            return false
        }
        if (if (status != null) status != that.status else that.status != null) {
            return false
        }
        if (if (responsiblePhone != null) responsiblePhone != that.responsiblePhone else that.responsiblePhone != null) {
            return false
        }
        // END list of objectEquals.

        return !if (fdiID != null) fdiID != that.fdiID else that.fdiID != null
    }

    /**
     * Uses the same five fields as equals, with 0 for a null field, so equal requests hash the
     * same.
     */
    override fun hashCode(): Int {
        var result = if (name != null) name!!.hashCode() else 0
        result = 31 * result + if (orderedDateISO != null) orderedDateISO!!.hashCode() else 0
        result = 31 * result + if (status != null) status!!.hashCode() else 0
        result = 31 * result + if (responsiblePhone != null) responsiblePhone!!.hashCode() else 0
        result = 31 * result + if (fdiID != null) fdiID!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return (
            "AppointmentRequest(" +
                "name=" + name +
                ", orderedDateISO=" + orderedDateISO +
                ", status=" + status +
                ", responsiblePhone=" + responsiblePhone +
                ", fdiID=" + fdiID +
                ")"
            )
    }
}
