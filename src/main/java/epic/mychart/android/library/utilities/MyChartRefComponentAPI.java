/*
 * Bridges the shared patient-engagement component interfaces to this app library. Most methods
 * answer by delegating to static session, preference, locale and manager helpers, so the class
 * keeps no instance state of its own. The access checks return a ComponentAccessResult in a fixed
 * order: a missing login context first, then a missing security point, then a missing server
 * feature. The intent and fragment getters run those checks first and return null when access is
 * not allowed. During login the authentication component calls in to load phonebook entries and
 * themes, store the resulting session, and then open the main screen in a fresh task. Web-backed
 * fragments and bundles share one args builder, which needs a user context and chooses a patient
 * context based on home-page support.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.general.IWPDeepLink;
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.AppointmentNavigator;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.BillingAccountsManager;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.ThemeLoader;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsFragmentFactory;
import epic.mychart.android.library.medications.MedicationsWebManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardItemView;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.tooltips.ToolTipManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The only field is a static constant, so all state lives in the static stores these methods read.
 * Any instance therefore behaves exactly like any other.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesBridgingComponentAPI, IAppointmentComponentAPI, ITrackMyHealthComponentAPI, IHealthSummaryBridgingComponentAPI, ITestResultDetailComponentAPI, IMedicationsBridgingComponentAPI, IH2GManageMyAccountComponentAPI, IApplicationComponentAPI, IH2GOrgPopupComponentAPI, INativeMessagesComponentAPI, IBillingComponentAPI, IAuthenticationComponentHostingApplication {

    @Override
    public boolean isRightToLeft() {

        return LocaleUtil.isRightToLeft();

    }

    @Override
    public boolean isCustomServerEnabled() {

        // The manager lookup can throw. On any exception the stack trace is printed and the method
        // answers true, so the custom server is then reported as enabled.
        try {
            return MyChartManager.getMyChartManager().isCustomServerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

    }

    @Override
    public boolean isPreferenceEnabled() {

        return AppPreferences.isEnabled();

    }

    @Override
    public boolean areAppPreferencesEnabled(Context context) {

        // The answer comes from a boolean branding resource, so it is fixed for a build rather
        // than for a user. getPreferencesIntent uses it as its only gate.
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);

    }

    @Override
    public boolean canShowHomePage() {

        WebServer server = SessionStore.getServer();
        // Apps that are not self-submitted may always show the home page. A self-submitted app
        // also needs the session server to be a home-page candidate. Because of short-circuiting,
        // the server is read only in that second case.
        return !MyChartManager.isSelfSubmittedApp() || server.isShowHomePageCandidate();

    }

    @Override
    public boolean isLocaleOverridden() {

        return LocaleUtil.isLocaleOverridden();

    }

    /**
     * All three conditions short-circuit, so the expiration string is parsed only for a branded
     * app that has one. before() is strict: an expiration yesterday gives true, while a value not
     * earlier than now gives false.
     */
    @Override
    public boolean isAppExpired() {

        // Branded apps expire once their expiration date has passed.
       return MyChartManager.isBrandedApp() && BrandingHelper.hasExpiration() && DateUtil.toDate(BrandingHelper.getExpiration()).before(new Date());
    }

    @Override
    public boolean isFullyAuthenticated() {

        // Only the FULLY_AUTHENTICATED status counts; every other status of the user manager gives
        // false.
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;

    }

    @Override
    public boolean isCommunityAvailable() {

        return CommunityUtil.isAvailable();

    }

    @Override
    public boolean shouldHideToolBar() {

        return MyChartManager.shouldHideToolBar();

    }

    @Override
    public boolean shouldUseNewLogin(Context context) {

        try {
            // Any exception from the manager lookup is printed and answered with false. The
            // context argument is not read.
            return MyChartManager.getMyChartManager().shouldUseNewLogin();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isDifferentUserSaved() {

        String savedUser = AppPreferences.getSavedUsername();
        // True only when a username is saved and it differs from the session's patient username.
        // For example, saved "a" with session "b" gives true, saved "a" with session "a" gives
        // false, and an empty or null saved name gives false whatever the session holds.
        return !StringUtils.isNullOrEmpty(savedUser) && !StringUtils.areEqual(SessionStore.getPatientUsername(), savedUser);

    }

    @Override
    public boolean hasPreloginCovidStatusAccess() {

        // The authentication component is fetched through the shared provider. When it is not
        // registered there is no token to inspect, so prelogin access is denied.
        IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api == null) {
            return false;
        }

        IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = api.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // The restricted token must exist, be valid, and have been issued for both the session
        // server's identifier and the session's patient username. A valid token from another
        // server or for another user does not grant access. The session server is dereferenced
        // only after the first two checks pass.
        return restrictedAccessToken != null && restrictedAccessToken.isValid()
                && StringUtils.areEqual(restrictedAccessToken.getServerIdentifier(), SessionStore.getServer().getIdentifier())
                && StringUtils.areEqual(restrictedAccessToken.getUsername(), SessionStore.getPatientUsername());

    }

    @Override
    public PatientContext getPatientContext() {

        return SessionStore.getPatientContext();

    }

    @Override
    public ComponentAccessResult getBillingAccess(PatientContext patientContext) {

        // The user context is resolved from the session's server and user through the shared
        // provider; a null result means nobody is logged in.
        UserContext userContext = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());

        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        IPEUser peUser = userContext.getUser();
        IPEOrganization peOrg = userContext.getOrganization();
        // The patient is optional. Without a patient context, the checks below fall back to the
        // user's own security points.
        IPEPatient peCurrentPatient = null;
        if (patientContext != null) {
            peCurrentPatient = patientContext.getPatient();
        }

        if (peUser == null || peOrg == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Patient-level points are used only when patient billing is available, the server
        // supports the home page or there is no active user, and a patient was given. For example,
        // patient billing on, no home page support and an active user means the user's points are
        // checked instead.
        boolean canCheckPatientSecurities = (BillingUtils.isPatientBillingAvailable()) && ((SessionStore.getServer().isFeatureSupported(SupportedFeature.HOME_PAGE)) || (!SessionStore.hasActiveUser())) && (peCurrentPatient != null);

        if (BillingUtils.isPatientBillingAvailable()) {
            if (canCheckPatientSecurities) {
                // Access needs at least one of the three account-inquiry points; lacking all three
                // yields MISSING_SECURITY. The same three-point rule is applied to the user in the
                // other branches.
                if (!(peCurrentPatient).hasSecurityPoint("ACCOUNTINQUIRY") && !(peCurrentPatient).hasSecurityPoint("HBACCOUNTINQUIRY") && !(peCurrentPatient).hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            }
            else if (!peUser.hasSecurityPoint("ACCOUNTINQUIRY") && !peUser.hasSecurityPoint("HBACCOUNTINQUIRY") && !peUser.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

        } else {
            // Without patient billing, two cases need a server update: a proxy session with no
            // active user, and an active user whose server lacks the 2015 non-patient billing
            // feature. Both are checked before security, so the server reason wins when both
            // apply.
            if (!SessionStore.hasActiveUser() && SessionStore.isCurrentProxy()) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }

            if (SessionStore.hasActiveUser() && !SessionStore.hasFeature2015(AuthenticateResponse.Available2015Features.NonPatientBilling)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }

            if (!peUser.hasSecurityPoint("ACCOUNTINQUIRY") && !peUser.hasSecurityPoint("HBACCOUNTINQUIRY") && !peUser.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        // Reached only after every check that applies to the chosen branch has passed.
        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    @Override
    public ComponentAccessResult getTestResultDetailAccess(PatientContext patientContext, IOrganizationInfo orgInfo) {

        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The link type is compared with the Dxr enum's value. A null org info is never treated as
        // Dxr.
        boolean isDxr = orgInfo != null && orgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();

        // A Dxr-linked organization bypasses the lab-details point; any other organization needs
        // it. For example, a patient without the point gets ACCESS_ALLOWED for a Dxr org info but
        // MISSING_SECURITY for a null org info.
        if (!patientContext.getPatient().hasSecurityPoint("LABDETAILS") && !isDxr) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    @Override
    public String getLocaleCode() {

        return LocaleUtil.getLocaleCode();

    }

    @Override
    public String getEnvironment() {

        return AppPreferences.getEnvironment();

    }

    @Override
    public String getBaseUrl() {

        return MyChartManager.getServerUrl();

    }

    @Override
    public String getAppName(Context context) {

        // A null context yields an empty name instead of throwing.
        return context == null ? "" : context.getString(R.string.app_name);

    }

    @Override
    public String readValue(String key, boolean forceRefresh) {

        return AppPreferences.readValue(key, forceRefresh);

    }

    @Override
    public String getValue(String key) {

        return AppPreferences.getValue(key);

    }

    /**
     * The key under which a user's chosen person is stored.
     */
    private static final String SELECTED_PERSON = "MyChartRefComponentAPI.SelectedPerson.";

    @Override
    public String getSelectedPersonIdentifier(String userIdentifier) {

        // The key is the prefix followed by the user identifier, so each user keeps a separate
        // choice; user "u1" reads the prefix plus "u1". A null identifier is concatenated as the
        // text "null".
        return getValue(SELECTED_PERSON + userIdentifier);

    }

    @Override
    public void setSelectedPersonIdentifier(String userIdentifier, String personIdentifier) {

        // The choice outlasts the session: it is kept on the device.
        storeValue(SELECTED_PERSON + userIdentifier, personIdentifier, false);

    }

    @Override
    public String getAppVersion() {

        return AppVersion.getVersion();

    }

    @Override
    public boolean isOffline() {

        // The device is reported offline when the connectivity service is missing, there is no
        // active network, or the active network is not connected. The context used is the
        // manager's static application context.
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network == null || !network.isConnected();

    }

    @Override
    public String getPrivacyPolicyURL() {

        return MyChartManager.getPrivacyPolicyURL();

    }

    @Override
    public String getApplicationKey() {
        return MyChartManager.getApplicationKey();
    }

    @Override
    public String getLanguageTag(boolean forwardOnly) {

        return LocaleUtil.getLanguageTag(forwardOnly);

    }

    @Override
    public String getMonitoredAppointmentCsn(Context context) {

        // When no appointment is being monitored, the result is an empty string rather than null.
        MonitoredForArrivalAppointment appointment = AppointmentArrivalMonitoringManager.getMonitoredAppointment(context);
        if (appointment != null) {
            return appointment.getCsn();
        } else {
            return "";
        }
    }

    @Override
    public String getAppId() {

        // Branded apps report their own id; every other build reports the fixed value "2".
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";

    }

    @Override
    public String getDeviceLoginToken(String tokenKey) {

        return AppPreferences.getSecondaryLoginToken(tokenKey);

    }

    @Override
    public String getDeviceTokenLoginUsername(String tokenKey) {

        return AppPreferences.getSecondaryLoginUsername(tokenKey);

    }

    @Override
    public String getServerOrganizationId(Context context) {

        // Before login the organization is the app's own: the branded one, or the custom server.
        WebServer server = SessionStore.getServer();
        return (server != null ? server : WebServer.getCustomServer(context)).getIdentifier();

    }

    @Override
    public Date parseServerDate(String date) {

        return DateUtil.parseDate(date, DateUtil.DateFormatType.SERVER_DATE);

    }

    @Override
    public Locale getCurrentLocale() {

        return LocaleUtil.getCurrentLocale();

    }

    @Override
    public Locale getDeviceLocale() {

        return LocaleUtil.getDeviceLocale();

    }

    @Override
    public boolean isBrandedApp() {

        return MyChartManager.isBrandedApp();

    }

    @Override
    public boolean isReferenceApp() {
        // Always false in this implementation, whatever the build.
        return false;
    }

    @Override
    public boolean isSelfSubmittedApp() {

        return MyChartManager.isSelfSubmittedApp();

    }

    @Override
    public boolean isMedicationsAvailable() {

        return SessionStore.isMedicationsAvailable();

    }

    @Override
    public boolean shouldEnableLogoutButton() {

        return MyChartManager.shouldEnableLogoutButton();

    }

    @Override
    public boolean isEpicSubmittedApp() {

        return MyChartManager.isEpicSubmittedApp();

    }

    @Override
    public boolean isWebSessionToolOn() {
        // Reads only the first entry of the tool-state flags.
        return ToolTipManager.getToolStates()[0];
    }

    @Override
    public void registerDevice(String primaryToken, String secondaryToken) {

        // The secondary token is saved first. The primary token is then handed to the registration
        // service as an intent extra under the received-token key, and enqueue passes the work to
        // that service instead of running it here.
        AppPreferences.setSecondaryLoginToken(secondaryToken);
        RegistrationIntentService.enqueue(getApplicationContext(), new Intent().putExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN, primaryToken));

    }

    @Override
    public ComponentAccessResult getAccountDeactivationAccess() {

        // Reads the session's stored user context, whereas getBillingAccess resolves one through
        // the provider.
        UserContext userContext = SessionStore.getUserContext();
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Checks run in a fixed order: context, then organization feature, then user security
        // point. A null organization counts as a missing feature, and a null user counts as a
        // missing point.
        boolean hasFeature = userContext.getOrganization() != null && userContext.getOrganization().isFeatureSupported(SupportedFeature.ACCOUNT_DEACTIVATION);
        if (!hasFeature) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        boolean hasSecPoint = userContext.getUser() != null && userContext.getUser().hasSecurityPoint("DEACTIVATEACCOUNT");
        if (!hasSecPoint) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    @Override
    public Intent getCommunityManageMyAccountIntent(PatientContext patientContext, Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {

        // Returns null when the patient context, its patient or its organization is missing; no
        // access result is reported.
        if (patientContext == null || patientContext.getPatient()== null || patientContext.getOrganization() == null) {
            return null;
        } else {
            // A null update context falls back to MANAGEMYACCOUNT.
            return CommunityUtil.getManageMyAccountIntent(context, (communityUpdateContext != null) ? communityUpdateContext : IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        }

    }

    @Override
    public Intent getOrgSelectionIntent(Context mContext, boolean launchFromManageMyAccount) {

        return PreferredProvidersActivity.createIntent(mContext, launchFromManageMyAccount);

    }

    /**
     * The check methods share one order. A missing patient context, patient or organization gives
     * NOT_AUTHENTICATED. Next, a missing security point gives MISSING_SECURITY. Where a feature
     * check exists, a missing server feature then gives MISSING_SERVER_UPDATE. The intent getters
     * return null for any result other than ACCESS_ALLOWED.
     */
    public ComponentAccessResult checkHealthRemindersAccess(PatientContext patientContext) {
        if ((patientContext == null) || (patientContext.getPatient() == null) || (patientContext.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // Security is checked before server support, so a patient lacking both gets
        // MISSING_SECURITY rather than MISSING_SERVER_UPDATE.
        if (!patientContext.getOrganization().isFeatureSupported(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    public ComponentAccessResult checkFlowsheetAccess(PatientContext patientContext) {
        if ((patientContext == null) || (patientContext.getPatient() == null) || (patientContext.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Same order as the health-reminder check, but it uses the PTENTDFLSH point and the
        // patient-entered flowsheets feature.
        if (!patientContext.getPatient().hasSecurityPoint("PTENTDFLSH")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!patientContext.getOrganization().isFeatureSupported(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    /**
     * Only presence is checked; no security point or server feature is required.
     */
    public ComponentAccessResult checkPatientAccess(PatientContext patientContext) {
        if ((patientContext == null) || (patientContext.getPatient() == null) || (patientContext.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    /**
     * The patient context plays no part: scheduling availability alone decides, and unavailability
     * is reported as MISSING_SECURITY.
     */
    public ComponentAccessResult checkAppointmentAccess() {
        if (!AppointmentService.isSchedulingAvailable()) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    public ComponentAccessResult checkAppointmentDetailsAccess(PatientContext patientContext) {
            if ((patientContext == null) || (patientContext.getPatient() == null) || (patientContext.getOrganization() == null)) {
                return ComponentAccessResult.NOT_AUTHENTICATED;
            }

            // Either point is enough: APPTDETAILS or PREADMISSION.
            if (!patientContext.getPatient().hasSecurityPoint("APPTDETAILS") && !patientContext.getPatient().hasSecurityPoint("PREADMISSION")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

            return ComponentAccessResult.ACCESS_ALLOWED;

        }

    public ComponentAccessResult checkCheckInAccess(PatientContext patientContext) {
            if ((patientContext == null) || (patientContext.getPatient() == null) || (patientContext.getOrganization() == null)) {
                return ComponentAccessResult.NOT_AUTHENTICATED;
            }

            if (!patientContext.getPatient().hasSecurityPoint("ECHECKIN")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

            return ComponentAccessResult.ACCESS_ALLOWED;

        }

    public ComponentAccessResult checkVideoVisitAccess(PatientContext patientContext) {

            // Delegates to the activity access check for the session user, with a null user id in
            // the identifier. Any result other than allowed becomes NOT_AUTHENTICATED, and the
            // patient context argument is not read.
            if (WPAPIActivity.accessResultForActivity(new WPAPIActivityIdentifier.OnDemandVideoVisit(null), SessionStore.getUser()) == WPAccessResult.ACCESS_ALLOWED) {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }

            return ComponentAccessResult.NOT_AUTHENTICATED;

        }

    @Override
    public Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String userId, String topicId, String programName, String topicName) {

        // Uses the same health-reminder gate as getHealthReminderSchedulingIntent, so the
        // mark-complete screen is built only when both the security point and the server feature
        // are present.
        if (checkHealthRemindersAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, userId, topicId, programName, topicName);

    }

    @Override
    public void refreshAlerts(Context context) {

        // Alerts are refreshed for the session's current patient access rather than for a patient
        // the caller chooses.
        AlertManager.getInstance().refreshAlerts(context, SessionStore.getCurrentPatientAccess());

    }

    private void launchPasswordRecovery(Context context, WebServer server) {

        // Starts the activity immediately. The public launch methods check the recovery URL before
        // calling this.
        Intent intent = AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery);
        context.startActivity(intent);

    }

    private void launchUsernameRecovery(Context context, WebServer server) {

        Intent intent = AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery);
        context.startActivity(intent);

    }

    @Override
    public Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String userId, String questionnaireId, String hnvIdString) {

        // Questionnaires only need the patient context, patient and organization to be present; no
        // security point is checked here.
        if (checkPatientAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, userId, questionnaireId, hnvIdString);

    }

    @Override
    public void clearUser() {

        // Clears stored data keyed by the session's account id, so it must run while the session
        // still holds that user.
        AppPreferences.clearUser(SessionStore.getUserAccountId());

    }

    @Override
    public void restartAppAndReset(Context context) {

        // Same call as restartApp except that the last flag is true.
        AppLauncher.restart(context, false, true);

    }

    @Override
    public void restartApp(Context context) {

        AppLauncher.restart(context, false, false);

    }

    @Override
    public void setValue(String key, String value) {

        AppPreferences.setValue(key, value);

    }

    @Override
    public void saveValue(String value) {

        AppPreferences.saveValue(value);

    }

    @Override
    public void clearLoginData(Context context) {

        // Login data is cleared first, then session data, both through the given context.
        AppPreferences.clearLoginData(context);
        AppPreferences.clearSessionData(context);

    }

    @Override
    public void storeValue(String key, String value, boolean encrypted) {

        AppPreferences.storeValue(key, value, encrypted);

    }

    @Override
    public void setFlag(boolean val) {

        AppPreferences.setFlag(val);

    }

    @Override
    public void enableServer(String serverId, boolean isGUID) {

        // true is always passed, so this call can only enable a server.
        ServerSettings.setServerEnabled(serverId, true);

    }

    @Override
    public void refreshCommunity(Context context) {

        CommunityManager.refresh(context);

    }

    @Override
    public void handleCommunityUpdate(String topicId) {

        CommunityManager.getInstance().handleUpdate(topicId);

    }

    @Override
    public UserContext getUserContext() {

        return SessionStore.getUserContext();

    }

    @Override
    public Intent getEULAIntent(Context context) {

        return new Intent(context, EulaActivity.class);

    }

    @Override
    public Intent getTermsAndConditionsActivity(Context context) {

        return new Intent(context, TermsConditionsActivity.class);

    }

    @Override
    public Class<? extends Activity> getLoginActivityClass() {

        return LoginActivity.class;

    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {

        return PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    @Override
    public Intent getPreferencesIntent(Context context) {

        // Returns null when branding turns app preferences off, so callers must handle a missing
        // intent.
        if (!areAppPreferencesEnabled(context)) {
            return null;
        }

        return new Intent(context, PreferencesFragmentActivity.class);

    }

    @Override
    public Intent getProviderSchedulingIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {

        // Provider scheduling needs no patient context, only scheduling availability.
        if (checkAppointmentAccess() != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        Intent intent = WebSchedulingActivity.makeIntentForProvider(context, provider);
        return intent;
    }

    @Override
    public Intent getSchedulingIntent(PatientContext patientContext, Context context, String userId) {

        if (checkAppointmentAccess() != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The patient context is not used for this intent. The two optional arguments are null and
        // a new OrganizationInfo(false) is passed.
        Intent intent = WebSchedulingActivity.makeIntent(context, userId, null, null, new OrganizationInfo(false));
        return intent;

    }

    @Override
    public Intent getAppointmentDetailsIntent(PatientContext patientContext, Context context, String userId, String appointmentCSN) {

        if (checkAppointmentDetailsAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The organization info is marked non-external explicitly before the appointment intent is
        // built with the caller's patient context.
        OrganizationInfo info = new OrganizationInfo();
        info.setIsExternal(false);

        Intent intent = AppointmentNavigator.createAppointmentIntent(context, patientContext, appointmentCSN, info);
        return intent;
    }

    @Override
    public Intent getECheckInIntent(PatientContext patientContext, Context context, String userId) {

        if (checkCheckInAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Like scheduling, check-in passes a new OrganizationInfo(false), with Boolean.FALSE and
        // nulls for the remaining options.
        Intent intent = WebCheckInOnlineActivity.makeIntent(context, userId, new OrganizationInfo(false), null, Boolean.FALSE, null);
        return intent;

    }

    @Override
    public Intent getHealthReminderSchedulingIntent(PatientContext patientContext, Context context, String userId, String encounterCSN, boolean launchBridge) {

        if (checkHealthRemindersAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Topic scheduling is gated by health-reminder access, not by scheduling availability.
        Intent intent = WebSchedulingActivity.makeTopicIntent(context, userId, encounterCSN, launchBridge);
        return intent;

    }

    @Override
    public Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider) {

        return ComposeActivity.newProviderIntent(context, provider);

    }

    @Override
    public Intent getTrackMyHealthIntent(PatientContext patientContext, Context context) {

        // Requires the flowsheet point and server feature; otherwise null.
        if (checkFlowsheetAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return TrackMyHealthActivity.makeIntent(context);

    }

    @Override
    public Intent getOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String userId) {

        if (checkVideoVisitAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Unlike the access check, which passes a null id, the intent identifier carries the real
        // user id.
        return WPAPIActivity.makeIntentForActivity(new WPAPIActivityIdentifier.OnDemandVideoVisit(userId), context);

    }

    @Override
    public Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String resultId, String testResultName,
                                            IOrganizationInfo orgInfo, String orderId, String activityTitle, boolean logEncounterCsn) {

        if (getTestResultDetailAccess(patientContext, orgInfo) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Recomputed with the same rule as getTestResultDetailAccess and passed as the last
        // argument to createIntentWithOverride.
        boolean isDxr = orgInfo != null && orgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();

        if (patientContext.getPatient() == null) {
            return null;
        }

        // Precondition: the patient must implement IPEPatientIndex, since it is cast to that type
        // to get its index.
        Intent intent = TestResultDetailActivity.createIntentWithOverride(context, ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(), resultId, null, isDxr);
        // The creator may return null. In that case no extras are added and null goes back to the
        // caller.
        if (intent != null) {
            // An order id is looked up instead of the result id, as a deep link's orderid is.
            if (!StringUtils.isNullOrEmpty(orderId)) {
                // A non-empty order id is sent as a one-element parameter list under
                // "queryparameters"; with no order id, that extra is absent.
                ArrayList<epic.mychart.android.library.webapp.Parameter> query = new ArrayList<>();
                query.add(new epic.mychart.android.library.webapp.Parameter(TestResultDetailActivity.orderIdExtraKey, orderId));
                intent.putParcelableArrayListExtra("queryparameters", query);
            }
            // The extras are set after creation, so any same-named extra the creator set is
            // replaced by these values.
            intent.putExtra("patientContext", patientContext);
            intent.putExtra("encounterContext", encounterContext);
            intent.putExtra("id", resultId);
            // A null org info becomes a default OrganizationInfo, so this extra is never null.
            intent.putExtra("fromOrganization", orgInfo != null ? new OrganizationInfo(orgInfo) : new OrganizationInfo());
            intent.putExtra("testResultName", testResultName);
            intent.putExtra("activityTitle", activityTitle);
            intent.putExtra("logencountercsn", logEncounterCsn);
        }
        return intent;

    }

    @Override
    public void performAsyncLoginTasks(Context context) {

        AuthenticationService.loadAffiliateBranding();

    }

    @Override
    public List<IMyChartRefComponentAPI.SecondaryLoginMethod> getSecondaryLoginMethods(Context context) {

        // Passcode is the base method, and biometrics are offered only alongside an enabled
        // passcode for the stored organization. For example, passcode on with biometrics
        // unavailable gives [PASSCODE], while passcode off gives an empty list.
        List<IMyChartRefComponentAPI.SecondaryLoginMethod> secondaryLoginMethods = new ArrayList<>();

        if (AppPreferences.isPasscodeLoginEnabled(AppPreferences.getOrganizationId())) {
            secondaryLoginMethods.add(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE);

            if (BiometricUtils.isBiometricAvailable(context)) {
                secondaryLoginMethods.add(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC);
            }
        }

        return  secondaryLoginMethods;

    }

    @Override
    public void onMaxAttemptsReachedForBiometrics(Context context, String username) {

        AppPreferences.handleBiometricsLockout(context, username);

    }

    @Override
    public int tryPasscodeLogin(Context context, String username, String passcode) {

        // The int result is passed through unchanged from the preferences store, which defines its
        // meaning.
        return AppPreferences.tryPasscodeLogin(context, username, passcode);

    }

    @Override
    public Context getApplicationContext() {

        // Returns the manager's static application context; isOffline and registerDevice use the
        // same one.
        return MyChartManager.applicationContext;

    }

    @Override
    public void refreshAppState() {

        AppMaintenance.refresh();

    }

    @Override
    public void resetAppState() {

        AppMaintenance.reset();

    }

    @Override
    public void clearAppState() {

        AppMaintenance.clear();

    }

    @Override
    public void clearPreferences() {

        AppPreferences.clear();

    }

    @Override
    public void deleteToken(Context context) {

        // Removes a fixed, app-wide token key from secure storage; the key name does not depend on
        // the user.
        SecureStorage.deleteKey("MyChart_TokenKey", false, context);

    }

    @Override
    public void onPatientsLoaded(List<com.brivitra.patientengagement.authentication.login.models.PatientAccess> patientAccesses) {

        // Stores the patient list loaded at login; selectPatientByAccountId later searches this
        // list by account id and position.
        SessionStore.setPatientAccesses(patientAccesses);

    }

    @Override
    public boolean isEULAAccepted(Context context) {

        return EulaActivity.isEulaAccepted(context);

    }

    @Override
    public void onInitialLoginCompleted(Context context, com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse authenticateResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType authType) {

       // Hands the full login result to the session store, which every session getter in this
       // class reads from.
       SessionStore.storeLoginSession(context, authenticateResponse, phonebookEntry, authType);

    }

    @Override
    public void loadThemeForServer(IAuthenticationComponentAPI.IPhonebookEntry server, boolean shouldFilterSurveyInvites, String tokenKey, IAuthenticationComponentHostingApplication.IThemeListener listener) {

        // Theme loading is handed off together with its listener; results arrive through the
        // listener, not through a return value.
        ThemeLoader.loadTheme(server, shouldFilterSurveyInvites, tokenKey, listener);

    }

    @Override
    public IPETheme getTheme() {

        return BrandingColors.getTheme();

    }

    @Override
    public boolean canLaunchSignUpWorkflow(IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        // Only WebServer entries carry the needed URLs. Any other entry type, or null, is treated
        // as unsupported.
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return false;
        }

        // A blank or whitespace-only sign-up URL counts as absent.
        return !StringUtils.isNullOrWhiteSpace(server.getSignupUrl());

    }

    @Override
    public void loadPhonebookEntries(final Context context, final OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener) {

        PhonebookLoader.load(context, new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onSuccess(ResultWrapper<WebServer> data) {

                // The loaded servers are copied into a new list so the custom entry can be
                // appended. When a custom entry exists, it always comes last.
                List<IAuthenticationComponentAPI.IPhonebookEntry> phones = new ArrayList<>(data.getItems());
                IAuthenticationComponentAPI.IPhonebookEntry customPhonebookEntry = getCustomServerPhonebookEntry(context);

                if (customPhonebookEntry != null) {
                    phones.add(customPhonebookEntry);
                }

                listener.onWebServiceComplete(phones);
            }

            @Override
            public void onError(ServerError error) {

                // On error the listener receives null, not an empty list, so callers can tell a
                // failure from an empty phonebook.
                listener.onWebServiceComplete(null);

            }
        });

    }

    @Override
    public IAuthenticationComponentAPI.IPhonebookEntry getCustomServerPhonebookEntry(Context context) {

        // Only non-branded apps whose custom server type is the web-server type get a custom
        // entry, built with fixed display labels.
        if (!MyChartManager.isBrandedApp() &&
                WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return WebServer.createCustomServer(context,
                    "Custom Server",
                    "Username",
                    "Password");
        }
        return null;

    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl());

    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return;
        }

        // The launch repeats the can-launch check, so a call for a server without a username
        // recovery URL does nothing.
        if (!StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl())) {
            this.launchUsernameRecovery(context, server);

        }

    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());

    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return;
        }

        // Same guard as canLaunchForgotPasswordWorkflow; a missing recovery URL means no activity
        // starts.
        if (!StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl())) {
            this.launchPasswordRecovery(context, server);
        }

    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return false;
        }

        // Reset is allowed under the same condition as forgot-password: a non-blank password
        // recovery URL.
        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());

    }

    @Override
    public void launchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return;
        }

        // Unlike the forgot flows, reset starts without rechecking the URL, so
        // canLaunchResetPasswordWorkflow is its only gate.
        Intent intent = AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded);
        context.startActivity(intent);

    }

    @Override
    public void launchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {

        // Sign-up is the only launcher that checks for a null context; the others call
        // startActivity on it directly.
        if (context == null) {
            return;
        }

        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;

        if (server == null) {
            return;
        }

        Intent intent = AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.SignUp);
        context.startActivity(intent);

    }

    @Override
    public boolean shouldHideOrgSelection(Context context) {

        // The context is not read; the answer comes from the provider-selection screen's static
        // state.
        return PreferredProvidersActivity.shouldExit();
        
    }

    @Override
    public Bundle getWebArgsBundle(Context context, String webPath, List<Parameter> parameterList) {

        // No patient context is passed, so buildWebArgs uses the session's current patient
        // whenever its home-page rule allows one.
        return buildWebBundle(context, webPath, null, parameterList);

    }

    public Bundle buildWebBundle(Context context, String webPath, PatientContext patientContext, List<Parameter> parameterList) {

        // Build the WebArgs.
        MyChartWebArgs webArgs = buildWebArgs(webPath, patientContext, parameterList);

        // Null args mean there is no user context, and the bundle is then null too.
        if (webArgs == null) {
            return null;
        }

        Bundle webArgsFragmentArgs = new Bundle();
        // These keys carry the same values that getBillingAccountsFragment passes to
        // newInstanceWithRefresh: args, title, manager, close button and the refresh flag.
        webArgsFragmentArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        // The title is always the billing accounts list name, whatever webPath is, so the bundle
        // is billing-specific even though the path varies.
        webArgsFragmentArgs.putString("MyChartWebViewFragment.KEY_TITLE", BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context));
        // A manager instance is created only to read its args; the manager's class is stored
        // separately under its own key.
        MyChartWebViewFragmentManager manager = new BillingAccountsManager();
        webArgsFragmentArgs.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", BillingAccountsManager.class);
        webArgsFragmentArgs.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.getManagerArgs());
        webArgsFragmentArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        webArgsFragmentArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);

        return webArgsFragmentArgs;

    }

    @Override
    public MyChartWebViewFragment getDefaultBillingAccountsFragment(Context context) {

        // A null patient context makes buildWebArgs fall back to the session's patient context.
        return getBillingAccountsFragment(context, null);

    }

    @Override
    public MyChartWebViewFragment getBillingAccountsFragment(Context context, PatientContext patientContext) {

        // Build the WebArgs.
        MyChartWebArgs webArgs = buildWebArgs("accounts", patientContext, null);

        // Without a user context there is no fragment.
        if (webArgs == null) {
            return null;
        }

        // Return the Fragment.
        return MyChartWebViewFragment.newInstanceWithRefresh(webArgs, new BillingAccountsManager(), BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);

    }

    @Override
    public String getBrandingLaunchScheme(Context context) {

        return context.getResources().getString(R.string.Branding_Launch_Scheme);

    }

    @Override
    public void onLoginCompleted(Context context) {

        // The main screen opens in a task of its own, with the deep link kept from before login.
        Intent intent = MyChartManager.getMainActivityIntentInternal(context, (IWPDeepLink) null);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, including the login
        // screens, before the main screen starts. NEW_TASK also lets a non-activity context start
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }

    @Override
    public Intent getMainActivityIntent(Context context, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }

    @Override
    public Fragment getHealthSummaryFragment(Context context) {

        // Fragment.instantiate creates the fragment reflectively, with no arguments.
        return Fragment.instantiate(context, HealthSummaryFragment.class.getName());

    }
    
    @Override
    public Fragment getMedicationsFragment() {

        // The web medications list is used only when both session flags are on and a user context
        // exists. In every other case the factory's fragment is returned.
        if (SessionStore.isMoMedicationsEnabled() && SessionStore.isWebAppRestricted()) {

            UserContext userContext = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
            // The patient context is looked up for the session's local user index and is passed
            // along as is, even when null.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getPatientAccess(SessionStore.getLocalUserIndex()));

            if (userContext != null) {

                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "medslist", null);
                return MyChartWebViewFragment.newInstance(webArgs, new MedicationsWebManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);

            }

        }
        return MedicationsFragmentFactory.createFragment();

    }

    @Override
    public DialogFragment getDefaultDataSourceFragment(List<PEOrganizationInfo> orgs, String filter) {

        return getDataSourceFragment(orgs, filter, true);

    }

    @Override
    public DialogFragment getDataSourceFragment(List<PEOrganizationInfo> orgs, String filter, boolean isEmbedded) {

        // The two middle flags are always false and true; only isEmbedded varies, and the default
        // variant passes true.
        return H2GDataSourceFragment.newInstance(orgs, filter, false, true, isEmbedded);

    }

    @Override
    public View getProviderView(Context context, String providerId, String providerName, String specialty, String locationName, String originalProviderId,
                  boolean isReferral, boolean isPreferred, boolean isOnCallProvider, boolean isPCP, String visitId, boolean loadLazy, String mobileImageUrl, String credentialDisplayText) {

        // The last Provider argument is fixed at false. A SpringboardItemView is built only so its
        // view can be returned.
        Provider p = new Provider(providerId, providerName, specialty, locationName, originalProviderId, isReferral, isPreferred, isOnCallProvider, isPCP, visitId, loadLazy, mobileImageUrl, credentialDisplayText, false);

        SpringboardItemView siv = new SpringboardItemView(context, p, false, false);

        return siv.getView();
    }

    @Override
    public void selectPerson(Context context, IPEPerson member) {

        // Persons that are not IPEPatient map to "-1", which selectPatientByAccountId treats as
        // the proxy slot. The boolean result is ignored.
        selectPatientByAccountId(context, (member instanceof IPEPatient) ? ((IPEPatient) member).getWPRID() : "-1");

        // After the switch, the now component is told no refresh is needed; when that component is
        // not registered, this step is skipped.
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (api != null) {
            api.setRefreshNeeded(false);
        }

    }

    /**
     * Local user patient account selector.
     *
     * @param context     Application/activity context.
     * @param patientWPRID account id
     *
     * @return true if an account with the given id was selected; otherwise false
     */
    public static boolean selectPatientByAccountId(Context context, String patientWPRID) {

        AuthenticateResponse user = SessionStore.getUser();
        if (user == null) {
            return false;
        }
        // Slot -1 is chosen for "-1", or for the user's own account id when the user is not a
        // patient. For example, a non-patient user with account "A" asked for "A" switches to -1.
        // The equals calls need non-null ids.
        boolean selectProxy = "-1".equals(patientWPRID) || (user.getAccountId().equals(patientWPRID) && !user.isPatient());

        if (selectProxy) {
            SessionStore.switchLocalUser(context, -1);
            return true;
        } else {
            // Otherwise the index is the position of the first patient access with a matching
            // account id. For ids [B, C], asking for C calls switchLocalUser(1). No match leaves
            // the selection unchanged and returns false.
            int index = 0;
            for (PatientAccess patientAccess : SessionStore.getPatientAccesses()) {
                if (patientWPRID.equals(patientAccess.getAccountId())) {
                    SessionStore.switchLocalUser(context, index);
                    return true;
                }
                index++;
            }
            return false;
        }

    }

    /**
     * Makes the given patient the session's current one: one of the user's patient accesses, or
     * the user's own record when it is none of them.
     */
    public static void setCurrentPatient(Context context, IWPPatient patient) {

        // Unlike selectPatientByAccountId, this has no null-user check and no result; the index
        // comes straight from the session store.
        SessionStore.switchLocalUser(context, SessionStore.indexOfPatient(patient));

    }

    private MyChartWebArgs buildWebArgs(String webPath, PatientContext patientContext, List<Parameter> parameterList) {

        // Build the WebArgs.
        UserContext userContext = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        // No user context means no args, and callers turn that into a null fragment or bundle.
        if (userContext == null) {
            return null;
        }
        MyChartWebArgs webArgs;
        // A patient context is attached when the session server supports the home page or there is
        // no active user, and the caller's context takes priority over the session's. For example,
        // home page supported with a null argument uses the session patient context. The session
        // must hold a server here.
        if (SessionStore.getServer().isFeatureSupported(SupportedFeature.HOME_PAGE) || !SessionStore.hasActiveUser()) {
            webArgs = patientContext != null ? new MyChartWebArgs(userContext, patientContext, webPath, parameterList) : new MyChartWebArgs(userContext, SessionStore.getPatientContext(), webPath, parameterList);
        } else {
            // No home page and an active user: the args carry no patient context.
            webArgs = new MyChartWebArgs(userContext, null, webPath, parameterList);
        }
        return webArgs;

    }
}
