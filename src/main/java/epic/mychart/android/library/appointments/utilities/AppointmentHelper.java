package epic.mychart.android.library.appointments.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Rules about what an organization's portal offers for appointments.
 */
public final class AppointmentHelper {
    /**
     * The first portal version whose visit summary page can be opened in the app.
     */
    private static final int FIRST_VISIT_SUMMARY_VERSION = 2019;

    private AppointmentHelper() {
    }

    /**
     * True when the visit summary is asked for and the organization has it: the user's own
     * organization (no version given) does, an outside one from {@link #FIRST_VISIT_SUMMARY_VERSION}.
     *
     * @param organizationVersion the organization's portal version, such as "2019"; empty for the
     *                            user's own organization
     */
    public static boolean shouldShowVisitSummary(boolean isAvsVisitSummary, String organizationVersion) {
        if (!isAvsVisitSummary) {
            return false;
        }
        if (StringUtils.isNullOrWhiteSpace(organizationVersion)) {
            return true;
        }
        // Keeps the digits up to the first non-digit: "2019.1" gives 2019 and "2018 Update" gives
        // 2018. A version starting with a non-digit gives "", which fails to parse.
        String year = organizationVersion.trim().split("\\D", 2)[0];
        try {
            // A year too large for an int also throws, and reads as false.
            return Integer.parseInt(year) >= FIRST_VISIT_SUMMARY_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
