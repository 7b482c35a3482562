/*
 * Carries the outcome of a scheduling flow as a value that can pass between Android components as
 * a Parcelable: whether anything was scheduled, which web view mode was used, and how many
 * appointments. writeToParcel writes the flag as an int, the mode by its enum name, and then the
 * count. The nested ParcelCreator reads them back in that same order to rebuild an instance that
 * equals the original, since equals and hashCode compare all three fields.
 */
package epic.mychart.android.library.appointments.Models

import android.os.Parcel
import android.os.Parcelable

/**
 * Class to hold details about the appointment that was scheduled in the schedule flow.
 */
class JustScheduledDetails(
    /**
     * Returns if appointments have been scheduled.
     */
    val justScheduled: Boolean = false,

    /**
     * Returns the WebView mode that was used to schedule the appointment.
     */
    val mode: ScheduleWebViewMode = ScheduleWebViewMode.Unknown,

    /**
     * Returns the number of appointments that were just scheduled.
     */
    val numAppts: Int = 0
) : Parcelable {


    /**
     * Constants cross the parcel by name, so renaming one changes what writeToParcel writes and
     * what valueOf must find when reading back.
     */
    enum class ScheduleWebViewMode(value: Int) {
        Unknown(0), Schedule(1), Reschedule(2), ApptRequest(3);

        companion object
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JustScheduledDetails) {
            return false
        }

        val that = other as JustScheduledDetails?

        if (justScheduled != that!!.justScheduled) {
            return false
        }
        if (mode != that.mode) {
            return false
        }
        return numAppts == that.numAppts
    }

    override fun hashCode(): Int {
        // Worked example: justScheduled true and numAppts 2 give (31 * 1 + mode.hashCode()) * 31 +
        // 2.
        var result = if (justScheduled) 1 else 0
        result = 31 * result + mode.hashCode()
        result = 31 * result + numAppts
        return result
    }

    override fun toString(): String {
        return (
            "JustScheduledDetails(" +
                "justScheduled=" + justScheduled +
                ", mode=" + mode +
                ", numAppts=" + numAppts +
                ")"
            )
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The flag is written as 1 or 0, and createFromParcel reads any nonzero int as true.
        out.writeInt((if (justScheduled) 1 else 0))
        out.writeString(mode.name)
        out.writeInt(numAppts)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<JustScheduledDetails> = ParcelCreator()
    }

    private class ParcelCreator : Parcelable.Creator<JustScheduledDetails> {
        override fun createFromParcel(parcel: Parcel): JustScheduledDetails {
            // Reads must follow writeToParcel's order of int flag, mode name, then count. valueOf
            // throws if the name matches no constant, and !! throws if the string read is null.
            return JustScheduledDetails(parcel.readInt() != 0, ScheduleWebViewMode.valueOf(parcel.readString()!!), parcel.readInt())
        }

        override fun newArray(size: Int): Array<JustScheduledDetails?> {
            return arrayOfNulls<JustScheduledDetails>(size)
        }
    }
}
