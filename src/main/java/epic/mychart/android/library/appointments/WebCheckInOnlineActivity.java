package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The portal's eCheck-In page, where the patient confirms their details before a visit.
 */
public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity {
    private static final String EXTRA_USER_ID = "WebCheckInOnlineActivity#userId";
    private static final String EXTRA_ORGANIZATION = "WebCheckInOnlineActivity#organization";
    private static final String EXTRA_CSN = "WebCheckInOnlineActivity#csn";
    private static final String EXTRA_FROM_ARRIVAL = "WebCheckInOnlineActivity#fromArrival";
    private static final String EXTRA_PARAMETERS = "WebCheckInOnlineActivity#parameters";

    /**
     * @param userId       the person's account id; none: the person shown
     * @param csn          the visit to check in for; none: the page lists the coming visits
     * @param fromArrival  the check-in follows the patient's arrival at the clinic (null: no)
     * @param parameters   further parameters of the page, as a deep link gives them; may be null
     */
    public static Intent makeIntent(Context context, String userId, OrganizationInfo organization, String csn, Boolean fromArrival,
                                    ArrayList<Parameter> parameters) {
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_ORGANIZATION, organization);
        intent.putExtra(EXTRA_CSN, csn);
        // Stored as a primitive, so a null fromArrival reads back as false through
        // getBooleanExtra.
        intent.putExtra(EXTRA_FROM_ARRIVAL, Boolean.TRUE.equals(fromArrival));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // The loading view must be found before loadWebApp runs, since loadWebApp only shows it
        // when it is not null.
        pageTitle = getString(R.string.wp_echeckin_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        List<Parameter> parameters = new ArrayList<>();
        // A null or empty user id or csn adds no parameter, so the page falls back to the person
        // shown and the list of coming visits.
        if (!StringUtils.isNullOrEmpty(intent.getStringExtra(EXTRA_USER_ID))) {
            parameters.add(new Parameter("wprid", intent.getStringExtra(EXTRA_USER_ID)));
        }
        if (!StringUtils.isNullOrEmpty(intent.getStringExtra(EXTRA_CSN))) {
            parameters.add(new Parameter("csn", intent.getStringExtra(EXTRA_CSN)));
        }
        if (intent.getBooleanExtra(EXTRA_FROM_ARRIVAL, false)) {
            parameters.add(new Parameter("arrived", "true"));
        }
        // Deep-link parameters follow the app's own in their given order. A name given here and
        // above is sent twice, not replaced.
        ArrayList<Parameter> extra = intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);
        if (extra != null) {
            parameters.addAll(extra);
        }
        // With no organization, both version and id are null, and the page loads from the user's
        // own server with no h2g_org parameters.
        String orgId = organizationInfo == null ? null : organizationInfo.getOrganizationId();
        loadWebAppForOrganization("echeckin", parameters, true, organizationInfo == null ? null : organizationInfo.getOrganizationVersion(), orgId);
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
