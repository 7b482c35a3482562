package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceRegistrar;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.appsettings.LoginSettings;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.SpringboardManager;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;
import epic.mychart.android.library.webapp.WebAppContextManager;
import epic.mychart.android.library.webapp.WebAppRestrictions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Use this class to access information that's relevant to the current session. The data will be lost if the app closes.
 */
public final class SessionStore {

    private static final String KEY_ACCESS_EVENT = "AccessEvent";
    private static final String KEY_ILOCALUSERINDEX = "iLocalUserIndex";
    private static final String KEY_SPATIENTACCESS = "keep_sPatientAccess";
    private static final String KEY_SERVER = "keep_.utilities.Session#KEY_SERVER";
    private static final String KEY_SPATIENTUSERNAME = "keep_sPatientUsername";
    private static final String KEY_ALLOWED = "keep_allowed";
    private static final String KEY_ALLOWRXREFILL = "Keep_allowRxRefill";
    private static final String KEY_USER = "keep_user";
    private static final String KEY_COMMUNITYCONSENTSTATUS = "keep_communityconsentstatus";
    private static final String KEY_FLOWSHEET_READINGS = ".utilities.Session#KEY_FLOWSHEET_READINGS";
    private static final String KEY_ADJUSTED_FLOWSHEET_LAST_READINGS = ".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS";
    private static final String KEY_FLOWSHEET_LAST_READINGS = ".utilities.Session#KEY_FLOWSHEET_LAST_READINGS";
    private static final String KEY_FLOWSHEET_FULL_MAP = ".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP";
    private static final String KEY_REFRESH_ALL_HOME_ALERTS = "keep_Refresh_All_Home_Alerts";
    private static final String KEY_ELOGINSTATUS = "login_status";
    private static final String KEY_SERVERCOLORS = "keep_.utilities.Session#KEY_SERVERCOLORS";
    private static final String KEY_MEDICATIONLIST = ".utilities.Session#KEY_MEDICATIONLIST";
    private static final String KEY_MYCHARTBRANDNAME = "keep_mychartbrandname";
    private static final String KEY_WEBSITENAME = "keep_websitename";
    private static final String KEY_FEATURES2011 = "keep_features2011";
    private static final String KEY_FEATURES2012 = "keep_features2012";
    private static final String KEY_FEATURES2013 = "keep_features2013";
    private static final String KEY_FEATURES2014 = "keep_features2014";
    private static final String KEY_FEATURES2015 = "keep_features2015";
    private static final String KEY_FEATURES2016 = "keep_features2016";
    private static final String KEY_FEATURES2017 = "keep_features2017";
    private static final String KEY_FEATURES2018 = "keep_features2018";
    private static final String KEY_FEATURES2019 = "keep_features2019";
    private static final String KEY_FEATURES2020 = "keep_features2020";
    private static final String KEY_FEATURES2021 = "keep_features2021";
    private static final String KEY_FEATURES2022 = "keep_features2022";
    private static final String KEY_DEFAULTCOLOR = "keep_defaultcolor";
    private static final String KEY_STICKET = "keep_sTicket";
    private static final String KEY_TERMSCONDITIONS = "keep_login_termsconditions";
    private static final String KEY_STATUS = "keep_status";
    private static final String KEY_TRUSTED = "keep_trusted";
    private static final String KEY_MASKEDEMAIL = "keep_maskedemail";
    private static final String KEY_MASKEDPHONE = "keep_maskedphone";
    private static final String KEY_SELECTEDMETHOD = "keep_selectedMethod";
    private static final String KEY_AUDITLOG = "keep_auditLog";
    private static final String KEY_SHOW_NON_PRODUCTION_WARNING = "keep_showNonProductionWarning";
    private static final String KEY_FINLAND_ENVIRONMENT = "keep_finlandEnv";
    private static final String KEY_SECONDARY_LOGIN_DISABLED = "keep_secondarylogindisabled";
    private static final String KEY_LOGGED_IN_WITH_SAML = "keep_userloggedinwithsaml";
    private static final String KEY_IS_USING_BLUETOOTH_BEACONS = "keep_isUsingBluetoothBeacons";
    private static final String KEY_UPCOMINGAPPT_ELIGLINKS = "keep_upcomingApptLinks";


    /**
     * Every key passes through toUpperCase(Locale.US) before it touches this map, so "keep_user"
     * and "KEEP_USER" name the same entry. A fixed locale keeps the fold the same on every device,
     * including Turkish, where a default-locale fold of "i" would not give "I".
     */
    private static final Map<String, SessionValue> sessionValues = new HashMap<String, SessionValue>();
    private static MyChartBrandingConfiguration brandingConfiguration;

    /**
     * Returns the Login Status for this Request
     *
     * @return Status of the Login Request
     */
    public static AuthenticationService.LoginResult getLoginResult() {
        return (AuthenticationService.LoginResult) getValue(KEY_ELOGINSTATUS);
    }

    /**
     * Check whether or not a patient index is valid.
     *
     * @param index index corresponding to an entry in {@link #getPatientAccesses()}.
     * @return a boolean indicating if 'index' is a valid index.
     */
    public static boolean isValidPatientIndex(int index) {
        // -1 is accepted because it means the logged-in user rather than a proxied patient. For
        // example, with 3 accesses the valid indexes are -1, 0, 1 and 2.
        return index >= -1 && index < getPatientAccesses().size();
    }

    /**
     * Store a value at a given key in the application session.
     *
     * @param key the string key of the value to store.
     * @param value the object to associate with the key.
     * @return a boolean stating whether or not there was a previous value for the key.
     *
     * If a conversion to a specific type is needed, it must be done explicitly by the caller.
     */
    public static boolean putValue(String key, Object value) {
        SessionValue sessionValue = new SessionValue(value);
        // The key is folded to upper case here, and getValue, removeValue and containsKey fold it
        // the same way. Any new access path must do the same, or it will miss entries. A null key
        // throws NullPointerException. Storing null is allowed, and getValue later reads it back
        // as absent.
        return sessionValues.put(key.toUpperCase(Locale.US), sessionValue) != null;
    }

