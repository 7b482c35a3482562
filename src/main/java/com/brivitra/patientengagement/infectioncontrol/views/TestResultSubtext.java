package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.ResultSource;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.TestRecord;

import java.text.DateFormat;
import java.util.Date;

/**
 * The details of a test result below its status: when it was collected and resulted, by which lab,
 * and, for a result from an outside organization, a link to where it comes from.
 */
public class TestResultSubtext extends LinearLayout {
    private final ResultSource resultSource;

    /**
     * @param resultSource the screen that shows where a result comes from; null for no link
     */
    public TestResultSubtext(Context context, ResultSource resultSource) {
        super(context);
        this.resultSource = resultSource;
        setOrientation(VERTICAL);
    }

    /**
     * @param organizationName the organization named when the result has no lab
     * @param isOosEnabled     whether results from outside organizations link to their source
     */
    public void setTestResult(TestRecord record, String organizationName, IPETheme theme, boolean isOosEnabled) {
        // The view is reused, so each call rebuilds it from scratch; lines from an earlier record
        // would otherwise stay above the new ones.
        removeAllViews();
        CovidTestResult result = record.getTestResult();
        Context context = getContext();
        if (result.getCollectDate() != null) {
            addLine(context.getString(R.string.wp_infection_control_test_collected,
                    format(result.getCollectDate(), result.isHasCollectTime(), result.getCollectTz())));
        }
        if (result.getResultingDate() != null) {
            addLine(context.getString(R.string.wp_infection_control_test_resulted,
                    format(result.getResultingDate(), result.hasResultingTime(), result.getResultingTz())));
        }
        // A blank lab name falls back to the organization's name; when both are blank, no lab line
        // is shown.
        String lab = StringUtils.isNullOrWhiteSpace(result.getResultingLabName()) ? organizationName : result.getResultingLabName();
        if (!StringUtils.isNullOrWhiteSpace(lab)) {
            addLine(context.getString(R.string.wp_infection_control_test_lab, lab));
        }
        PEOrganizationInfo organization = record.getOrganization();
        // All four must hold. A null source, which the constructor allows, means no link even for
        // an external result.
        if (isOosEnabled && resultSource != null && organization != null && organization.isExternal()) {
            TextView link = addLine(context.getString(R.string.wp_infection_control_test_result_source));
            if (theme != null) {
                link.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
            }
            // Each call builds a new listener, so a tap opens the organization of the record shown
            // last.
            link.setOnClickListener(v -> resultSource.showResultSource(organization));
        }
    }

    private TextView addLine(String text) {
        TextView line = new TextView(getContext());
        line.setText(text);
        addView(line);
        return line;
    }

    /**
     * The date, with the time and its zone when the result has a time.
     */
    private static String format(Date date, boolean hasTime, String timeZone) {
        // Without a time, only the date is shown, so no made-up time of day appears.
        if (!hasTime) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
        String text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        // The zone text is appended as given. It does not change the time shown, which DateFormat
        // renders in the device's default zone.
        return StringUtils.isNullOrWhiteSpace(timeZone) ? text : text + " " + timeZone;
    }
}
