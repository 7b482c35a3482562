/*
 * Lists the app's features. Each one carries an optional display-name string resource, an optional
 * server capability and a set of security point names fixed at construction. Three separate checks
 * decide availability: isServerSupported consults the server held in SessionStore,
 * isSecurityEnabled asks whether the person has at least one of the points, and isFeatureEnabled
 * asks whether the login's disabled list covers all of them. getName supplies the label that
 * getComponentIntent uses as the screen title. getComponentIntent maps the few features that open
 * as a portal page to that page's path. The no-argument checks read the current person from
 * SessionStore.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The app's features. A feature is offered when the organization's server supports it (its
 * {@link SupportedFeature}, where it needs one), the person has one of its security points (where
 * it has any), and the login has not switched those points off.
 */
public enum BaseFeatureType {
    /**
     * Each constant gives a name resource (0 when the name is built from the constant itself), the
     * server capability it needs (null when none) and any number of security point names.
     */
    ACCOUNT_SETTINGS(R.string.wp_feature_account_settings, null),
    ADD_FLOWSHEET_READINGS(0, null, "PTENTDFLSH"),
    APPOINTMENTS_LIST(R.string.wp_feature_appointments_list, null),
    APPOINTMENT_ARRIVAL_CHECKIN(0, null),
    APPOINTMENT_ARRIVAL_SETUP(0, null),
    APP_PREFERENCES(0, null),
    ASK_QUESTION(0, null, "MEDICALADVICE"),
    ASK_QUESTIONNAIRE(0, null),
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing_accounts_list, null, "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_AUTO_PAY_SIGNUP(0, null),
    BILLING_DETAILS(0, null),
    BILLING_PAYMENTS(0, null),
    CARE_TEAM_ACTIVITY(0, SupportedFeature.TREATMENT_TEAM, "TREATMENTTEAM", "CARETEAM"),
    CHANGE_PASSWORD(0, null),
    COMMUNITY_MANAGE(0, null),
    CONTACT_VERIFICATION(0, null),
    CONTINUING_CARE(0, null, "CONTINUINGCARE"),
    COVID_STATUS(0, SupportedFeature.COVID_STATUS, "COVIDSTATUS"),
    CUSTOM_MODE(0, null),
    DOCUMENT_CENTER(0, null),
    DOCUMENT_HUB(0, null),
    ECHECKIN(0, null, "ECHECKIN"),
    EDUCATION(0, SupportedFeature.EDUCATION),
    EDUCATION_POINT(0, null),
    EMAIL_VERIFICATION(0, null),
    EVISIT(0, null),
    EXTERNAL_PAYMENT_WINDOW(0, null),
    FAMILY_ACCESS(0, null),
    FDI_LINK_ACTIVITY(0, null),
    FINANCIAL_ASSISTANCE(0, null),
    FUTURE_APPOINTMENT(0, null),
    GENERIC_MO_JUMP(0, null),
    GET_BILLING_CUSTOMER_SERVICE(0, null),
    GET_CUSTOMER_SERVICE(0, null),
    GET_MEDICAL_ADVICE(0, null, "MEDICALADVICE"),
    HEALTH_REMINDERS_LIST(0, null, "HEALTHREMINDERS"),
    HEALTH_SUMMARY(0, null),
    HISTORY_QUESTIONNAIRE(0, null),
    INSURANCE_LEGACY(0, null),
    LEGACY_GENERAL_QUESTIONNAIRE(0, null),
    LEGACY_GET_CUSTOMER_SERVICE(0, null),
    LEGACY_GET_MEDICAL_ADVICE(0, null),
    LEGACY_MESSAGE_DETAIL(0, null),
    LETTERS(0, null),
    LOGOUT(0, null),
    MEDICATIONS_LIST(0, null),
    MESSAGES_LIST(0, null),
    MESSAGE_DETAIL(0, null),
    MOBILE_ACCOUNT_SETTINGS(0, null),
    MOBILE_APP_REVIEW(0, null),
    MOBILE_VERIFICATION(0, null),
    MYCHART_NOW_HOME(0, null),
    NOTIFICATION_PREFERENCES(0, SupportedFeature.MYC3_NOTIFICATION_SETTINGS),
    ONMYWAY(R.string.wp_feature_onmyway, null, "ONMYWAY"),
    OPEN_ATTACHMENT(0, null),
    PAPERLESS_STATEMENTS(0, null),
    PAST_APPOINTMENT(0, null),
    PATIENT_ESTIMATES(0, null),
    PATIENT_ESTIMATE_DETAILS(0, null),
    PERSONALIZE(0, SupportedFeature.MYC3_PERSONALIZATION),
    PREGNANCY_HUB_ENROLL(0, null),
    PREMIUM_BILLING(R.string.wp_feature_premium_billing, null, "PREMIUMBILLING"),
    PREVENTIVE_CARE(0, null),
    QUESTIONNAIRES(0, null, "QUESTIONNAIRES"),
    QUICKSCHEDULE(0, null),
    SCHEDULE_APPOINTMENT(0, null),
    SCREENING(0, null),
    SHARE_EVERYWHERE(0, SupportedFeature.SHARE_EVERYWHERE),
    SHORTCUT_PERSONALIZATION(0, SupportedFeature.MO_SHORTCUT_PERSONALIZATION),
    SYMPTOMCHECKER(0, null),
    TEST_APPOINTMENT_MONITORING(0, null),
    TEST_RESULTS_DETAIL(0, null, "LABDETAILS"),
    TEST_RESULTS_LIST(R.string.wp_feature_test_results_list, SupportedFeature.TEST_RESULTS, "LABDETAILS"),
    TIFF_ATTACHMENT(0, null),
    TODO(0, SupportedFeature.TO_DO),
    TODO_CHANGE(0, null),
    TODO_CHANGE_DETAIL(0, SupportedFeature.MO_TO_DO_CHANGE_DETAILS),
    TODO_LINK_TASK(0, null),
    TRACK_MY_HEALTH(0, SupportedFeature.PATIENT_ENTERED_FLOWSHEETS, "PTENTDFLSH"),
    UNSUPPORTED(0, null),
    UPCOMING_ORDERS(0, SupportedFeature.UPCOMING_ORDERS),
    WEB_SCHEDULE_APPOINTMENT(0, null);

