/*
 * Checks the text that the status formatter builds from COVID test and vaccine data, with the
 * Robolectric application as the context so that string resources resolve. The tests cover the
 * hours-ago phrase, a test result's line, the fallback for a missing status, and the vaccine title
 * for each combination of status, dose counts and flags.
 */
package com.brivitra.patientengagement.infectioncontrol.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.TestRecord;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusFormatterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hoursAgoCountHoursUpToTwoDaysThenDays() {
        // Input is a string of whole hours. 0 reads as under an hour, surrounding spaces are
        // trimmed, 47 is the last value shown in hours, and 48 switches to days (48 / 24 = 2).
        // Negative, non-numeric and null input give null rather than text.
        assertEquals("less than an hour ago", CovidStatusFormatter.getTimeAgoText(context, "0"));
        assertEquals("1 hour ago", CovidStatusFormatter.getTimeAgoText(context, "1"));
        assertEquals("47 hours ago", CovidStatusFormatter.getTimeAgoText(context, " 47 "));
        assertEquals("2 days ago", CovidStatusFormatter.getTimeAgoText(context, "48"));
        assertNull(CovidStatusFormatter.getTimeAgoText(context, "-2"));
        assertNull(CovidStatusFormatter.getTimeAgoText(context, "soon"));
        assertNull(CovidStatusFormatter.getTimeAgoText(context, null));
    }

    @Test
    public void aResultNamesItsStatusAndHowLongAgoItCame() {
        // Gson fills the result from the StatusHoursAgo key; the undated record lacks it, so its
        // line ends after the status with no comma.
        TestRecord record = new TestRecord(new Gson().fromJson("{\"StatusHoursAgo\":\"5\"}", CovidTestResult.class));
        TestRecord undated = new TestRecord(new Gson().fromJson("{}", CovidTestResult.class));
        assertEquals("Detected, 5 hours ago", CovidStatusFormatter.getResultText(context, CovidTestingStatus.Detected, record));
        assertEquals("Not detected", CovidStatusFormatter.getResultText(context, CovidTestingStatus.NotDetected, undated));
        // A null status falls back to the no-recent-test text.
        assertEquals("No recent test", CovidStatusFormatter.getStatusText(context, null));
    }

    @Test
    public void vaccineTitlesCountDosesAndBoosters() {
        // With includeDoseCount, an in-progress series shows its count. For a completed series,
        // greenLight decides between complete and fully vaccinated, and doses beyond those
        // required count as boosters only while the count is included: 3 of 2 is one booster, 4 of
        // 2 is two, with plural wording.
        assertEquals("1 of 2 doses", title(CovidVaccineStatus.InProgress, 1, 2, true, false));
        assertEquals("Vaccination in progress", title(CovidVaccineStatus.InProgress, 1, 2, false, false));
        assertEquals("Vaccine series complete", title(CovidVaccineStatus.Completed, 2, 2, true, false));
        assertEquals("Fully vaccinated", title(CovidVaccineStatus.Completed, 2, 2, true, true));
        assertEquals("Fully vaccinated + 1 booster", title(CovidVaccineStatus.Completed, 3, 2, true, true));
        assertEquals("Fully vaccinated + 2 boosters", title(CovidVaccineStatus.Completed, 4, 2, true, true));
        assertEquals("Fully vaccinated", title(CovidVaccineStatus.Completed, 4, 2, false, true));
        assertEquals("Not vaccinated", title(CovidVaccineStatus.NotStarted, 0, 2, true, false));
        // A null status reads as unknown whatever the counts.
        assertEquals("Vaccine status unknown", title(null, 0, 0, true, false));
    }

    /**
     * Argument order is the same as getStatusTitle's, minus the context.
     */
    private String title(CovidVaccineStatus status, int administered, int required, boolean includeDoseCount, boolean greenLight) {
        return CovidStatusFormatter.getStatusTitle(context, status, administered, required, includeDoseCount, greenLight);
    }
}
