/*
 * Renders one diagnostic test status into the inherited status row by choosing the text, subtext,
 * text color and icon from the testing status and its first test record. bindTestingRecord is the
 * entry point: it stores the theme, picks the record and organization, then calls applyStatus,
 * which builds the strings and passes them to setStatusDetails. When a record carries addendum
 * information, showResultSubtext swaps in a TestResultSubtext view instead of a plain subtext
 * string. That swap depends on the theme stored by bindTestingRecord, so the theme has to be
 * stored before the status is applied.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.ResultSource;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.TestRecord;
import com.brivitra.patientengagement.infectioncontrol.models.TestingStatusDetails;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusFormatter;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

/**
 * View which represents the status of a diagnostic test.
 * Automatically handles setting the text, subtext, icon and color of the StatusDetailRow based on what is passed.
 */
public class TestStatusDetailRow extends StatusDetailRow {

    // Source passed on to the custom result subtext.
    private ResultSource resultSource;

    // Icon resource for the status.
    private final int iconResId = R.drawable.status_test_result;

    /**
     * Set by bindTestingRecord and read by showResultSubtext; while it is null, no custom result
     * subtext is built.
     */
    private IPETheme theme;

    /**
     * Only this constructor assigns resultSource; the other two leave it null, and that null is
     * what TestResultSubtext then receives.
     */
    public TestStatusDetailRow(@NonNull Context context, @NonNull ResultSource resultSource) {
        super(context);
        this.resultSource = resultSource;
    }

    public TestStatusDetailRow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TestStatusDetailRow(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies status and details for the given status and test record.
     * @param status The testing status.
     * @param record The test record object that corresponds to that status, or null if there is none.
     * @param organizationName The name of the organization shown in the subtext.
     */
    private void applyStatus(@NonNull CovidTestingStatus status, @Nullable TestRecord record, @NonNull String organizationName, boolean showDateOnDetailScreen, boolean isOosEnabled) {
        String text;
        Integer textColor;
        String subtext = "";
        // A missing record turns the provider and date into empty strings, so the format strings
        // below still get every argument.
        boolean hasResult = (record != null);
        String orderingProvider = hasResult ? record.getOrderingProvider() : "";
        String date = hasResult ? DateUtil.formatDate(record.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR) : "";
        boolean hasAddendumInformation = hasResult && record.hasAddendumInformation();
        Context context = getContext();
        // The Pending branch uses status text, while the two result branches use result text built
        // from the record.
        switch (status) {
            case Pending:
                text = CovidStatusFormatter.getStatusText(context, status);
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_pending_subtext, orderingProvider, organizationName, date);
                textColor = Color.BLACK;
                break;
            case NotDetected:
                text = CovidStatusFormatter.getResultText(context, status, record);
                // With addendum information the plain subtext stays empty and the custom view
                // carries the details instead; for example, Detected with an addendum passes an
                // empty subtext and DETECTED_COLOR to setStatusDetails.
                if (hasAddendumInformation) {
                    showResultSubtext(record, organizationName, isOosEnabled);
                } else {
                    subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_not_detected_subtext, organizationName, date);
                }
                textColor = Color.BLACK;
                break;
            case Detected:
                text = CovidStatusFormatter.getResultText(context, status, record);
                if (hasAddendumInformation) {
                    showResultSubtext(record, organizationName, isOosEnabled);
                } else {
                    subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_detected_subtext, organizationName, date);
                }
                textColor = InfectionControlUtilities.DETECTED_COLOR;
                break;
            // Every other status gets a fixed subtext that takes no organization, provider or
            // date.
            default:
                text = CovidStatusFormatter.getStatusText(context, status);
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_unknown_subtext);
                textColor = Color.BLACK;
                break;
        }
        // Runs on every path, so the text, color and icon are set even when a custom subtext view
        // was attached just before.
        super.setStatusDetails(text, subtext, iconResId, textColor, showDateOnDetailScreen);
    }

    private void showResultSubtext(TestRecord record, String organizationName, boolean isOosEnabled) {
        // Skips the custom view when the theme is not set, and the plain subtext string then
        // remains empty.
        if (record != null && theme != null){
            TestResultSubtext subtext = new TestResultSubtext(getContext(), resultSource);
            subtext.setTestResult(record, organizationName, theme, isOosEnabled);
            super.setCustomSubtext(subtext);
        }
    }

    public void bindTestingRecord(@NonNull TestingStatusDetails status, boolean showExposureDate, IPETheme theme, boolean isOosEnabled) {
        // Must come before applyStatus, because showResultSubtext reads this field.
        this.theme = theme;
        super.setTheme(theme);
        // Only the first record in the list is shown; an empty list yields null, which applyStatus
        // treats as having no result.
        TestRecord record = status.getTestRecords().isEmpty() ? null : status.getTestRecords().get(0);

        // Fall back to the status's organization if the test-specific organization is not provided
        PEOrganizationInfo org = (record != null && record.getOrganization() != null) ? record.getOrganization() : status.getOrganization();
        // The showExposureDate flag is passed through to setStatusDetails as the detail screen
        // date flag.
        applyStatus(status.getTestingStatus(), record, org.getOrganizationName(), showExposureDate, isOosEnabled);
        // Runs after the status details, with the same organization that supplied the name in the
        // subtext.
        super.setOrg(org);
    }
}
