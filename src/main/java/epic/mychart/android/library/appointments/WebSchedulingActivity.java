package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The portal's scheduling page: a new appointment with a provider or department, for a health
 * reminder's topic, or an on-demand video visit (the deep link's "rfvId", the reason for the
 * visit, comes in the intent's "queryparameters").
 */
public class WebSchedulingActivity extends JavaScriptWebViewActivity {
    private static final String EXTRA_USER_ID = "WebSchedulingActivity#userId";
    private static final String EXTRA_PROVIDER_ID = "WebSchedulingActivity#providerId";
    private static final String EXTRA_DEPARTMENT_ID = "WebSchedulingActivity#departmentId";
    private static final String EXTRA_ORGANIZATION = "WebSchedulingActivity#organization";
    private static final String EXTRA_TOPIC_CSN = "WebSchedulingActivity#topicCsn";
    private static final String EXTRA_LAUNCH_BRIDGE = "WebSchedulingActivity#launchBridge";

    /**
     * Schedules with the provider, at the provider's organization; null for a provider that no
     * longer takes appointments.
     */
    public static Intent makeIntentForProvider(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {
        // Null for a missing or inactive provider, so callers must check the result before
        // starting the activity.
        if (provider == null || !provider.isActive()) {
            return null;
        }
        // The provider's organization goes along, so a provider at another organization loads that
        // organization's data.
        return makeIntent(context, null, provider.getId(), null, new OrganizationInfo(provider.getOrganizationInfo()));
    }

    /**
     * Schedules for the person (their account id; none: the person shown), with the provider or
     * the department when given.
     */
    public static Intent makeIntent(Context context, String userId, String providerId, String departmentId, OrganizationInfo organization) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_PROVIDER_ID, providerId);
        intent.putExtra(EXTRA_DEPARTMENT_ID, departmentId);
        intent.putExtra(EXTRA_ORGANIZATION, organization);
        return intent;
    }

    /**
     * Schedules the visit that a health reminder's topic asks for.
     *
     * @param encounterCsn the topic's visit
     * @param launchBridge first show the page that asks how to schedule
     */
    public static Intent makeTopicIntent(Context context, String userId, String encounterCsn, boolean launchBridge) {
        // A non-null organization here means readIntentExtras takes the loadWebAppForOrganization
        // path. That path still falls back to the user's own server when the organization's id is
        // blank.
        Intent intent = makeIntent(context, userId, null, null, new OrganizationInfo(false));
        intent.putExtra(EXTRA_TOPIC_CSN, encounterCsn);
        intent.putExtra(EXTRA_LAUNCH_BRIDGE, launchBridge);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        pageTitle = getString(R.string.wp_scheduling_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        List<Parameter> parameters = new ArrayList<>();
        // Each of these is sent only when it is non-empty; see add.
        add(parameters, "wprid", intent.getStringExtra(EXTRA_USER_ID));
        add(parameters, "providerId", intent.getStringExtra(EXTRA_PROVIDER_ID));
        add(parameters, "departmentId", intent.getStringExtra(EXTRA_DEPARTMENT_ID));
        add(parameters, "topicCsn", intent.getStringExtra(EXTRA_TOPIC_CSN));
        if (intent.getBooleanExtra(EXTRA_LAUNCH_BRIDGE, false)) {
            parameters.add(new Parameter("bridge", "true"));
        }
        // This is read under a plain key, not this class's prefix, as the deep link gives it. Only
        // rfvId is taken from it; every other query parameter is dropped.
        ArrayList<Parameter> query = intent.getParcelableArrayListExtra("queryparameters");
        if (query != null) {
            for (Parameter parameter : query) {
                // Each rfvId, in any case, adds workflow=ondemand. The workflow is added even when
                // the rfvId value is empty, and two rfvIds add it twice.
                if ("rfvId".equalsIgnoreCase(parameter.getName())) {
                    parameters.add(new Parameter("workflow", "ondemand"));
                    add(parameters, "rfvId", parameter.getValue());
                }
            }
        }
        // Without an organization, the page loads from the user's own server directly.
        if (organizationInfo == null) {
            loadWebApp("scheduling", parameters, true);
        } else {
            loadWebAppForOrganization("scheduling", parameters, true, organizationInfo.getOrganizationVersion(), organizationInfo.getOrganizationId());
        }
    }

    /**
     * Leaves out null and empty values so the query never carries a name with a blank value.
     */
    private static void add(List<Parameter> parameters, String name, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            parameters.add(new Parameter(name, value));
        }
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