    /**
     * Get a patient's access information for a given index.
     *
     * @param index the index into the session patient access list of the patient access object
     * you want to access.
     * @return a patient's access information for a given index.
     */
    public static PatientAccess getPatientAccess(int index) {
        ArrayList<PatientAccess> patientAccessArrayList = getPatientAccesses();
        // Negative indexes, including -1 for the logged-in user, return null here rather than
        // throwing. Callers such as getCurrentPerson rely on this to fall back to getUser.
        if (patientAccessArrayList != null && patientAccessArrayList.size() > index && index >= 0) {
            try {
                return patientAccessArrayList.get(index);
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Get the photo of the patient at a given index.
     *
     * @param context the context used to load the photo.
     * @param index the index into the session patient access list.
     * @return the patient's photo, or null if there is no patient at the index.
     */
    public static Bitmap getPatientPhoto(Context context, int index) {
        PatientAccess pa = getPatientAccess(index);
        if (pa != null) {
            return pa.getPhoto(context, false);
        }
        return null;
    }

    /**
     * Clear all values from the session set via {@link #putValue(String, Object)}.
     */
    public static void clearValues() {
        sessionValues.clear();
    }

    /**
     * Remove a value with a given key from the application session.
     *
     * @param key the string key of the value to store.
     * @return a boolean stating whether or not there was a value to remove.
     *
     * If a conversion to a specific type is needed, it must be done explicitly by the caller.
     */
    public static boolean removeValue(String key) {
        return sessionValues.remove(key.toUpperCase(Locale.US)) != null;
    }

    /**
     * Check if the application session has an object associated with a given key.
     *
     * @param key the key whose associated object will be returned.
     * @return a boolean indicating whether or not there was an object with the specified key.
     */
    public static boolean containsKey(String key) {
        return sessionValues.containsKey(key.toUpperCase(Locale.US));
    }

    /**
     * Set the patient accesses for the current session and populate the context providers.
     *
     * @param features the patient accesses returned at login.
     */
    public static void setPatientAccesses(List<com.brivitra.patientengagement.authentication.login.models.PatientAccess> features) {
        ArrayList<PatientAccess> lPatients = new ArrayList<PatientAccess>();
        int i = 0;
        // Each wrapper gets its position in the incoming list as its index. For example, three
        // accesses get 0, 1 and 2, matching getPatientAccess(index). A null features list throws
        // NullPointerException.
        for (com.brivitra.patientengagement.authentication.login.models.PatientAccess pa : features) {
            PatientAccess pa2 = new PatientAccess(pa, i);
            lPatients.add(pa2);
            i++;
        }

        // The index is -1 when the logged-in user has an active account, and 0 otherwise. The
        // "otherwise" case starts the session on the first patient access. It is stored before the
        // list, but both land in the same map, so order matters only to other threads.
        putValue(KEY_ILOCALUSERINDEX, hasActiveUser() ? -1 : 0);
        putValue(KEY_SPATIENTACCESS, lPatients);
        // Populate the context providers
        ContextProvider.getInstance().addOrganization(getServer());
        List<IPEUser> myChartUsers = new ArrayList<IPEUser>();
        myChartUsers.add(getUser());
        ContextProvider.getInstance().setUsers(getServer(), myChartUsers);
        // A raw List is used so the PatientAccess elements can be passed where ContextProvider
        // expects its own element type.
        List myChartPersons = new ArrayList<>();
        myChartPersons.addAll(lPatients);
        ContextProvider.getInstance().setPatients(getServer(), getUser(), myChartPersons);
    }

    /**
     * Get the currently logged in patient.
     *
     * @return the currently logged in patient.
     */
    public static IWPPatient getCurrentPatient() {
        // This wraps the logged-in user in a new PatientAccess on every call. It does not read
        // from the stored access list.
        return new PatientAccess(getUser());
    }

    /**
     * The list's indexOf uses PatientAccess equality. The result is -1 when absent, the same value
     * that means self elsewhere.
     */
    public static int indexOfPatient(IWPPatient patient) {
        return getPatientAccesses().indexOf(patient);
    }

    static void setPatientUri(int patientIndex, Uri uri) {
        PatientAccess pa = getPatientAccess(patientIndex);
        if (pa != null) {
            pa.setPhotoUri(uri);
        }
    }

    public static void clearPatientUri(int patientIndex) {
        setPatientUri(patientIndex, null);
    }

    /**
     * Get the user account ID for the current user.
     *
     * @return the user account ID for the current user.
     */
    public static String getUserAccountId() {
        // An empty string, not null, is returned when no user is stored.
        epic.mychart.android.library.general.AuthenticateResponse user = (epic.mychart.android.library.general.AuthenticateResponse) getValue(KEY_USER);
        if (user != null) {
            return user.getAccountId();
        }
        return "";
    }

    /**
     * Get the value stored at a given key in the current session.
     *
     * @return the stored value, or null if there is none.
     */
    static Object getValue(String key){
        // A key stored with a null value still passes containsKey. The null check below then
        // returns null, so a stored null and a missing key look the same.
        if(!containsKey(key)){
            return null;
        }

        SessionValue sessionValue = sessionValues.get(key.toUpperCase(Locale.US));
        if(sessionValue != null){
            return sessionValue.getValue();
        }
        return null;
    }

    /**
     * Get the String representing the MyChart brand name stored in the current session.
     *
     * @return the String representing the MyChart brand name stored in the current session.
     */
    public static String getMyChartBrandName() {
        return (String) getValue(KEY_MYCHARTBRANDNAME);
    }

    /**
     * Store the upcoming appointment links, keyed by their link key.
     *
     * @param customFeatures the custom features to store.
     */
    public static void setUpcomingApptLinks(List<CustomFeature> customFeatures) {
        // Features with a null or empty link key are skipped. When two features share a key, the
        // later one wins. A null list throws NullPointerException.
        HashMap<String, CustomFeature> apptLinks = new HashMap<>();

        for (CustomFeature feature :customFeatures) {
            if (feature.getLinkKey() != null && !feature.getLinkKey().isEmpty()) {
                apptLinks.put(feature.getLinkKey(), feature);
            }
        }
        putValue(KEY_UPCOMINGAPPT_ELIGLINKS, apptLinks);
    }

    /**
     * Get the Id of the default color used within the application stored in the current session.
     *
     * @return an int Id of the default color used within the application stored in the current session.
     */
    static int getDefaultColor() {
        // A missing default color gives 0.
        return getValue(KEY_DEFAULTCOLOR) == null ? 0 : (Integer) getValue(KEY_DEFAULTCOLOR);
    }

    /**
     * Stores an authenticate response in the application session.
     */
    public static void storeLoginSession(Context context, AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry entry, IAuthenticationComponentAPI.LoginRequest.AuthType authType) {
        storeLoginSession(context, new epic.mychart.android.library.general.AuthenticateResponse(response), entry, authType);
    }

    /**
     * Stores the login's answer, as the server gave it, in the application session.
     */
    public static void storeLoginSession(Context context, epic.mychart.android.library.general.AuthenticateResponse ar, IAuthenticationComponentAPI.IPhonebookEntry entry, IAuthenticationComponentAPI.LoginRequest.AuthType authType) {

        MyChartManager.setServerUrl(entry.getUrl());
        // Only a WebServer entry sets the organization, the locale and the extra strings. Other
        // phonebook entries skip those steps.
        WebServer server = entry instanceof WebServer ? (WebServer) entry : null;

        if (server != null) {
            MyChartManager.setOrganization(server);
        }

        MyChartManager.setLoginIdLabel(entry.getLoginIdLabel());
        MyChartManager.setLoginPasswordLabel(entry.getLoginPwLabel());

        CustomStrings.setEntryName(entry.getEntryName());

        if (server != null) {
            LocaleUtil.applyServerLocale(server, context.getResources());
        }

        MyChartManager.setRedirectToHomeUrl(ar.getHomeUrl());

        ar.encryptTicket();
        // Everything this method needs later must be put after this line. Earlier session data,
        // including the server and its colors, is discarded here.
        SessionStore.clearValues();
        SessionStore.putValue(KEY_WEBSITENAME, entry.getWebsiteName());
        SessionStore.putValue(KEY_USER, ar);
        SessionStore.putValue(KEY_AUDITLOG, new AuditLog());

        if (!StringUtils.isNullOrEmpty(ar.getUsername())) {
            SessionStore.putValue(KEY_SPATIENTUSERNAME, ar.getUsername());
        }

        // Save the users community consent status
        SessionStore.putValue(KEY_COMMUNITYCONSENTSTATUS, ar.getCommunityConsentStatus());
        SessionStore.putValue(KEY_LOGGED_IN_WITH_SAML, authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN);
        SessionStore.putValue(KEY_ELOGINSTATUS, ar.getLoginResult());

        // KEY_USER was stored a few lines above, so getUser cannot be null at this point. Moving
        // this call above the putValue of KEY_USER would throw NullPointerException.
        SessionStore.getUser().setPushTokenRegistered(false);

        // Save the ticket.
        SessionStore.putValue(KEY_STICKET, ar.getTicket());

        // Save the current terms conditions for the users current session.
        SessionStore.putValue(KEY_TERMSCONDITIONS, TermsConditionsEnum.valueOf(ar.getShowTerms().toUpperCase(Locale.US)));
        SessionStore.putValue(KEY_ALLOWRXREFILL, ar.isAllowRxRefill());

        SessionStore.putValue(KEY_FEATURES2011, ar.getAvailable2011Features());
        SessionStore.putValue(KEY_FEATURES2012, ar.getAvailable2012Features());
        SessionStore.putValue(KEY_FEATURES2013, ar.getAvailable2013Features());
        SessionStore.putValue(KEY_FEATURES2014, ar.getAvailable2014Features());
        SessionStore.putValue(KEY_FEATURES2015, ar.getAvailable2015Features());
        SessionStore.putValue(KEY_FEATURES2016, ar.getAvailable2016Features());
        SessionStore.putValue(KEY_FEATURES2017, ar.getAvailable2017Features());
        SessionStore.putValue(KEY_FEATURES2018, ar.getAvailable2018Features());
        SessionStore.putValue(KEY_FEATURES2019, ar.getAvailable2019Features());
        SessionStore.putValue(KEY_FEATURES2020, ar.getAvailable2020Features());
        SessionStore.putValue(KEY_FEATURES2021, ar.getAvailable2021Features());
        SessionStore.putValue(KEY_FEATURES2022, ar.getAvailable2022Features());
        SessionStore.putValue(KEY_SHOW_NON_PRODUCTION_WARNING, ar.isShowNonProductionWarning());
        SessionStore.putValue(KEY_FINLAND_ENVIRONMENT, ar.isFinlandEnv());
        SessionStore.putValue(KEY_IS_USING_BLUETOOTH_BEACONS, ar.isUsingBluetoothBeacons());

        //Save the two factor authentication information
        if (ar.getTwoFactorStatus() != null) {
            SessionStore.putValue(KEY_STATUS, ar.getTwoFactorStatus());
            SessionStore.putValue(KEY_ALLOWED, ar.getTwoFactorAllowedDestinations());
            SessionStore.putValue(KEY_TRUSTED, ar.isAllowTrustedDevices());
            //Save the masked email and phone.
            if (!StringUtils.isNullOrEmpty(ar.getMaskedEmail())) {
                SessionStore.putValue(KEY_MASKEDEMAIL, ar.getMaskedEmail());
            }
            if (!StringUtils.isNullOrEmpty(ar.getMaskedPhone())) {
                SessionStore.putValue(KEY_MASKEDPHONE, ar.getMaskedPhone());
            }
        }

        // The method is stored as the string form of its integer value, with no encryption as the
        // default. getSelectedMethod therefore always returns a string after login.
        if (ar.getTicketEncryptionMethod() != null) {
            SessionStore.putValue(KEY_SELECTEDMETHOD, String.valueOf(ar.getTicketEncryptionMethod().getValue()));
        } else {
            SessionStore.putValue(KEY_SELECTEDMETHOD, String.valueOf(AuthenticateResponse.TicketEncryptionMethod.NO_ENCRYPTION.getValue()));
        }
        AppMaintenance.setMaintenanceInfo(ar.getMaintenanceInfo());
        LoginSettings.store(ar.getLoginSettings());

        SpringboardManager.reset();
        AlertManager.getInstance().reset();

        // This is read back from the session rather than reusing ar, so the same object stored
        // under KEY_USER is handed to the server and to AuthenticationService.
        epic.mychart.android.library.general.AuthenticateResponse user = SessionStore.getUser();

        if (user != null && server != null) {
            server.setExtraStrings(user.getExtraStrings());
        }

        // These calls run after every session value above is stored. Post-login tasks and the 2019
        // feature check below read from this store.
        AuthenticationService.initializeServer(context, server);
        AuthenticationService.initializeUser(server, user);
        AuthenticationService.runPostLoginTasks();
        if (SessionStore.hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GAffiliateBranding)) {
            AuthenticationService.loadAffiliateBranding();
        }

    }

    /**
     * Forgets the last session, as the login screen shows again.
     */
    public static void reset() {
        clearValues();
        ContextProvider.getInstance().clear();
    }

    /**
     * What brought the user to the app this time (such as a link or a notification), for the
     * session's audit; null when it was a plain start.
     */
    public static void setAccessEvent(String accessEvent) {
        if (accessEvent == null) {
            removeValue(KEY_ACCESS_EVENT);
        } else {
            putValue(KEY_ACCESS_EVENT, accessEvent);
        }
    }

    public static boolean isMedicationsAvailable() {
        return !SessionStore.isWebAppRestricted() && isMoMedicationsEnabled();
    }

    public static boolean isWebAppMedicationsAvailable() {
        return SessionStore.isWebAppRestricted() && isMoMedicationsEnabled();
    }

    public static boolean isMoMedicationsEnabled() {
        return hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.MO_MEDICATIONS);
    }

    public static boolean isSecondaryLoginDisabled() {
        // A token (SAML) login on an unregistered device always disables secondary login, whatever
        // the stored flag says.
        if (isLoggedInWithSaml() && !DeviceRegistrar.isRegistered()) {
            return true;
        } else {
            return (getValue(KEY_SECONDARY_LOGIN_DISABLED) != null && (Boolean) getValue(KEY_SECONDARY_LOGIN_DISABLED));
        }
    }

    public static boolean isLoggedInWithSaml() {
        return getValue(KEY_LOGGED_IN_WITH_SAML) != null && (Boolean) getValue(KEY_LOGGED_IN_WITH_SAML);
    }

    /**
     * Get the upcoming appointment links stored in the current session.
     *
     * @return the upcoming appointment links, keyed by their link key.
     */
    public static HashMap<String, CustomFeature> getUpcomingApptLinks() {
        return (HashMap<String, CustomFeature>) getValue(KEY_UPCOMINGAPPT_ELIGLINKS);
    }

    public static boolean isUsingBluetoothBeacons() {
        return getValue(KEY_IS_USING_BLUETOOTH_BEACONS) != null && (Boolean) getValue(KEY_IS_USING_BLUETOOTH_BEACONS);
    }

    /**
     * Get the patient username stored in the current session.
     *
     * @return the patient username stored in the current session.
     */
    public static String getPatientUsername() {
        return (String) getValue(KEY_SPATIENTUSERNAME);
    }

    /**
     * Before login: the username that the login page shows for the session's server.
     */
    public static void setPatientUsername(String username) {
        putValue(KEY_SPATIENTUSERNAME, username);
    }

    /**
     * Get the logged in user stored in the current session.
     *
     * @return the logged in user.
     */
    public static epic.mychart.android.library.general.AuthenticateResponse getUser() {
        return (epic.mychart.android.library.general.AuthenticateResponse) getValue(KEY_USER);
    }

    /**
     * Get the theme resource of the current server.
     *
     * @return the theme resource, or the default light theme if there are no server colors.
     */
    public static int getThemeResource() {
        ServerColors serverColors = getServerColors();
        if (serverColors == null) {
            return R.style.MyChartTheme_Light;
        }
        return serverColors.getTheme().getThemeResource();
    }

    /**
     * Get the colors of the current server.
     *
     * @return the colors of the current server.
     */
    public static ServerColors getServerColors() {
        return (ServerColors) getValue(KEY_SERVERCOLORS);
    }

    /**
     * Get the two factor authentication status stored in the current session.
     *
     * @return the two factor authentication status.
     */
    public static epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return (epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus) getValue(KEY_STATUS);
    }

