package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPDeepLink;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * The app as a whole: what kind of build it is, the server in use and the organization logged in
 * to. The Application sets it up when the app starts.
 */
public class MyChartManager {
    /**
     * The setting that points the app at a server of the user's choice: a portal's address, or a
     * phonebook (an address ending in ".xml") listing organizations.
     */
    public static String sPrefKeyCustomServerUrl = "MyChart.Preferences.CustomServerUrl";
    /**
     * The setting that turns the custom server on.
     */
    public static final String PREF_KEY_CUSTOM_SERVER_ENABLED = "MyChart.Preferences.CustomServerEnabled";
    /**
     * The setting that has login use the authentication component's login screen.
     */
    public static final String PREF_KEY_USE_NEW_LOGIN = "MyChart.Preferences.UseNewLogin";

    public static Context applicationContext;

    private static MyChartManager instance;
    private static String serverUrl;
    private static WebServer organization;
    private static String loginIdLabel;
    private static String loginPasswordLabel;
    private static String redirectToHomeUrl;

    private MyChartManager() {
    }

    /**
     * Sets the app up; the Application calls it first thing.
     */
    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        instance = new MyChartManager();
    }

    /**
     * @throws IllegalStateException before the app is set up
     */
    public static MyChartManager getMyChartManager() {
        if (instance == null) {
            throw new IllegalStateException("MyChartManager is not initialized");
        }
        return instance;
    }

    /**
     * A build for one organization, whose server is fixed by its branding.
     */
    public static boolean isBrandedApp() {
        return !TextUtils.isEmpty(applicationContext.getString(R.string.Branding_URL).trim());
    }

    /**
     * A branded build that its organization publishes itself.
     */
    public static boolean isSelfSubmittedApp() {
        return isBrandedApp() && applicationContext.getResources().getBoolean(R.bool.Branding_Self_Submitted);
    }

    /**
     * A branded build published for its organization by the app's maker.
     */
    public static boolean isEpicSubmittedApp() {
        return isBrandedApp() && !isSelfSubmittedApp();
    }

    /**
     * Whether the custom server setting is on and names a server.
     */
    public boolean isCustomServerEnabled() {
        return !isBrandedApp() && SharedPrefs.getBoolean(PREF_KEY_CUSTOM_SERVER_ENABLED, false)
                && !TextUtils.isEmpty(SharedPrefs.getString(sPrefKeyCustomServerUrl));
    }

    public boolean shouldUseNewLogin() {
        return SharedPrefs.getBoolean(PREF_KEY_USE_NEW_LOGIN, false);
    }

    /**
     * The id under which the server knows this app.
     */
    public static String getAppId() {
        return applicationContext.getPackageName();
    }

    /**
     * The key that the branding gives this build of the app; empty when it gives none.
     */
    public static String getApplicationKey() {
        return applicationContext.getString(R.string.Branding_Application_Key);
    }

    /**
     * Where the app's privacy policy is; empty when the branding names none.
     */
    public static String getPrivacyPolicyURL() {
        return applicationContext.getString(R.string.Branding_Privacy_Policy_URL);
    }

    /**
     * Whether screens leave out their toolbar, as the branding says.
     */
    public static boolean shouldHideToolBar() {
        return applicationContext.getResources().getBoolean(R.bool.Branding_Hide_Toolbar);
    }

    /**
     * Whether the app offers to log out: the server of the session supports ending it from the
     * app.
     */
    public static boolean shouldEnableLogoutButton() {
        return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT);
    }

    public static String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Points the app at a server; its web services are below it.
     */
    public static void setServerUrl(String url) {
        serverUrl = ServerSettings.normalizeUrl(url);
        UrlProvider.getInstance().setDefaultUrl(UrlType.Interconnect, getUrlForWebServices());
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * The base of the server's web services, for example "https://portal.example.org/api"; null
     * before a server is set.
     */
    public static String getUrlForWebServices() {
        return serverUrl == null ? null : serverUrl + "api";
    }

    /**
     * Whether this app is at least the version given, compared part by part ("10.1.5" is newer
     * than "10.1"); a version that is not numbers and dots does not hold the app back.
     */
    public static boolean isValidVersion(String minimumVersion) {
        if (minimumVersion == null || !minimumVersion.trim().matches("\\d+(\\.\\d+)*")) {
            return true;
        }
        String[] minimum = minimumVersion.trim().split("\\.");
        String[] current = AppVersion.getVersion().split("\\.");
        for (int i = 0; i < Math.max(minimum.length, current.length); i++) {
            long have = i < current.length ? Long.parseLong(current[i]) : 0;
            long need = i < minimum.length ? Long.parseLong(minimum[i]) : 0;
            if (have != need) {
                return have > need;
            }
        }
        return true;
    }

    public static void setOrganization(WebServer server) {
        organization = server;
    }

    public static WebServer getOrganization() {
        return organization;
    }

    public static void setLoginIdLabel(String label) {
        loginIdLabel = label;
    }

    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    public static void setLoginPasswordLabel(String label) {
        loginPasswordLabel = label;
    }

    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }

    /**
     * Where the portal's home page is, for web pages that lead back to it.
     */
    public static void setRedirectToHomeUrl(String url) {
        redirectToHomeUrl = url;
    }

    public static String getRedirectToHomeUrl() {
        return redirectToHomeUrl;
    }

    /**
     * The main screen, as login opens it.
     */
    public static Intent getMainActivityIntentInternal(Context context) {
        return getMainActivityIntentInternal(context, (IDeepLink) null);
    }

    /**
     * The main screen, which opens the deep link (if not null) once it is shown.
     */
    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        return MainActivity.createIntent(context, deepLink);
    }

    /**
     * The main screen after login, which opens the given deep link or else the one kept from before
     * login.
     */
    public static Intent getMainActivityIntentInternal(Context context, IWPDeepLink deepLink) {
        DeepLink link = deepLink != null ? DeepLink.fromWPDeepLink(deepLink) : DeepLinkManager.hasPendingDeepLink() ? DeepLinkManager.pendingDeepLink : null;
        return getMainActivityIntentInternal(context, (IDeepLink) link);
    }

    /**
     * The main screen on the patient's record, with the home page's overlay of the given kind.
     */
    public static Intent getMainActivityIntentInternal(Context context, IHomePageComponentAPI.HomepageOverlayType overlay, PatientAccess patient) {
        return MainActivity.createIntent(context, overlay, patient);
    }

    /**
     * The app's start, as the launcher opens it.
     */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
