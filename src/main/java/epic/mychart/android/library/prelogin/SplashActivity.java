/*
 * Shows the splash layout while it works out which organization and server list to hand to the
 * login flow. onCreate resolves the organization id from the branding string, then from an
 * orgid=... segment of the launch URI, then from a saved preference. It then loads the phonebook,
 * orders the returned servers by the stored organization ids and selects the one that matches the
 * id. Both the delayed timer posted in onCreate and the phonebook success path call
 * navigateToLogin. loginStarted lets only the first of them start login, and a handled deep link
 * or an already started activity makes it just close this screen.
 */
package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.AppLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The splash activity that is displayed while the MyChart server settings are loaded before starting the login activity.
 *
 */
public class SplashActivity extends PreLoginMyChartActivity {
    /**
     * Servers in the order of the stored organization ids, filled by onWebServersLoaded and passed
     * to the login intent together with selectedServerIndex.
     */
    private final ArrayList<WebServer> webServers = new ArrayList<>(1);
    private String organizationId;
    /**
     * Set by the first navigateToLogin call that starts the login flow, so the timer and the
     * phonebook callback cannot both start it.
     */
    private AtomicBoolean loginStarted = new AtomicBoolean(false);
    /**
     * Index into webServers of the server whose entry name equals organizationId; stays 0 when
     * none matches.
     */
    private int selectedServerIndex = 0;
    /**
     * True once the launch URI ran successfully as a deep link; navigateToLogin then no longer
     * starts the login flow.
     */
    private boolean deepLinkHandled = false;
    /**
     * Set by every startActivity call on this activity; after that navigateToLogin only closes the
     * screen.
     */
    private boolean activityStarted = false;