    /**
     * Get the state of whether or not refresh all alerts on Home page is needed.
     *
     * @return the state of whether or not refresh all alerts on Home page is needed.
     */
    public static boolean isRefreshAllHomeAlerts() {
        Object refreshAlerts = getValue(KEY_REFRESH_ALL_HOME_ALERTS);
        return refreshAlerts != null && (Boolean) refreshAlerts;
    }

    public static void setRefreshAllHomeAlerts(boolean refreshAllHomeAlerts) {
        putValue(KEY_REFRESH_ALL_HOME_ALERTS, refreshAllHomeAlerts);
    }

    /**
     * Get the index of the current local user delegate.
     *
     * @return the index of the current local user delegate
     */
    public static int getLocalUserIndex() {
        Integer index;
        if (!containsKey(KEY_ILOCALUSERINDEX)) {
            index = null;
        } else {
            index = (Integer) SessionStore.getValue(KEY_ILOCALUSERINDEX);
        }
        // A missing or null index means -1, the logged-in user. After removeNonKeepValues the
        // stored index is gone until switchLocalUser puts it back.
        return index == null ? -1 : index;
    }

    /**
     * Get the account id of the current local user delegate.
     *
     * @return the account ID of the current local user delegate
     */
    public static String getCurrentAccountId() {
        return getAccountId(getLocalUserIndex());
    }

