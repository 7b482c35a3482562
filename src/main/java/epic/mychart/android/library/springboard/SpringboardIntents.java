/*
 * Turns a feature type, and for some types the link that asked for it, into the Intent that opens
 * that feature. createIntent switches on the type: some cases build an activity intent directly,
 * some ask ComponentAPIProvider for a component's fragment and wrap it through componentIntent,
 * and others read the link's query parameters through parameters and pass them to a service
 * fetched by myChartRef. The patient context is read from SessionStore on each call, and several
 * branches return null when it is missing. A null result from any branch means the caller gets no
 * screen for the feature.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Map;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.attachments.AttachmentLauncherActivity;
import epic.mychart.android.library.attachments.TiffLauncherActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkHelper;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The intents that open the app's features, as the menu and deep links start them.
 */
public final class SpringboardIntents {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private SpringboardIntents() {
    }

    /**
     * The intent that opens the feature's screen for the current patient.
     *
     * @param url the link that asked for the feature
     * @return null if the app has no screen for the feature
     */
    public static Intent createIntent(Context context, BaseFeatureType type, String url) {
        // Both checks happen before the switch, so no case below needs to guard context or type.
        if (context == null || type == null) {
            return null;
        }
        // Types with no case fall to default and give null, as do branches whose component or
        // patient context is missing.
        switch (type) {
            case ONMYWAY:
                return new Intent(context, WebOnMyWayActivity.class);
            case PREMIUM_BILLING:
                return new Intent(context, WebPremiumBillingActivity.class);
            // The list and a single message open the same screen, and the link adds nothing to
            // this intent.
            case MESSAGES_LIST:
            case MESSAGE_DETAIL:
                return new Intent(context, MessagesActivity.class);
            case GET_MEDICAL_ADVICE:
                return ComposeActivity.newIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
            case OPEN_ATTACHMENT:
                return new Intent(context, AttachmentLauncherActivity.class);
            case TIFF_ATTACHMENT:
                return new Intent(context, TiffLauncherActivity.class);
            // All three scheduling types give one intent with its four optional arguments null,
            // and the url is not read.
            case SCHEDULE_APPOINTMENT:
            case WEB_SCHEDULE_APPOINTMENT:
            case QUICKSCHEDULE:
                // An on-demand video visit is scheduled there too, with the link's reason for visit
                return WebSchedulingActivity.makeIntent(context, null, null, null, null);
            case COVID_STATUS: {
                // The component is looked up under its own key; when none is registered the result
                // is null and getInfectionControlFragment is never called.
                IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                return api == null ? null : componentIntent(context, api.getInfectionControlFragment(patientContext(), type.getName(context)));
            }
            case CARE_TEAM_ACTIVITY: {
                ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
                return api == null ? null : componentIntent(context, api.getCareTeamFragment(patientContext(), type.getName(context)));
            }
            case ACCOUNT_SETTINGS:
            case MOBILE_ACCOUNT_SETTINGS:
                return AccountSettingsActivity.createIntent(context);
            case NOTIFICATION_PREFERENCES:
            case PERSONALIZE:
            case GENERIC_MO_JUMP:
            case CONTACT_VERIFICATION:
            case EMAIL_VERIFICATION:
            case MOBILE_VERIFICATION:
                // These six types build their intent from the type itself, and only when a patient
                // context exists; patientContext() is read twice, once for the check and once for
                // the call.
                return patientContext() == null ? null : type.getComponentIntent(context, patientContext());
            case CHANGE_PASSWORD:
                return PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordReset);
            case FAMILY_ACCESS:
                return WebFamilyAccessActivity.createIntent(context);
            case COMMUNITY_MANAGE:
                return WebCommunityManageMyAccountsActivity.createIntent(context);
            case APP_PREFERENCES:
                // APP_PREFERENCES comes from the service registered under the MyChartRef key
                // rather than from an activity here.
                return myChartRef(IMyChartRefComponentAPI.class).getPreferencesIntent(context);
            case GET_CUSTOMER_SERVICE:
                return ComposeActivity.newIntentForType(context, Message.MessageType.kMessageTypeCustomerService);
            case TEST_RESULTS_DETAIL: {
                // The screen reads the link's order id from its query parameters
                String orderId = parameters(url).get(TestResultDetailActivity.orderIdExtraKey);
                // The one order id goes in two argument positions, and the rest are null or false;
                // a link without the parameter, or a null url, gives a null order id.
                return myChartRef(ITestResultDetailComponentAPI.class).getTestResultDetailIntent(patientContext(), null, context, orderId, null,
                        null, orderId, null, false);
            }
            case TRACK_MY_HEALTH:
                return myChartRef(ITrackMyHealthComponentAPI.class).getTrackMyHealthIntent(patientContext(), context);
            case PAST_APPOINTMENT:
                return visitIntent(context, url);
            case FUTURE_APPOINTMENT: {
                Map<String, String> parameters = parameters(url);
                // ecsn wins over csn: a link with ecsn=A and csn=B uses A, one with only csn=B
                // uses B, and one with neither passes null.
                String csn = parameters.containsKey("ecsn") ? parameters.get("ecsn") : parameters.get("csn");
                return myChartRef(IAppointmentComponentAPI.class).getAppointmentDetailsIntent(patientContext(), context, null, csn);
            }
            case ECHECKIN:
                // Unlike FUTURE_APPOINTMENT, this reads only csn and always passes an
                // OrganizationInfo built with false.
                return WebCheckInOnlineActivity.makeIntent(context, null, new OrganizationInfo(false), parameters(url).get("csn"), Boolean.FALSE, null);
            case QUESTIONNAIRES: {
                Map<String, String> parameters = parameters(url);
                // The questionnaire is chosen by the link's qid and hnvId parameters, each null
                // when absent.
                return myChartRef(IQuestionnairesBridgingComponentAPI.class).getQuestionnaireIntent(patientContext(), context, null,
                        parameters.get("qid"), parameters.get("hnvId"));
            }
            case HEALTH_REMINDERS_LIST:
            // Both types open the same health advisory intent, fed by topicId, program and
            // topicName from the link.
            case PREVENTIVE_CARE: {
                Map<String, String> parameters = parameters(url);
                return myChartRef(IMyChartRefComponentAPI.class).getHealthAdvisoryMarkCompleteIntent(patientContext(), context, null,
                        parameters.get("topicId"), parameters.get("program"), parameters.get("topicName"));
            }
            case HEALTH_SUMMARY:
                // The fragment comes from a service under the MyChartRef key; a null fragment
                // makes componentIntent return null.
                return componentIntent(context, myChartRef(IHealthSummaryBridgingComponentAPI.class).getHealthSummaryFragment(context));
            case MEDICATIONS_LIST:
                return componentIntent(context, myChartRef(IMedicationsBridgingComponentAPI.class).getMedicationsFragment());
            case BILLING_ACCOUNTS_LIST:
                return componentIntent(context, myChartRef(IBillingComponentAPI.class).getBillingAccountsFragment(context, patientContext()));
            case MYCHART_NOW_HOME: {
                IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                // The || short-circuits, so getNowFragment runs only when both the component and a
                // patient context exist.
                return api == null || patientContext() == null ? null : componentIntent(context, api.getNowFragment(patientContext()));
            }
            default:
                return null;
        }
    }

    /**
     * A past visit's summary, or its notes; an outside organization's visit by its reference id.
     */
    private static Intent visitIntent(Context context, String url) {
        // The link is read twice: as a DeepLink for its feature string and activity, and as a
        // query-parameter map.
        DeepLink link = new DeepLink(url);
        Map<String, String> parameters = parameters(url);
        String feature = DeepLinkHelper.getFeatureString(link);
        // admission reaches the notes and summary intents but not the refID branch.
        boolean admission = feature.startsWith("admissionsummary");
        // Whether h2g_org_id is present flags the organization as outside, and its value, null
        // when absent, becomes the organization id.
        OrganizationInfo organization = new OrganizationInfo(parameters.containsKey("h2g_org_id"));
        organization.setOrganizationId(parameters.get("h2g_org_id"));
        // refID is tested first, so a link carrying it opens the reference visit even when it also
        // names notes.
        if (parameters.containsKey("refID")) {
            return AppointmentAvsWebViewActivity.createDxrVisitsIntent(context, parameters.get("refID"), organization);
        }
        // Notes are chosen either by the link's activity identifier or by the feature's suffix; a
        // feature of admissionsummary/notes gives the notes intent with admission true.
        if (DeepLinkHelper.apiActivity(link) instanceof WPAPIActivityIdentifier.AppointmentNotes || feature.endsWith("/notes")) {
            return AppointmentAvsWebViewActivity.createNotesIntent(context, parameters.get("dat"), organization, admission);
        }
        // Every other past visit falls through to the summary, with dat, submode and a fixed true
        // flag.
        return AppointmentAvsWebViewActivity.createAvsIntent(context, parameters.get("dat"), organization, admission, true, parameters.get("submode"));
    }

    /**
     * The link's query parameters, by name in any case.
     */
    private static Map<String, String> parameters(String url) {
        // A null url gives an immutable empty map, so callers' get and containsKey calls simply
        // return null and false.
        return url == null ? Collections.emptyMap() : DeepLinkHelper.getParamsMap(url);
    }

    /**
     * The app's own services to the components, registered under MyChartRef.
     */
    private static <T extends IComponentAPI> T myChartRef(Class<T> type) {
        // Every interface asked for here shares the MyChartRef key; the class argument gives the
        // result its type.
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, type);
    }

    /**
     * No stored user means no patient context, even if SessionStore still holds one.
     */
    private static PatientContext patientContext() {
        return SessionStore.getUser() == null ? null : SessionStore.getPatientContext();
    }

    /**
     * A null fragment gives a null intent, so callers can pass a component's result straight
     * through.
     */
    private static Intent componentIntent(Context context, Fragment fragment) {
        return fragment == null ? null : ComponentActivity.makeIntent(context, fragment);
    }
}