    private void loadWebServers() {
        final SplashActivity activity = this;
        PhonebookLoader.load(this, new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onError(ServerError e) {
                handleServerError(e);
            }

            @Override
            public void onSuccess(ResultWrapper<WebServer> wrapper) {
                HashMap<String,String> phonebookProperties = wrapper.getProperties();
                // If the phonebook names a minimum version the app does not meet, saved
                // preferences are cleared, an alert is shown and the app restarts when its button
                // is pressed; the early return skips server ordering and navigation.
                if (phonebookProperties.containsKey("MinAndroidVersion")) {
                    // the phonebook may require a minimum app version
                    String minVersion = phonebookProperties.get("MinAndroidVersion");
                    if (!(MyChartManager.isValidVersion(minVersion))) {
                        SharedPrefs.clear();
                        AlertDialogHelper.showAlert(activity,
                                        activity.getString(R.string.wp_login_phonebookminversiontitle),
                                        activity.getString(R.string.wp_login_phonebook_min_version_error, AppVersion.getVersion(), minVersion),
                                        activity.getString(R.string.wp_generic_ok),
                                        new AlertDialogHelper.DismissListener() {
                                            @Override
                                            public void onButtonClick(DialogInterface dialog, int which) {
                                                AppLauncher.restart(activity);
                                            }

                                            @Override
                                            public void onDismiss(DialogInterface dialog) { }
                                        });
                        return;
                    }
                }

                List<String> organizations = ServerStorage.getOrganizationIds();
                // The current organization id is appended when absent so that onWebServersLoaded
                // keeps its server even if it was not stored yet, e.g. stored [A, B] with id C
                // gives [A, B, C].
                if(!StringUtils.isNullOrEmpty(organizationId) && organizations.indexOf(organizationId) == -1) {
                    organizations.add(organizationId);
                }
                onWebServersLoaded(wrapper.getItems(), organizations);
            }
        });
    }

    private void loadOrganizationId() {
        // The branding string takes precedence; the URI and the saved preference are only
        // consulted when it is empty.
        organizationId = getString(R.string.Branding_OrganizationID);

        if(StringUtils.isNullOrEmpty(organizationId)) {
            organizationId = "";
            Intent startingIntent = getIntent();

            if (startingIntent != null) {
                Uri uri = startingIntent.getData();

                if (uri != null) {
                    String urlPath = uri.getPath();

                    if (!StringUtils.isNullOrEmpty(urlPath)) {
                        // Each path segment of the form key=value is checked, e.g. path
                        // /x/orgid=ABC/y gives ABC, which is also saved; if several segments match
                        // the last one wins, and only the text between the first and second = is
                        // taken.
                        String[] urlPathComponents = urlPath.split("/");

                        for (String urlPathComponent : urlPathComponents) {
                            String[] keyValuePair = urlPathComponent.split("=");

                            if (keyValuePair.length > 1 && keyValuePair[0].equalsIgnoreCase("orgid")) {
                                organizationId = keyValuePair[1];
                                ServerStorage.saveOrganizationId(organizationId);
                            }
                        }
                    }
                }
            }

            if(StringUtils.isNullOrEmpty(organizationId)) {
                // Fallback when neither branding nor the URI gave an id; the id can still end up
                // empty here.
                organizationId = SharedPrefs.getString("PrefOrgId", "");
            }
        }
    }

    private void finishIfFlagged() {
        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT the splash finishes at
        // once, and onCreate then skips the timer and the server load.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish();
        }
    }

    /**
     * Navigate to the login flow
     */
    private void navigateToLogin() {
        // Example: if the timer fires first and login has not started, login starts with whatever
        // webServers holds at that moment; the later phonebook callback then finds activityStarted
        // true and only closes the screen.
        if (this.activityStarted) {
            closeScreen();
        } else if (!this.deepLinkHandled && !this.loginStarted.getAndSet(true)) {
            // navigate to login flow if hasn't been navigated yet, and hasn't been navigated by a deep link
            // Allow the host application to override the login flow's start class
            closeScreen();

            // A registered authentication component can supply its own login class; the server
            // index and list are added only when that class is LoginActivity, and other classes
            // get an intent without them.
            IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            Intent intent;
            if (api != null) {
                Class loginClass =  api.getClassForLogin();

                intent = new Intent(this, loginClass);

                if (loginClass == LoginActivity.class) {
                    LoginActivity.putLoginExtras(intent, selectedServerIndex, webServers);
                }
            } else {
                intent = LoginActivity.createIntent(this, selectedServerIndex, webServers);
            }

            startActivity(intent);
        }
    }

    private void handleDeepLink() {
        Intent startingIntent = getIntent();
        if (startingIntent == null) {
            return;
        }

        if (!Intent.ACTION_VIEW.equals(startingIntent.getAction())) {
            return;
        }

        Uri uri = startingIntent.getData();
        if (uri != null) {
            // Attempt to handle the deep link, preventing organization switching within it
            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.PreventSwitchOrgsOnLoginPage);
            options.add(DeepLinkOption.ExternalDeepLink);

            if (DeepLinkManager.executeDeepLinkUrlWithOptions(this, uri.toString(), options) == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                this.deepLinkHandled = true;
                closeScreen();
            }
        }
    }

    private void onWebServersLoaded(List<WebServer> customServers, List<String> expectedServerIds) {
        //Order our servers to match the order of the expected ids
        WebServer[] temp = new WebServer[expectedServerIds.size()];
        for (WebServer server : customServers) {
            // Entry names not among the expected ids are dropped, and when two servers share an
            // entry name the later one overwrites the slot; e.g. expected [B, A] with loaded [A,
            // C, B] gives webServers [B, A].
            int i = expectedServerIds.indexOf(server.getEntryName());
            if (i >= 0) {
                temp[i] = server;
            }
        }
        //put the ordered servers in our list
        for (WebServer server : temp) {
            // Expected ids without a loaded server leave null slots, which are skipped here so
            // webServers has no gaps.
            if (server != null) {
                webServers.add(server);
            }
        }

        //select the server that was passed via organizationId
        if (hasOrganizationId()) {
            // Counts positions until the first entry name equal to organizationId, e.g. id A in
            // [B, A] gives index 1.
            int i = 0;
            for (WebServer server : webServers) {
                if (organizationId.equals(server.getEntryName())) {
                    selectedServerIndex = i;
                    break;
                }
                i++;
            }
        }

        navigateToLogin();
    }

    protected boolean hasOrganizationId() {
        return !StringUtils.isNullOrEmpty(organizationId);
    }

            /**
             * Loading is driven from onCreate rather than these hooks, so both are empty and the
             * data checks below report true.
             */
            @Override
            protected void onDataLoaded() { }

            @Override
            protected void loadData() { }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    /**
     * Shows the splash screen and starts loading the servers.
     *
     * @param savedInstanceState The Bundle containing the activity's previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_splash);
        // Runs before loading, so a brought-to-front relaunch finishes without starting the timer
        // or the phonebook load.
        finishIfFlagged();
        if (!isFinishing()) {
            // Fallback timer: after the configured delay, login is attempted even if the phonebook
            // has not answered yet.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToLogin();
                }
            }, getResources().getInteger(R.integer.wp_splash_delay_millis));

            // The organization id must be resolved before loadWebServers, whose success callback
            // reads it.
            loadOrganizationId();
            loadWebServers();
        }

        // With readAgain false, the XML defaults are applied only if they were not applied before,
        // so values the user has already set stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.wp_preferences, false);

        // A successful deep link sets deepLinkHandled, so later navigateToLogin calls from the
        // timer or the phonebook callback do not start login.
        handleDeepLink();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The flag is set after the super call and covers any activity started from here,
        // including the login intent.
        activityStarted = true;
    }

    /**
     * No instance state is saved or restored; a recreated splash resolves and loads everything
     * again in onCreate.
     */
    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected void restoreState(Bundle b) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean restoreRetainedState(Object retainedState) {
        return false;
    }

    @Override
    protected void setupViews() {
    }
}