    /**
     * Get whether this browser is kept as trusted by MyChart server.
     *
     * @return true if the browser is kept as trusted
     */
    public static boolean isTrusted() {
        return getValue(KEY_TRUSTED) != null && (Boolean) getValue(KEY_TRUSTED);
    }


    /**
     * Get the args codes for the terms conditions.
     *
     * @return the static TermsConditionsEnum representing the args codes for the terms conditions.
     */
    public static TermsConditionsEnum getTermsConditions() {
        return (TermsConditionsEnum) getValue(KEY_TERMSCONDITIONS);
    }

    /**
     * Get the masked email stored in the current session.
     *
     * @return the masked email.
     */
    public static String getMaskedEmail() {
        return (String) getValue(KEY_MASKEDEMAIL);
    }

    /**
     * Get the allowed value stored in the current session.
     *
     * @return the allowed value.
     */
    public static String getAllowed() {
        return (String) getValue(KEY_ALLOWED);
    }

    /**
     * Get the masked phone stored in the current session.
     *
     * @return the masked phone.
     */
    public static String getMaskedPhone() {
        return (String) getValue(KEY_MASKEDPHONE);
    }

    /**
     * Get the method of encryption to decrypt the ticket choose by user at the login
     *
     * @return the string which represents the integer for the method of encryption.
     */
    public static String getSelectedMethod() {
        return (String) getValue(KEY_SELECTEDMETHOD);
    }