    /**
     * A value of 0 means no resource; getName then derives the label from the constant's name.
     */
    private final int nameResId;
    private final SupportedFeature serverFeature;
    private final Set<String> securityPoints;

    BaseFeatureType(int nameResId, SupportedFeature serverFeature, String... securityPoints) {
        this.nameResId = nameResId;
        this.serverFeature = serverFeature;
        // The varargs array is copied into an unmodifiable set. Duplicates collapse, and
        // getSecurityPointStrings can hand out the field without callers being able to change it.
        this.securityPoints = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(securityPoints)));
    }

    /**
     * The feature's name for the user: its own text, or else its constant's words ("TRACK_MY_HEALTH"
     * gives "Track My Health").
     */
    public String getName(Context context) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        StringBuilder name = new StringBuilder();
        for (String word : name().split("_")) {
            // A space goes before every word but the first.
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
        }
        return name.toString();
    }

    /**
     * Readies an intent that opens the feature from the given context: one started from outside an
     * activity gets a task of its own.
     */
    public void modifyIntent(Intent intent, Context context) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as an application context or a service.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Opens the feature's page of the portal for the patient in a component screen; null for a
     * feature without one.
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        String webPath;
        // Only these six features have a portal page here. Every other constant falls to the
        // default and gets null, so a caller must handle a null intent.
        switch (this) {
            case CONTACT_VERIFICATION:
                webPath = "verification/contact";
                break;
            case EMAIL_VERIFICATION:
                webPath = "verification/email";
                break;
            case MOBILE_VERIFICATION:
                webPath = "verification/mobile";
                break;
            case NOTIFICATION_PREFERENCES:
                webPath = "personalinformation";
                break;
            case PERSONALIZE:
                webPath = "personalize";
                break;
            case GENERIC_MO_JUMP:
                // The portal's page that opens the deep link given in the fragment's
                // MyChartWebViewFragment.KEY_GENERIC_LINK argument
                webPath = "deeplink";
                break;
            default:
                return null;
        }
        // Passes the patient context in both of the first two places, together with the page path.
        // The screen title is the feature's name from getName.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, webPath, null);
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null, getName(context), null));
    }

    /**
     * The security points that give a person the feature; empty when everyone has it.
     */
    public Set<String> getSecurityPointStrings() {
        return securityPoints;
    }

    /**
     * A feature with no server capability is supported even when the session has no server. One
     * that needs a capability is unsupported while SessionStore has no server.
     */
    public boolean isServerSupported() {
        WebServer server = SessionStore.getServer();
        return serverFeature == null || (server != null && server.isFeatureSupported(serverFeature));
    }

    public boolean isSecurityEnabled() {
        return isSecurityEnabled(SessionStore.getCurrentPerson());
    }

    public boolean isSecurityEnabled(IWPPerson person) {
        // No points means no restriction, so the feature is granted to any person, including null.
        if (securityPoints.isEmpty()) {
            return true;
        }
        // One matching point is enough: BILLING_ACCOUNTS_LIST is granted to a person holding only
        // "HBACCOUNTINQUIRY".
        for (String point : securityPoints) {
            if (hasSecurityPoint(person, point)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled(SessionStore.getCurrentPerson());
    }

    /**
     * False when the login switched off each of the feature's security points.
     */
    public boolean isFeatureEnabled(IWPPerson person) {
        // With no logged-in user in SessionStore, nothing is known to be switched off, so the
        // feature counts as enabled.
        AuthenticateResponse user = SessionStore.getUser();
        if (securityPoints.isEmpty() || user == null) {
            return true;
        }
        // The feature is off only when every one of its points is in the disabled list. For
        // example, with only "ACCOUNTINQUIRY" disabled, BILLING_ACCOUNTS_LIST stays enabled
        // because its other two points are not disabled.
        return !user.getDisabledFeatures().containsAll(securityPoints);
    }

    /**
     * A patient record answers from its own points and a logged-in user from its enabled list. Any
     * other person type, or null, holds no point.
     */
    private static boolean hasSecurityPoint(IWPPerson person, String point) {
        if (person instanceof PatientAccess) {
            return ((PatientAccess) person).hasSecurityPoint(point);
        }
        if (person instanceof AuthenticateResponse) {
            return ((AuthenticateResponse) person).getEnabledFeatures().contains(point);
        }
        return false;
    }
}
