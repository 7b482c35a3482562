package com.brivitra.patientengagement.infectioncontrol.utilities;

import android.content.Context;

import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.TestRecord;

/**
 * Puts COVID-19 statuses into words for the status rows.
 */
public final class CovidStatusFormatter {
    private CovidStatusFormatter() {
    }

    /**
     * The testing status in words; no status reads as unknown.
     */
    public static String getStatusText(Context context, CovidTestingStatus status) {
        // A null status is read as Unknown, so the switch never sees null.
        switch (status == null ? CovidTestingStatus.Unknown : status) {
            case Pending:
                return context.getString(R.string.wp_infection_control_covid_test_status_pending);
            case NotDetected:
                return context.getString(R.string.wp_infection_control_covid_test_status_not_detected);
            case Detected:
                return context.getString(R.string.wp_infection_control_covid_test_status_detected);
            default:
                return context.getString(R.string.wp_infection_control_covid_test_status_unknown);
        }
    }

    /**
     * A test's result in words, followed by how long ago it came when the record says.
     */
    public static String getResultText(Context context, CovidTestingStatus status, TestRecord record) {
        String text = getStatusText(context, status);
        // A record must hold a test result. A null record, or an hours value that is not a number,
        // gives the status alone.
        String ago = record == null ? null : getTimeAgoText(context, record.getTestResult().getStatusHoursAgo());
        return ago == null ? text : context.getString(R.string.wp_infection_control_covid_test_result_time_ago, text, ago);
    }

    /**
     * "Less than an hour ago", whole hours below two days, whole days from then on; null when the
     * value is not a count of hours.
     */
    public static String getTimeAgoText(Context context, String hoursAgo) {
        int hours;
        try {
            // trim() lets padded values such as " 5 " parse. A null value throws
            // NullPointerException, which ends up as null like any text that is not a number.
            hours = Integer.parseInt(hoursAgo.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
        // A negative count has no meaningful text, so none is given.
        if (hours < 0) {
            return null;
        }
        if (hours < 1) {
            return context.getString(R.string.wp_infection_control_less_than_an_hour_ago);
        }
        // Counts up to 47 read as hours. From 48 on they read as whole days rounded down: 48 and
        // 71 both give 2 days.
        if (hours < 48) {
            return context.getResources().getQuantityString(R.plurals.wp_infection_control_hours_ago, hours, hours);
        }
        int days = hours / 24;
        return context.getResources().getQuantityString(R.plurals.wp_infection_control_days_ago, days, days);
    }

    /**
     * The vaccine status as a row title. A series in progress counts its doses ("1 of 2 doses"); a
     * complete one reads "fully vaccinated" once the server gives the green light and names the
     * doses beyond the series as boosters.
     *
     * @param includeDoseCount whether the title may count the doses
     */
    public static String getStatusTitle(Context context, CovidVaccineStatus status, int dosesAdministered, int dosesRequired,
                                        boolean includeDoseCount, boolean showGreenLight) {
        switch (status == null ? CovidVaccineStatus.Unknown : status) {
            case NotStarted:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_not_started);
            case InProgress:
                // A required count of 0 or less cannot be shown as "x of y", so the plain
                // in-progress text is used.
                return includeDoseCount && dosesRequired > 0
                        ? context.getString(R.string.wp_infection_control_covid_vaccine_status_dose_count, dosesAdministered, dosesRequired)
                        : context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress);
            case Completed:
                String title = context.getString(showGreenLight ? R.string.wp_infection_control_covid_vaccine_status_fully_vaccinated
                        : R.string.wp_infection_control_covid_vaccine_status_completed);
                // Doses beyond the series count as boosters. For example, 3 given with 2 required
                // makes 1 booster, while 2 given makes none.
                int boosters = dosesAdministered - dosesRequired;
                if (!includeDoseCount || dosesRequired <= 0 || boosters <= 0) {
                    return title;
                }
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_with_boosters, title,
                        context.getResources().getQuantityString(R.plurals.wp_infection_control_booster_doses, boosters, boosters));
            default:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_unknown);
        }
    }
}