    /**
     * Get the boolean representing whether or not prescription refills are allowed.
     *
     * @return the boolean representing whether or not prescription refills are allowed.
     */
    public static boolean isAllowRxRefill() {
        return getValue(KEY_ALLOWRXREFILL) != null && (Boolean) getValue(KEY_ALLOWRXREFILL);
    }

    /**
     * Get the account ID of the patient at a given index.
     *
     * @return the account ID of the patient at the index, or an empty string if there is none.
     */
    public static String getAccountId(int index) {
        PatientAccess pa = getPatientAccess(index);
        if (pa == null) {
            return "";
        }
        return pa.getAccountId();
    }

    /**
     * Checks if the current patient has the indicated tag attached to them.
     *
     * @param tag the tag to check for.
     * @return true if the patient has the tag, false otherwise.
     */
    public static boolean hasTagForCurrentPatient(String tag) {
        return hasTag(tag, getCurrentPatientAccess());
    }

    public static boolean isWebAppRestricted() {
        return WebAppRestrictions.isRestricted(hasActiveUser());
    }

    /**
     * Whether the organization leaves out the note that a proxy sent a message for the patient
     * (its phonebook option DISABLEPROXYNOTICE).
     */
    public static boolean isProxyNoticeDisabled() {
        WebServer server = getServer();
        String option = server == null ? null : server.getOptions().get("DISABLEPROXYNOTICE");
        return "1".equals(option) || "true".equalsIgnoreCase(option);
    }

    /**
     * The name of the organization of the session; empty when there is none.
     */
    public static String getOrganizationName() {
        WebServer server = getServer();
        return server == null || server.getName() == null ? "" : server.getName();
    }

