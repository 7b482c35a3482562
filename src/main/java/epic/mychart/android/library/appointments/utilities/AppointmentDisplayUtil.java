package epic.mychart.android.library.appointments.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * Which parts of an appointment are shown, and its times as text, in the department's time zone.
 */
public final class AppointmentDisplayUtil {
    private AppointmentDisplayUtil() {
    }

    /**
     * The date is shown when it is known, except for an emergency visit, which has no set date.
     */
    public static boolean shouldShowDate(Appointment appointment) {
        return appointment.getDate() != null && !appointment.isEdVisit();
    }

    /**
     * The department is shown when it has a name.
     */
    public static boolean shouldShowDepartment(Appointment appointment) {
        // A name of only whitespace counts as no name.
        return appointment.getDepartment() != null && !StringUtils.isNullOrWhiteSpace(appointment.getDepartment().getName());
    }

    /**
     * The start time, such as "2:30 PM"; null when the appointment has no date.
     */
    public static String getTimeText(Context context, Appointment appointment) {
        if (appointment.getDate() == null) {
            return null;
        }
        // Uses the appointment's own time zone, so the time shown follows the department's clock,
        // not the device's.
        return DateUtil.formatDateWithTimeZone(context, appointment.getDate(), DateUtil.DateFormatType.TIME, appointment.getTimeZone());
    }

    /**
     * The window the visit is expected in, such as "2:30 PM - 3:00 PM"; the start time alone when
     * there is no end.
     */
    public static String getTimeRangeText(Context context, Appointment appointment) {
        // Without a range this is just the start time, so it is also null when there is no date.
        if (!appointment.hasTimeRange()) {
            return getTimeText(context, appointment);
        }
        String end = DateUtil.formatDateWithTimeZone(context, appointment.getEndDate(), DateUtil.DateFormatType.TIME, appointment.getTimeZone());
        // The start goes through getTimeText, so both ends use the same zone and format.
        return context.getString(R.string.wp_appointment_time_range, getTimeText(context, appointment), end);
    }
}
