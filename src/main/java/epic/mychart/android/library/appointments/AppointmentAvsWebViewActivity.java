package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.utilities.AppointmentHelper;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView-based activity that allows users to access notes for a particular appointment,
 * as well as visit details, DXR visits and the AVS, if supported by the org.
 */
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {

    /**
     * Creates an Intent that will start the AppointmentAvsWebViewActivity showing the AVS of an
     * appointment or admission.
     * @param context The current application context.
     * @param csn The CSN of the appointment whose AVS we're viewing.
     * @param organizationInfo The organization info of the appointment whose AVS we're viewing.
     * @param isPastAdmissionData If true, this activity will be getting past admission data from the hospital.
     *                           If false, this activity will be getting past appointment data from the hospital.
     * @param isAvsVisitSummary Whether to show the visit summary, if the organization supports it.
     * @param source An optional submode passed on to the page.
     * @return The correctly formatted Intent.
     */
    public static Intent createAvsIntent(Context context, String csn, OrganizationInfo organizationInfo,
                                                 boolean isPastAdmissionData, boolean isAvsVisitSummary, String source) {
        // The MIME type set here picks the branch in readIntentExtras; each value must match one of
        // the strings tested there or the page is never loaded.
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        // Admission data takes precedence: the visit summary check is skipped entirely when
        // isPastAdmissionData is true.
        if (isPastAdmissionData) {
            intent.setType("admissionsavs");
        } else if (AppointmentHelper.shouldShowVisitSummary(isAvsVisitSummary, organizationInfo.getOrganizationVersion())) {
            intent.setType("avsvisitsummary");
        } else {
            intent.setType("avsvisitdetails");
        }
        // A null or empty source adds no extra, so readIntentExtras reads null and sends no submode
        // parameter.
        if (!StringUtils.isNullOrEmpty(source)) {
            intent.putExtra("AppointmentAvsWebViewActivity.submode", source);
        }
        return intent;
    }

    /**
     * Visit details from an outside org are keyed by reference ID rather than CSN, and the org ID
     * is later sent as dxoID.
     */
    public static Intent createDxrVisitsIntent(Context context, String referenceId, OrganizationInfo organizationInfo) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentREF", referenceId);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        intent.setType("dxrvisits");
        return intent;
    }

    /**
     * Creates an Intent that will start the AppointmentAvsWebViewActivity, showing the notes associated with an
     * appointment or admission.
     * @param context The current application context.
     * @param csn The CSN of the appointment/admission whose notes we're viewing.
     * @param organizationInfo The organization info of the appointment/admission whose notes we're viewing.
     * @param isPastAdmissionData If true, this activity will be getting past admission data from the hospital.
     *                           If false, this activity will be getting past appointment data from the hospital.
     * @return The correctly formatted Intent.
     */
    public static Intent createNotesIntent(Context context, String csn, OrganizationInfo organizationInfo,
                                           boolean isPastAdmissionData) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        if (isPastAdmissionData) {
            intent.setType("admissionsnotes");
        } else {
            intent.setType("notes");
        }
        return intent;
    }

    /**
     * Creates an Intent that will start the AppointmentAvsWebViewActivity when navigating to notes with tabs,
     * showing the notes associated with an appointment or admission.
     * @param context The current application context.
     * @param csn The CSN of the appointment/admission whose notes we're viewing.
     * @param organizationInfo The organization info of the appointment/admission whose notes we're viewing.
     * @param hideTabs Whether the page should hide its tabs.
     * @param isPastAdmissionData If true, this activity will be getting past admission data from the hospital.
     *                            If false, this activity will be getting past appointment data from the hospital.
     * @return The correctly formatted Intent.
     */
    public static Intent createNotesIntentWithTabs(Context context, String csn, OrganizationInfo organizationInfo,
                                                   boolean hideTabs, boolean isPastAdmissionData) {
        // Reuses the notes intent so type and extras stay identical; hidetabs only has an effect
        // on the notes branch.
        Intent intent = createNotesIntent(context, csn, organizationInfo, isPastAdmissionData);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", hideTabs);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // Load settings
        buttonType = 1;
        pageTitle = getResources().getString(R.string.wp_after_visit_summary);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Extras come from getIntent() while the type comes from the intent argument, so both are
        // assumed to be the same launching intent.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Failing fast here, because every branch below needs the org info from the extras.
            throw new RuntimeException("AppointmentAvsWebViewActivity readIntentExtras did not receive any extras. " +
                    "This activity needs information to be passed in via intent extras - such as csn and org info.");
        }

        String csn = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentCSN");
        organizationInfo = extras.getParcelable("epic.mychart.android.library.appointmentAVS$AppointmentORG");
        boolean hidetabs = extras.getBoolean("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", false);
        List<Parameter> parameters = new ArrayList<>();
        String type = intent.getType();
        // An intent without a type loads nothing and leaves the default After Visit Summary title.
        if (StringUtils.isNullOrEmpty(type)) {
            // Avoid anything else until we have something to work with.
            return;
        }

        // Submode is added before the branch so it is sent with every page type, not only the AVS
        // ones.
        String source = extras.getString("AppointmentAvsWebViewActivity.submode", null);
        if (!StringUtils.isNullOrEmpty(source)) {
            parameters.add(new Parameter("submode", source));
        }

        // These three types share one loader call; the type string itself is passed on as the web
        // page name.
        if (TextUtils.equals(type, "avsvisitsummary") || TextUtils.equals(type, "avsvisitdetails")
                || TextUtils.equals(type, "admissionsavs")) {
            parameters.add(new Parameter("csn", csn));
            // organizationInfo is not null-checked, so an intent missing the org extra fails here
            // with a NullPointerException.
            loadWebAppForOrganization(type, parameters, true, organizationInfo.getOrganizationVersion(), organizationInfo.getOrganizationId());
        } else if (TextUtils.equals(type, "dxrvisits")) {
            // Overrides the default title set above, so that default only applies to AVS and notes
            // pages.
            pageTitle = getResources().getString(R.string.wp_visit_details);
            String appointmentReferenceId = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentREF");
            parameters.add(new Parameter("dxoID", organizationInfo.getOrganizationId()));
            parameters.add(new Parameter("refID", appointmentReferenceId));
            // Unlike the other branches, this one loads without the org version and ID, using only
            // the reference parameters.
            loadWebApp("dxrvisits", parameters, true);
        } else if (TextUtils.equals(type, "notes") || TextUtils.equals(type, "admissionsnotes")) {
            parameters.add(new Parameter("csn", csn));
            if (hidetabs) {
                // The flag is sent only when true; omitting it leaves the page showing its tabs.
                parameters.add(new Parameter("hidetabs", "1"));
            }
            loadWebAppForOrganization(type, parameters, true, organizationInfo.getOrganizationVersion(), organizationInfo.getOrganizationId());
        }
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