    public static boolean supportsProviderPhotos() {

        return hasFeature2016(epic.mychart.android.library.general.AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
    }

    /**
     * Clears all current Medications.
     */
    public static void clearMedications() {
        removeValue(KEY_MEDICATIONLIST);
    }

    /**
     * Gets the currently saved medications.
     *
     * @return a list of the medications.
     */
    public static ArrayList<Medication> getMedications() {
        return (ArrayList<Medication>) getValue(KEY_MEDICATIONLIST);
    }

     /**
     * Get the current patient access from sessionstore.
     *
     * @return current patient access
     */
     public static PatientAccess getCurrentPatientAccess() {
        return getPatientAccess(getLocalUserIndex());
    }

    /**
     * Gets the number of patient accesses that are in the session
     */
    public static int getPatientAccessCount() {
        // The local variable is named for medications, but this counts patient accesses. A
        // non-List value counts as 0.
        Object tempAccess = getValue(KEY_SPATIENTACCESS);
        if (tempAccess instanceof List) {
            List medicationList = (List) tempAccess;
            return medicationList.size();
        }
        return 0;
    }

    /**
     * The outer map is created on first use. It is cast rather than checked, so another type under
     * this key throws ClassCastException.
     */
    public static void setFlowsheetReadings(String key, List<FlowsheetReading> readings) {
        Object readingsMapObject = getValue(KEY_FLOWSHEET_READINGS);
        if (readingsMapObject == null) {
            putValue(KEY_FLOWSHEET_READINGS, new HashMap<String, List<FlowsheetReading>>());
            readingsMapObject = getValue(KEY_FLOWSHEET_READINGS);
        }
        Map<String, List<FlowsheetReading>> readingsMap = (Map<String, List<FlowsheetReading>>) readingsMapObject;
        // The map is keyed by the caller's key with case kept, unlike the session keys themselves.
        // The remove before put has no effect beyond what put already does.
        readingsMap.remove(key);
        readingsMap.put(key, readings);
    }

    /**
     * This returns null both when nothing was ever stored and when this key has no entry. It never
     * creates the map.
     */
    public static List<FlowsheetReading> getFlowsheetReadings(String key) {
        Object readingsMapObject = getValue(KEY_FLOWSHEET_READINGS);
        if (readingsMapObject == null) {
            return null;
        }

        Map<String, List<FlowsheetReading>> readingsMap = (Map<String, List<FlowsheetReading>>) readingsMapObject;


        return readingsMap.get(key);
    }


    /**
     * Rows are appended and never de-duplicated, so adding the same row twice stores it twice.
     */
    public static void addAdjustedRow(String key, FlowsheetRowWithReadings row) {

        Object readingsMapObject = getValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS);
        if (readingsMapObject == null) {
            putValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS, new HashMap<String, List<FlowsheetRowWithReadings>>());
            readingsMapObject = getValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS);
        }

        Map<String, List<FlowsheetRowWithReadings>> readingsMap = (Map<String, List<FlowsheetRowWithReadings>>) readingsMapObject;

        List<FlowsheetRowWithReadings> readingList = readingsMap.get(key);
        if (readingList == null) {
            readingsMap.put(key, new ArrayList<FlowsheetRowWithReadings>());
            readingList = readingsMap.get(key);

        }
        readingList.add(row);
    }

    /**
     * This creates the outer map and an empty list for the key if missing, so it never returns
     * null. The caller gets the live list, and changes to it show in later calls.
     */
    public static List<FlowsheetRowWithReadings> getAdjustedRows(String key) {

        Object readingsMapObject = getValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS);
        if (readingsMapObject == null) {
            putValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS, new HashMap<String, List<FlowsheetRowWithReadings>>());
            readingsMapObject = getValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS);
        }

        Map<String, List<FlowsheetRowWithReadings>> readingsMap = (Map<String, List<FlowsheetRowWithReadings>>) readingsMapObject;

        List<FlowsheetRowWithReadings> readingList = readingsMap.get(key);
        if (readingList == null) {
            readingsMap.put(key, new ArrayList<FlowsheetRowWithReadings>());
            readingList = readingsMap.get(key);

        }
        return readingList;
    }

    /**
     * It never returns null. The returned inner map is live, so the caller's writes persist in the
     * session until clearFlowsheetData or a patient switch.
     */
    public static Map<String, Date> getLastReadings(String key) {
        Object readingsMapObject = getValue(KEY_FLOWSHEET_LAST_READINGS);
        if (readingsMapObject == null) {
            putValue(KEY_FLOWSHEET_LAST_READINGS, new HashMap<String, HashMap<String, Date>>());
            readingsMapObject = getValue(KEY_FLOWSHEET_LAST_READINGS);
            ((Map<String, Map<String, Date>>) readingsMapObject).put(key, new HashMap<String, Date>());
        }

        Map<String, Map<String, Date>> readingsMap = (Map<String, Map<String, Date>>) readingsMapObject;

        Map<String, Date> readingMap = readingsMap.get(key);
        if (readingMap == null) {
            readingsMap.put(key, new HashMap<String, Date>());
            readingMap = readingsMap.get(key);

        }
        return readingMap;
    }

    /**
     * Like getLastReadings, this creates storage on demand and returns the live inner map.
     */
    public static Map<String, FlowsheetRowWithReadings> getFullFlowsheetMap(String key) {
        Object readingsMapObject = getValue(KEY_FLOWSHEET_FULL_MAP);
        if (readingsMapObject == null) {
            putValue(KEY_FLOWSHEET_FULL_MAP, new HashMap<String, HashMap<String, FlowsheetRowWithReadings>>());
            readingsMapObject = getValue(KEY_FLOWSHEET_FULL_MAP);
            ((Map<String, Map<String, FlowsheetRowWithReadings>>) readingsMapObject).put(key, new HashMap<>());
        }

        Map<String, Map<String, FlowsheetRowWithReadings>> readingsMap = (Map<String, Map<String, FlowsheetRowWithReadings>>) readingsMapObject;

        Map<String, FlowsheetRowWithReadings> readingMap = readingsMap.get(key);
        if (readingMap == null) {
            readingsMap.put(key, new HashMap<String, FlowsheetRowWithReadings>());
            readingMap = readingsMap.get(key);

        }
        return readingMap;
    }

    /**
     * All four flowsheet caches are dropped together. They also lack the keep_ prefix, so a
     * patient switch drops them too.
     */
    public static void clearFlowsheetData() {
        removeValue(KEY_FLOWSHEET_READINGS);
        removeValue(KEY_FLOWSHEET_FULL_MAP);
        removeValue(KEY_FLOWSHEET_LAST_READINGS);
        removeValue(KEY_ADJUSTED_FLOWSHEET_LAST_READINGS);
    }


    /**
     * Get the patient name at an index.
     *
     * @return the user name at the given index
     */
    private static String getPatientName(int index) {
        // -1 is the logged-in user, who has no entry in the access list, so the name is empty.
        // Other negative indexes would throw from get().
        if (index == -1) {
            return "";
        }

        List<PatientAccess> patientAccesses = (List<PatientAccess>) SessionStore.getValue(KEY_SPATIENTACCESS);
        if (patientAccesses == null || patientAccesses.size() <= index || patientAccesses.get(index) == null) {
            return "";
        }

        PatientAccess pa = (PatientAccess) patientAccesses.get(index);
        return pa.getName();
    }

    /**
     * Get the patient nickname at an index.
     *
     * @return the patient nickname at an index.
     */
    public static String getPatientNickname(int index) {
        // Same rules as getPatientName. -1 and out-of-range indexes give "". Negative indexes
        // below -1 throw.
        if (index == -1) {
            return "";
        }

        List<PatientAccess> patientAccesses = (List<PatientAccess>) SessionStore.getValue(KEY_SPATIENTACCESS);
        if (patientAccesses == null || patientAccesses.size() <= index || patientAccesses.get(index) == null) {
            return "";
        }

        PatientAccess pa = (PatientAccess) patientAccesses.get(index);
        return pa.getNickname();
    }

    /**
     * Get the current patient, or the logged in user if there is no current patient access.
     *
     * @return the current person.
     */
    public static IWPPerson getCurrentPerson() {
        // When the index is -1 or out of range, there is no access, so the logged-in user is
        // returned.
        return (getPatientAccess(getLocalUserIndex()) == null) ? getUser() : getPatientAccess(getLocalUserIndex());
    }

    /**
     * The logged-in user's name as the app shows it: the nickname, else the name.
     */
    public static String getDisplayName() {
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        return user == null ? "" : user.getNickname();
    }

    public static String getCurrentPatientName() {
        return getPatientName(getLocalUserIndex());
    }


    public static String getCurrentPatientNickname() {
        return getPatientNickname(getLocalUserIndex());
    }

    /**
     * Checks whether the server supports the given feature (from version 2014).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2014(epic.mychart.android.library.general.AuthenticateResponse.Available2014Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2014);
        if (serverFeatures == null) {
            return false;
        }
        // The masks are tested with a bitwise AND, so a feature is on only when all of its bits
        // are set. For example, server bits 0b1011 with a feature mask 0b0011 gives true, and with
        // 0b0100 gives false. Missing data means false. The same rule holds for each year below.
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2015).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2015(epic.mychart.android.library.general.AuthenticateResponse.Available2015Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2015);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2016).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2016(epic.mychart.android.library.general.AuthenticateResponse.Available2016Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2016);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2017).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2017(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2017);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2018).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2018(epic.mychart.android.library.general.AuthenticateResponse.Available2018Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2018);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2019).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2019);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2020).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2020(epic.mychart.android.library.general.AuthenticateResponse.Available2020Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2020);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2021).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2021(epic.mychart.android.library.general.AuthenticateResponse.Available2021Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2021);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Checks whether the server supports the given feature (from version 2022).
     *
     * @return true if the feature is available.
     */
    public static boolean hasFeature2022(epic.mychart.android.library.general.AuthenticateResponse.Available2022Features sFeatureToCheckFor) {
        Long serverFeatures = (Long) SessionStore.getValue(KEY_FEATURES2022);
        if (serverFeatures == null) {
            return false;
        }
        return ((serverFeatures & sFeatureToCheckFor.getValue()) == sFeatureToCheckFor
                .getValue());
    }

    /**
     * Stores the given Server.
     */
    public static void setServer(Context context, WebServer server) {
        // Branding set earlier through setBrandingConfiguration is applied before the server is
        // stored. A null server throws only when branding is set, and otherwise fails inside
        // ServerColors.
        if (brandingConfiguration != null) {
            server.setBrandingConfiguration(brandingConfiguration);
        }
        SessionStore.putValue(KEY_SERVER, server);
        SessionStore.putValue(KEY_MYCHARTBRANDNAME, server.getBrandName());
        SessionStore.putValue(KEY_DEFAULTCOLOR, server.getDefaultColor());
        SessionStore.putValue(KEY_SECONDARY_LOGIN_DISABLED, server.isSecondaryLoginDisabled());

        ServerColors serverColors = new ServerColors(context, server);
        SessionStore.putValue(KEY_SERVERCOLORS, serverColors);
    }

    /**
     * Returns the current Server's object
     *
     * @return current Server's object
     */
    public static WebServer getServer() {
        return (WebServer) SessionStore.getValue(KEY_SERVER);
    }

    /**
     * Gets the website name stored in the current session.
     *
     * @return the website name, or an empty string if there is none.
     */
    public static String getWebsiteName() {
        String communityname = (String) SessionStore.getValue(KEY_WEBSITENAME);
        if (communityname == null) {
            return "";
        }
        return communityname;
    }

    /**
     * Whether the record in view (the current patient's, else the user's own) has the security point.
     */
    public static boolean hasSecurityPoint(String securityPoint) {
        return hasSecurityPoint(securityPoint, getLocalUserIndex());
    }

    /**
     * Checks whether or not the current user is a proxy.
     */
    public static boolean isCurrentProxy() {
        return isProxyIndex(getLocalUserIndex());
    }

    /**
     * Checks whether or not a user is a proxy.
     *
     * @param index the index of the local user.
     */
    public static boolean isProxyIndex(int index) {
        // A record is a proxy one when it is not the user's own: -1 is the user's, and an access
        // (0 and up) is the user's own when it has the user's account id.
        PatientAccess access = getPatientAccess(index);
        return access != null && access.isProxyAccess();
    }

    public static void setMedications(List<Medication> medications) {
        putValue(KEY_MEDICATIONLIST, medications);
    }

    /**
     * Gets the core session model data and returns
     *
     * @return PatientContext
     */
    public static PatientContext getPatientContext() {
        return ContextProvider.getInstance().getPatientContext(getServer(), getUser(), getCurrentPatientAccess());
    }

    /**
     * Clear user.
     */
    public static void clearUser() {
        removeValue(KEY_USER);
    }

    public static boolean hasTag(String tag, IWPPatient patient) {
        // Null or non-PatientAccess patients, such as the logged-in user, have no tags here, so
        // the result is false.
        if (!(patient instanceof PatientAccess)) {
            return false;
        }
        PatientAccess patientAccess = (PatientAccess) patient;
        if (patientAccess.getTags() == null) {
            return false;
        }

        for (String CommPatientTag : patientAccess.getTags()) {
            // Tag matching here ignores case. hasTagForPerson below uses contains, which is
            // case-sensitive.
            if (CommPatientTag.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the patient at a given index has the indicated tag attached to them.
     */
    public static boolean hasTagForPatient(String tag, int index) {
        return hasTag(tag, getPatientAccess(index));
    }

    /**
     * Checks if a person (patient access or logged in user) has the indicated tag.
     */
    public static boolean hasTagForPerson(String tag, IWPPerson person) {
        if (person == null) {
            return false;
        }
        if (person instanceof PatientAccess) {
            // Unlike hasTag, this path does not guard against null tags.
            return ((PatientAccess) person).getTags().contains(tag);
        }
        if (person instanceof epic.mychart.android.library.general.AuthenticateResponse) {
            return ((epic.mychart.android.library.general.AuthenticateResponse) person).getTags().contains(tag);
        }
        return false;
    }

    /**
     * Check whether or not the current user has an active user account.
     */
    public static boolean hasActiveUser() {
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        return user != null && !user.isInactive();
    }

    /**
     * Returns the core session logged in user data
     *
     * @return UserContext
     */
    public static UserContext getUserContext() {
        return ContextProvider.getInstance().getUserContext(getServer(), getUser());
    }

    /**
     * Removes all non-keep items
     *
     */
    private static void removeNonKeepValues() {
        // An explicit Iterator is needed because calling sessionValues.remove inside a for-each
        // over entrySet would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, SessionValue>> entryIterator = sessionValues.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, SessionValue> entry = entryIterator.next();
            // Keys whose upper-cased form starts with "KEEP_" survive a patient switch. The
            // "Keep_allowRxRefill" key also survives, because it is upper-cased before the check.
            // Entries with no such prefix are dropped: flowsheet caches, medications, the local
            // user index and the login status. To carry a new key across a switch, give it the
            // keep_ prefix.
            if (!entry.getKey().toUpperCase(Locale.US).startsWith("KEEP_")) {
                entryIterator.remove();
            }
        }
    }

    /**
     * Gets the community consent status.
     *
     * @return the community consent status, or NoStatus if there is none.
     */
    public static CommunityUtil.CommunityConsentStatus getCommunityConsentStatus() {
        Object communityConsent = getValue(KEY_COMMUNITYCONSENTSTATUS);
        if (communityConsent != null) {
            return (CommunityUtil.CommunityConsentStatus) communityConsent;
        }

        return CommunityUtil.CommunityConsentStatus.NoStatus;
    }

    /**
     * Set the community consent status.
     *
     * @param communityConsent the community consent status value.
     */
    public static void setCommunityConsentStatus(CommunityUtil.CommunityConsentStatus communityConsent) {
        putValue(KEY_COMMUNITYCONSENTSTATUS, communityConsent);
    }

    /**
     * Indicates whether a warning should be shown for a non-production server.
     *
     * @return boolean
     */
    public static boolean isNonProductionWarningShown() {
        Object fromShowNonProductionWarning = getValue(KEY_SHOW_NON_PRODUCTION_WARNING);
        // A missing or false flag gives false. Only a stored true gives true.
        if (fromShowNonProductionWarning == null || !(boolean) fromShowNonProductionWarning) {
            return false;
        } else {
            return (boolean) fromShowNonProductionWarning;
        }
    }

    /**
     * Indicates whether currently logged in into Finland environment.
     *
     * @return boolean
     */
    public static boolean isFinlandEnv() {
        return getValue(KEY_FINLAND_ENVIRONMENT) != null && (Boolean) getValue(KEY_FINLAND_ENVIRONMENT);
    }

    /**
     * Gets the auditlog
     *
     * @return auditlog
     */
    static AuditLog getAuditLog() {
        return (AuditLog) getValue(KEY_AUDITLOG);
    }

    static String getTicket() {
        return (String) getValue(KEY_STICKET);
    }

    public static void switchLocalUser(Context context, int index) {
        // This cast assumes an Integer was stored under this key, as setPatientAccesses and this
        // method do.
        int oldIndex = getValue(KEY_ILOCALUSERINDEX) == null ? -1 : (Integer) SessionStore.getValue(KEY_ILOCALUSERINDEX);
        // Nothing is cleared or logged when the index is unchanged. The web app index is still
        // re-synced below either way.
        if (oldIndex != index) {
            // Only a real access index, 0 or higher, that counts as proxy logs an exit. Leaving -1
            // logs nothing.
            if (oldIndex > -1 && isProxyIndex(oldIndex)) {
                AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.ProxyExit, AuditLogItem.CommandActionType.Get, "Leaving proxy context"));
            }

            // Data cached for the previous patient is dropped before the new index is stored.
            // Reversing these two steps would delete the new index too, since it has no keep_
            // prefix.
            removeNonKeepValues();
            SessionStore.putValue(KEY_ILOCALUSERINDEX, index);

            if (index > -1) {
                //Log that we switched into a context.
                AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.SwitchContext, AuditLogItem.CommandActionType.Get, String.format("Child WPR ID: %s", SessionStore.getCurrentAccountId()), true));

                if (isProxyIndex(index)) {
                    //Log that we entered a proxy context
                    AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.ProxyEnter, AuditLogItem.CommandActionType.Get, "Entering proxy context"));
                }
            }

            IMyChartNowComponentAPI myChartNowComponentAPI = 
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowComponentAPI.onPatientContextChanged();
            }
        }
        // This runs even when the index did not change, so the web app always matches the stored
        // index, or -1 if none was set.
        WebAppContextManager.setPatientIndex(context, getLocalUserIndex());
    }

    public static boolean matchesCurrentPatient(Set<String> matchingPatients) {

        return matchesFilter(matchingPatients, getCurrentPatientAccess());
    }

    public static boolean matchesPatient(Set<String> matchingPatients, int index) {
        return matchesFilter(matchingPatients, getPatientAccess(index));
    }

    private static boolean matchesFilter(Set<String> matchingPatients, IWPPatient wpRecord) {
        // A null filter matches every patient. An empty set matches none.
        if (matchingPatients == null) {
            return true;
        }

        for (String matchingTag : matchingPatients) {
            if (SessionStore.hasTag(matchingTag, wpRecord)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indicates whether or not H2G actions are enabled.
     *
     * @return True if H2G actions are enabled, false otherwise.
     */
    public static boolean isH2GActionsEnabled() {
        return SessionStore.hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GActions);
    }

    /**
     * Whether the record at the index of the session's list (-1: the user's own) has the security
     * point; false for an index with no record.
     */
    public static boolean hasSecurityPoint(String securityPoint, int index) {
        PatientAccess access = getPatientAccess(index);
        if (access != null) {
            return access.hasSecurityPoint(securityPoint);
        }
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        return index == -1 && user != null && user.hasSecurityPoint(securityPoint);
    }

    /**
     * Whether the server shows its mobile web pages inside the app.
     */
    public static boolean isMyChartWebEnabled() {
        return hasFeature2015(epic.mychart.android.library.general.AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    /**
     * Gathers the user, active and proxy, by WPR (account id).
     * Will return null if user is not found.
     *
     * @param wpr
     * @return the user
     */
    public static IWPPerson getPersonByAccountId(String wpr) {
        IWPPerson user = null;
        boolean searchInProxyAccess = true;
        //Check active user first then proxy users
        if ("-1".equals(wpr) || getUser().getAccountId().equals(wpr)) {
            user = getUser();
            searchInProxyAccess = false;
        }
        if (searchInProxyAccess) {
            // A null wpr that is not the user's id throws here. A match is searched by account id
            // in list order, and the first hit wins.
            for (PatientAccess pa : getPatientAccesses()) {
                if (wpr.equals(pa.getAccountId())) {
                    user = pa;
                    break;
                }
            }
        }
        return user;
    }

    /**
     * Get the patient accesses stored in the current session.
     *
     * @return the patient accesses, or an empty list if there are none.
     */
    public static ArrayList<PatientAccess> getPatientAccesses() {
        // An empty list is a fresh, unstored object, so adding to it changes nothing in the
        // session. A stored list is returned live.
        Object tempAccess = getValue(KEY_SPATIENTACCESS);
        if (tempAccess != null) {
            return (ArrayList<PatientAccess>) tempAccess;
        } else {
            return new ArrayList<PatientAccess>();
        }
    }

    public static void setBrandingConfiguration(MyChartBrandingConfiguration configuration) {
        SessionStore.brandingConfiguration = configuration;
    }


}
