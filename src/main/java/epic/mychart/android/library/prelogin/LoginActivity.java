/*
 * Runs the pre-login screen, a pager with one page per organization server, where the user picks
 * an org and signs in by password, by a token link, or by a passcode or biometric secondary
 * method. Startup goes through the EULA, then the org picker, then server loading from launch
 * extras, from the caret-separated preferred org ids, or from a phonebook lookup, and ends in
 * onDataLoaded, which picks the page to show. A token-login link, a deep link carrying an org id,
 * or a push-notification URL can override that choice, and a token link starts a login on resume
 * once its org is listed. All login attempts share one atomic in-progress guard, lock orientation
 * and show a progress dialog; the result returns through onActivityResult, and success opens the
 * main activity in a fresh task and finishes this screen. Selecting a page updates the indicator
 * dots, arrows, colors, title and the saved PrefOrgId preference.
 */
package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.authentication.IWPOnLoginListener;
import epic.mychart.android.library.api.general.IWPDeepLink;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.pushnotifications.PendingDeepLink;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Login screen of the application. Allows the user to login to a specified WebServer.
 */
public class LoginActivity extends PreLoginMyChartActivity implements ViewPager.OnPageChangeListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener,
        IWPOnLoginListener {
    /**
     * Public and static, so every instance shares it and outside code can set it; while it is
     * true, isDataLoaded reports false and loadServerList rebuilds the list from the cached
     * preferred org ids.
     */
    public static boolean needsOrgReload;
    /**
     * Servers in page order; the pager adapter is built over this same list in setupViews, so
     * edits here reach the screen only after showServerPage sets the adapter again or
     * notifyDataSetChanged is called.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    /**
     * Usernames keyed by server identifier, filled from storage, from the launch extras and from
     * typing in afterTextChanged; saveState writes the whole map to the bundle.
     */
    private final HashMap<String, String> usernamesByServer = new HashMap<>();
    /**
     * Created on the first applyServerColors call and attached to the action bar and frame; later
     * page changes animate these same drawables instead of replacing them.
     */
    private ColorDrawable topColorDrawable;
    private ColorDrawable bottomColorDrawable;
    /**
     * Each animator is handed back to AnimationUtil.animateColor on the next page change, together
     * with its drawable.
     */
    private ObjectAnimator topColorAnimator;
    private ObjectAnimator bottomColorAnimator;
    private LockingViewPager pager;
    private ServerPagerAdapter serverAdapter;
    private ViewGroup indicatorContainer;
    private View onboardingView;
    private View leftArrow;
    private View rightArrow;
    private View frameParent;
    /**
     * Set while the main activity is being opened; loadData then skips loading and
     * canProceedWithLogin returns false. It survives recreation through the bundle.
     */
    private boolean deepLinkInProgress;
    /**
     * These three values come from a token-login link parsed by consumeTokenLoginUri; they wait
     * until the org is in servers, and onResume then uses them once and clears them.
     */
    private String pendingAuthToken;
    private String pendingUsername;
    private String pendingOrgId;
    /**
     * Changed by onGlobalLayout only on a transition, so the adapter is told once per show or hide
     * of the keyboard.
     */
    public boolean keyboardVisible;
    public Button switchOrgButton;

    /**
     * Saved and restored with the bundle and otherwise read and written through the protected
     * accessors near the end of the class.
     */
    private boolean skipKeypad = false;
    /**
     * Set only by restoreState and cleared by openPreferredProviders; onCreate uses it to block
     * the automatic skip-login jump on a restored instance unless a deep link was already in
     * progress.
     */
    private boolean restoredFromState = false;
    private boolean eulaAccepted = false;
    /**
     * Cleared at the start of loadServerList and set at the end of a non-empty onDataLoaded;
     * isDataDisplayed returns it.
     */
    private boolean orgsLoaded = false;
    private boolean biometricLoginAvailable = false;
    /**
     * Preferred org ids joined by '^'; refreshed by hasPreferredOrgs and after a push-notification
     * org is added, and split on '^' before a phonebook lookup.
     */
    private String preferredOrgsCache;
    /**
     * The view that gets focus back when a failed login result returns; attemptLogin points it at
     * the password field.
     */
    private View focusedField;
    /**
     * Allows one login at a time: each attempt method calls getAndSet(true) and returns if it was
     * already true. A login result clears it, except result code 10000, which sets it again.
     */
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);
    /**
     * Read by onPrepareOptionsMenu to show or hide the preferences and web-view home items.
     */
    private boolean optionsMenuEnabled = true;
    /**
     * Phonebook custom-server mode as last seen, so onResume can detect a switch into or out of it
     * and rebuild the list.
     */
    private boolean phonebookMode = false;
    /**
     * URL waiting on the external-link prompt; it is opened only on confirm and blanked on every
     * outcome.
     */
    private String pendingWebUrl;
    /**
     * True while the deep-linked org's page should stay selected; the first drag away from that
     * page shows a warning and clears it.
     */
    private boolean deepLinkPending = false;
    /**
     * Server that was on screen when a deep link was pending; captured by showServerPage and
     * cleared by launchDeepLink and by onPageSelected.
     */
    private WebServer deepLinkServer = null;
    private LoginViewHandler loginViewHandler; //Handler to handle errors returned by secondary login
    private LoginViewHandler.ViewHolder loginViewCallback;
    /**
     * Static, so the selected page carries over to a recreated or new instance;
     * getSelectedServerIndex clamps it down to the last server.
     */
    private static int selectedOrgIndex;

    // region Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_login);
        ActionBarUtil.setStatusBarColor(this,
                getResources().getColor(R.color.wp_Black));
        //Don't want to reload the server list by default
        needsOrgReload = false;
        // Remembered so onResume can see a later change of the custom server type and rebuild the
        // list.
        phonebookMode = WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
        //Check if we need to redirect to the preferred providers screen
        if (SharedPrefs.getBoolean(AppLauncher.getShowPreferredProvidersKey(), false)) {
            // The flag is cleared before the picker opens, so one request causes one redirect.
            SharedPrefs.putBoolean(AppLauncher.getShowPreferredProvidersKey(), false);
            openPreferredProviders();
        }

        // Startup order is EULA, then org selection, then an optional direct jump to the main
        // activity; self-submitted builds skip the EULA check entirely.
        if (!isFinishing()) {
            eulaAccepted = SharedPrefs.getBoolean("Preference_EULAAccepted_01", false);
            if (!eulaAccepted && !MyChartManager.isSelfSubmittedApp()) {
                showEula();
            } else if (!hasPreferredOrgs(false)) {
                openPreferredProviders();
            } else {
                // The jump needs the launcher to allow skipping, login not to be required, and
                // either a fresh instance or a deep link already in progress; deepLinkInProgress
                // is then set so loadData and canProceedWithLogin stand down.
                if (AppLauncher.shouldSkipLogin() && !isLoginRequired() && (!restoredFromState || deepLinkInProgress)) {
                    deepLinkInProgress = true;
                    openMainActivity(this, null);
                } else {
                    deepLinkInProgress = false;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // The session store is reset only when this screen may go on with login: not finishing,
        // orgs present, EULA handled, and no deep link or login running.
        if (canProceedWithLogin(false)) {
            SessionStore.reset();
        }
        // In submitted-app builds, a switch into phonebook mode replaces the custom server at
        // index 0 with a fresh one and rebuilds the pages; the title makes way for the switch-org
        // button.
        if (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK && !phonebookMode) {
            phonebookMode = true;
            switchOrgButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            if (servers.size() > 0) {
                servers.remove(0);
                servers.add(0, WebServer.getCustomServer(this));
                onDataLoaded();
            }
        }
        // A switch out of phonebook mode drops every other org: the list becomes only the custom
        // server, which is also saved as the preferred list.
        if (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK && phonebookMode) {
            phonebookMode = false;
            switchOrgButton.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            servers.clear();
            servers.add(WebServer.getCustomServer(this));
            ServerStorage.savePreferredServers(servers);
            onDataLoaded();
        }
        // A pending push URL selects its org if it is already listed; otherwise
        // loadPushNotificationServer looks it up in the phonebook and appends it.
        String pushNotificationUrl = PendingDeepLink.getInstance().getUrl();
        if (!StringUtils.isNullOrEmpty(pushNotificationUrl) && !selectPushNotificationOrg()) {
            loadPushNotificationServer();
        }
        super.onResume();
        // Re-applies the current page without animation, only once the adapter has pages.
        if (pager != null && serverAdapter != null && serverAdapter.getCount() > 0) {
            pager.setCurrentItem(pager.getCurrentItem(), false);
        }

        // Parses any pending token-login link into the pending fields before they are checked
        // below.
        consumeTokenLoginUri();
        // The token login only fires once the org from the link is present in the loaded server
        // list. Otherwise the pending values wait for a later resume, after onDataLoaded has loaded
        // the servers.
        if (!StringUtils.isNullOrWhiteSpace(pendingAuthToken) && !StringUtils.isNullOrWhiteSpace(pendingOrgId) && findServerById(pendingOrgId) != null) {
            attemptTokenLogin(findServerById(pendingOrgId), pendingUsername, pendingAuthToken, true);
            pendingOrgId = null;
            pendingUsername = null;
            pendingAuthToken = null;
        } else {
            // When no token login runs on this resume, the stored external logout URL is cleared.
            SamlSessionManager.clearExternalLogoutUrl();
        }
    }

    @Override
    protected void loadData() {
        // No loading while finishing or while the main activity is being opened for a deep link.
        if (isFinishing() || deepLinkInProgress) {
            return;
        }
        loadServerList();
    }

    @Override
    protected void onDataLoaded() {
        // Page choice order: the token-login org, then the org id in a pending deep link's query,
        // then a push-notification org, then the saved index. An empty list opens the org picker
        // and blanks the saved PrefOrgId.
        if (canProceedWithLogin(false)) {
            if (servers.size() == 0) {
                openPreferredProviders();
                SharedPrefs.putString("PrefOrgId", "");
            } else {
                // Parsed again here, so a token link that arrived before the list loaded selects
                // its org as soon as the servers exist.
                consumeTokenLoginUri();
                if (!StringUtils.isNullOrWhiteSpace(pendingOrgId) && indexOfServerId(pendingOrgId) >= 0) {
                    selectedOrgIndex = indexOfServerId(pendingOrgId);
                    showServerPage(selectedOrgIndex);
                } else {
                    DeepLink deepLink = DeepLinkManager.pendingDeepLink;
                    if (deepLink != null && !StringUtils.isNullOrEmpty(deepLink.buildQueryMap().get("orgid"))) {
                        // The index lookup uses the org id from the deep link query. If nothing is
                        // found, the server is loaded from the phonebook instead.
                        int index = indexOfServerId(deepLink.buildQueryMap().get("orgid"));
                        // Set before showServerPage so that call records the page as
                        // deepLinkServer; a miss falls to the phonebook lookup, which may append
                        // the org.
                        deepLinkPending = true;
                        if (index >= 0) {
                            selectedOrgIndex = index;
                            showServerPage(index);
                        } else {
                            loadPushNotificationServer();
                        }
                    } else if (StringUtils.isNullOrEmpty(PendingDeepLink.getInstance().getUrl()) || !selectPushNotificationOrg()) {
                        // Reached when there is no push URL or when its org is not listed; on a
                        // match selectPushNotificationOrg has already shown that org and returned
                        // true.
                        showServerPage(getSelectedServerIndex());
                    }
                }
                // Set even when the final page is chosen later by the phonebook callback in
                // loadPushNotificationServer.
                orgsLoaded = true;
            }
        }
    }

    @Override
    protected boolean isDataDisplayed() {
        // A pending deep link makes this report false and marks biometric login available,
        // whatever orgsLoaded holds.
        if (DeepLinkManager.hasPendingDeepLink()) {
            setBiometricLoginAvailable(true);
            return false;
        }
        return orgsLoaded;
    }

    @Override
    protected boolean isDataLoaded() {
        // A pending reload makes a non-empty list count as not loaded.
        return servers.size() > 0 && !needsOrgReload;
    }

    @Override
    protected void onStart() {
        // Passing true rereads the preferred org ids from storage. The app locale is applied here
        // except in submitted-app builds, which wrap the locale in attachBaseContext instead; all
        // of this runs before super.onStart.
        if (canProceedWithLogin(true)) {
            if (!MyChartManager.isEpicSubmittedApp()) {
                LocaleUtil.applyAppLocale(getResources());
            }
            CustomStrings.reload();

            SessionStore.setAccessEvent(null);
            DeviceUtil.updateDeviceInfo(this);
        }
        super.onStart();
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Mirrors saveState key by key; the username map is merged and the server list replaced
        // only when present. The unchecked cast relies on saveState having stored a map.
        deepLinkInProgress = savedState.getBoolean("agts");
        final Map<String, String> savedUsernames = (Map<String, String>)savedState.getSerializable("LoginActivity.State_Username");
        if (savedUsernames != null) {
            usernamesByServer.putAll(savedUsernames);
        }
        final ArrayList<WebServer> savedServers = savedState.getParcelableArrayList("LoginActivity#serverList");
        if (savedServers != null) {
            servers.clear();
            servers.addAll(savedServers);
        }
        skipKeypad = savedState.getBoolean("LoginActivity#skipKeypad");
        restoredFromState = true;
    }
    // endregion

    // region Overridden Activity Methods
    @Override
    protected void saveState(Bundle bundle) {
        bundle.putBoolean("agts", deepLinkInProgress);
        bundle.putSerializable("LoginActivity.State_Username", usernamesByServer);
        bundle.putParcelableArrayList("LoginActivity#serverList", servers);
        bundle.putBoolean("LoginActivity#skipKeypad", skipKeypad);
    }

    @Override
    protected void applyTheme(IPETheme theme) {
        super.applyTheme(theme);

        // With no action bar the method returns before titleView, iconView and switchOrgButton are
        // assigned here.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(12);

        //Initialize the custom action bar (defined in layout folder)
        //and set the relevant views (from action bar)
        actionBar.setCustomView(R.layout.wp_login_action_bar);
        // Padding and content insets are zeroed so the custom view spans the toolbar edge to edge.
        Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
        if (parent != null) {
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }
        titleView = (TextView)actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
        iconView = (ImageView)actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);
        switchOrgButton = (Button)actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button);
        setupSwitchOrgButton();
        // The switch-org button takes the title's place in unbranded builds and in phonebook mode
        // of submitted-app builds.
        if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
            switchOrgButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupViews() {
        pager = findViewById(R.id.Login_Pager);
        // Listeners are cleared first so this activity is registered once even if setupViews runs
        // again; two pages on each side stay alive offscreen. The adapter shares the servers list
        // but is attached to the pager only in showServerPage.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(2);
        indicatorContainer = findViewById(R.id.Login_IndicatorContainer);
        onboardingView = findViewById(R.id.Switch_Organizations_Onboarding);
        rightArrow = findViewById(R.id.Login_RightArrow);
        leftArrow = findViewById(R.id.Login_LeftArrow);
        serverAdapter = new ServerPagerAdapter(this, servers);
        frameParent = findViewById(R.id.Login_FrameParent);
        // The layout listener feeds onGlobalLayout, which detects the soft keyboard.
        frameParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, IWPDeepLink deepLink) {
        // Only a login result that carries a deep link takes this path, so the link can be opened
        // on success; anything else goes to the three-argument overload, which calls super itself.
        if (requestCode == 56446 && deepLink != null) {
            super.onActivityResult(requestCode, resultCode, data);
            handleLoginActivityResult(resultCode, data, deepLink);
        } else {
            onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the EULA screen, 2 the org picker and 56446 a login attempt; 4
        // refreshes the action bar in branded builds, and any other code finishes the activity
        // unless its result carries preferred orgs.
        switch(requestCode) {
            case 3:
                //Check if the user agreed to the EULA
                if (resultCode == Activity.RESULT_OK) {
                    eulaAccepted = true;
                    openPreferredProviders();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //If they don't agree, then they can't use the app
                    finish();
                }
                break;
            case 2:
                //Check if an organization was chosen
                if (!hasPreferredOrgs(true)) {
                    //If not, then we don't know which one to show them, so just exit
                    finish();
                    return;
                }

                // Other result codes leave the current list untouched.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    //If an org was selected via the Preferred Orgs screen
                    //or if the preferred orgs screen was canceled, then pre-load the new list of servers
                    loadServersFromIntent(data);
                }
                break;
            case 4:
                if (MyChartManager.isBrandedApp()) {
                    updateActionBar();
                }
                break;
            case 56446: {
                // Record the result of the login attempt
                handleLoginActivityResult(resultCode, data, null);
                break;
            }
            default:
                if (!hasPreferredOrgExtras(data)) {
                    //if the intent passed back does not have any preferred org values then just close the app
                    finish();
                }
                break;
        }
    }

    @Override
    protected boolean restoreRetainedState(Object o) {
        // Nothing is kept across configuration changes beyond the bundle; getRetainedState returns
        // null to match.
        return false;
    }

    @Override
    protected int getThemeStyle() {
        return 4;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    public boolean usesCustomActionBar() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The home item is inflated once, only while the current page shows a web view, and the
        // switch-org button is hidden then; otherwise the button comes back if the build allows
        // it, unless the onboarding overlay is visible.
        if (menu.findItem(R.id.wp_webview_home) == null && isWebViewShowing()) {
            inflater.inflate(R.menu.wp_web_view_home, menu);
            switchOrgButton.setVisibility(View.GONE);
        } else if (onboardingView != null && onboardingView.getVisibility() != View.VISIBLE) {
            updateSwitchOrgButtonVisibility();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items follow optionsMenuEnabled; each lookup is null-checked because either item
        // may be absent from the current menu.
        if (menu.findItem(R.id.Menu_Preferences) != null) {
            menu.findItem(R.id.Menu_Preferences).setVisible(optionsMenuEnabled);
        }

        if (menu.findItem(R.id.wp_webview_home) != null) {
            menu.findItem(R.id.wp_webview_home).setVisible(optionsMenuEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.wp_webview_home) {
            // Home sends the current page's web view back to its start and restores the switch-org
            // button.
            serverAdapter.goHome(getSelectedServerIndex());
            updateSwitchOrgButtonVisibility();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps back in the current page's web view; the activity handles back only
        // when that web view cannot go back.
        if (!goBackInWebView()) {
            super.onBackPressed();
        }
    }
    @Override
    @Deprecated
    public Context getContext() {
        return IWPOnLoginListener.super.getContext();
    }

    @Override
    public Fragment getFragment() {
        // There is no fragment for the login listener, so it gets null here and this activity as
        // its fragment activity.
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return LoginActivity.this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The current page is rebuilt after a configuration change that this activity receives.
        serverAdapter.refreshPage(getSelectedServerIndex());
    }
    // endregion

    // region Pending web link
    @Override
    public void onExternalLinkDeclined() {
        // Declining or canceling only blanks the URL; onExternalLinkConfirmed is the one path that
        // opens it.
        pendingWebUrl = "";
    }

    @Override
    public void onExternalLinkCanceled() {
        pendingWebUrl = "";
    }

    @Override
    public void onExternalLinkConfirmed() {
        WebUtil.openInBrowser(this, pendingWebUrl);
        pendingWebUrl = "";
    }
    // endregion

    // region Pager stuff
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        //NO OP
    }

    @Override
    public void onPageSelected(int page) {
        // A deep linked server that is no longer pending is shown instead of the selected page
        if (deepLinkServer != null && !deepLinkPending){
            // The stored server is looked up by id because its position may have changed; clearing
            // deepLinkServer first makes this redirect happen once.
            int position = indexOfServerId(deepLinkServer.getIdentifier());
            deepLinkServer = null;
            if (position >= 0){
                selectedOrgIndex = position;
                showServerPage(position);
            }
            return;
        }

        // Nothing changes when the pager reports the page that is already selected.
        if (page != selectedOrgIndex) {
            // First, untint the last selected server
            int lastSelectedIndex = getSelectedServerIndex();
            // The old index comes from getSelectedServerIndex, which clamps a stale value, so the
            // old dot and page are found even after the list shrank.
            serverAdapter.deselectPage(lastSelectedIndex);
            ImageView lastDot = (ImageView)indicatorContainer.getChildAt(lastSelectedIndex);
            if (lastDot != null) {
                lastDot.setImageResource(R.drawable.wp_dot_indicator_empty);
            }

            // Updated before the second read, so selectedIndex equals page unless page is past the
            // end of the list.
            selectedOrgIndex = page;
            // Second, tint the newly selected server
            int selectedIndex = getSelectedServerIndex();
            ImageView dot = (ImageView)indicatorContainer.getChildAt(selectedIndex);
            if (dot != null) {
                dot.setImageResource(R.drawable.wp_dot_indicator_full);
            }
            WebServer server = servers.get(selectedIndex);
            // The new org is persisted as PrefOrgId and handed to the adapter as its page's
            // server.
            SharedPrefs.putString("PrefOrgId", server.getIdentifier());
            serverAdapter.selectPage(selectedIndex);
            serverAdapter.setServer(selectedIndex, server);
            serverAdapter.setKeyboardVisible(true, selectedIndex);

            applyServerColors(selectedIndex);

            // The adapter reloads its pages only when the server reports it needs a refresh.
            if (server.needsRefresh(this)) {
                serverAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // With one server there are no arrows to manage and no other page to drag to.
        if (servers.size() > 1) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING: {
                    //Don't show the arrow buttons while the pager is dragging
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                    //Warn the user when they start leaving the deep linked organization
                    if (deepLinkServer != null && deepLinkPending) {
                        // Warns only when the drag starts from the deep-linked org's own page;
                        // deepLinkPending is then cleared so it warns once.
                        WebServer currentServer = servers.get(getSelectedServerIndex());
                        if (currentServer.getIdentifier().equals(deepLinkServer.getIdentifier())) {
                            showWrongOrgDialog();
                            // No need to show the dialog again
                            deepLinkPending = false;
                        }
                    }
                    break;
                }
                case ViewPager.SCROLL_STATE_IDLE: {
                    //Show the arrow buttons as appropriate after the pager finishes changing pages
                    updateArrowVisibility(getSelectedServerIndex(), false);
                    break;
                }
                case ViewPager.SCROLL_STATE_SETTLING: {
                    //Don't show the arrow buttons while the pager is changing pages
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * arrowScroll moves the pager one page in the arrow's direction.
     */
    public void onArrowClicked(View view) {
        int id = view.getId();
        if (id == R.id.Login_LeftArrow) {
            pager.arrowScroll(View.FOCUS_LEFT);
        } else if (id == R.id.Login_RightArrow) {
            pager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    private boolean isWebViewShowing() {
        return serverAdapter != null && serverAdapter.isShowingWebView(getSelectedServerIndex());
    }

    /**
     * Lookup order is the cached value, then blank when the org does not save usernames (the
     * stored one is cleared), then the saved username, which is cached. A first call for a saving
     * org reads storage, later calls hit the map, which also holds edits from afterTextChanged; an
     * org that does not save is never cached, so it clears on every call.
     */
    public String getUsernameFor(WebServer server) {
        String username;
        //If we've already fetched the username for this org
        if (usernamesByServer.containsKey(server.getIdentifier())) {
            username = usernamesByServer.get(server.getIdentifier());
        } else if (!server.isSaveUsernameEnabled()) {
            //Or if we don't save usernames for this org
            server.clearSavedUsername();
            username = "";
        } else {
            //If we need to fetch the username
            username = server.getSavedUsername();
            usernamesByServer.put(server.getIdentifier(), username);
        }
        return username;
    }
    // endregion

    // region Logging in
    private void handleLoginActivityResult(int resultCode, Intent intent, IWPDeepLink deepLink) {
        // RESULT_OK clears the guard and opens the main activity with the optional deep link;
        // result code 10000 keeps the guard set and leaves the progress dialog up; any other code
        // clears both and goes to handleSecondaryLoginResult.
        if (resultCode == Activity.RESULT_OK) {
            //Remove the dimmed state
            dismissProgressDialog();
            loginInProgress.set(false);
            //Successful login, so go to main activity
            launchDeepLink(deepLink);
        } else if (resultCode == 10000) {
            loginInProgress.set(true);
        } else {
            //Remove the dimmed state
            dismissProgressDialog();
            loginInProgress.set(false);
            handleSecondaryLoginResult(intent);
        }
    }

    private void launchDeepLink(IWPDeepLink deepLink) {
        // Setting deepLinkInProgress makes loadData and canProceedWithLogin stand down while
        // the main activity starts.
        deepLinkInProgress = true;
        // The soft keyboard is hidden before leaving, and the deep-link tracking is cleared so it
        // cannot redirect pages afterwards.
        if (getCurrentFocus() != null) {
            InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        deepLinkPending = false;
        deepLinkServer = null;

        openMainActivity(this, deepLink);
    }

    /**
     * Attempts to log into mychart with a username and password, and alerts the user if any fields are empty
     * @param server the server to use
     */
    public void attemptLogin(final WebServer server, TextView userNameField, TextView passwordField) {
        // The username is trimmed and written back, while the password field is cleared before
        // validation, so any rejected attempt needs the password typed again. The server URL is
        // applied before any check.
        String username = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        applyServerUrl(server);

        userNameField.setText(username);
        passwordField.setText("");
        // Empty-field alerts name the field with the server's own label or the default.
        if (StringUtils.isNullOrEmpty(username)) {
            showAlert(R.string.wp_login_emptyfield, 0, false, server.getLoginIdLabelOrDefault(this));
            return;
        }
        if (StringUtils.isNullOrEmpty(password)) {
            showAlert(R.string.wp_login_emptyfield, 0, false, server.getLoginPwLabelOrDefault(this));
            return;
        }

        // getAndSet checks and claims the guard in one atomic step; a second tap during a running
        // login returns silently.
        if (loginInProgress.getAndSet(true)) {
            return; //Only allow one login attempt at a time.
        }
        focusedField = passwordField;

        // Orientation stays locked during the attempt and is set back to full sensor by the result
        // alert's buttons or when the result has no message.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showProgressDialog(getString(R.string.wp_loadingdialog_login));
        // The outcome returns to onActivityResult under request code 56446.
        AuthenticationService.login(this, username, password, server, 56446);
    }

    public void attemptTokenLogin(final WebServer server, String username, String sessionToken, boolean shouldSaveUserInformation) {
        // There is no field check here, so the caller must supply the token; onResume passes true
        // to save user information.
        applyServerUrl(server);

        if (loginInProgress.getAndSet(true)) {
            return; // Only allow one login attempt at a time.
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showProgressDialog(getString(R.string.wp_loadingdialog_login));
        AuthenticationService.loginWithToken(this, username, sessionToken, server, 56446, shouldSaveUserInformation);
    }

    public void attemptSecondaryLogin(WebServer server, String username, SecondaryLoginMethod secondaryLoginMethod, String secret, LoginViewHandler handler, LoginViewHandler.ViewHolder callback) {
        // A missing stored secret shows the method's own error, clears the org's passcode and
        // biometric settings and resets the login view through the handler kept from an earlier
        // attempt, if any; no login starts.
        if (StringUtils.isNullOrEmpty(secret)) {
            AlertDialogHelper.showError(
                    this,
                    secondaryLoginMethod == SecondaryLoginMethod.PASSCODE ?
                            getString(R.string.wp_login_alert_passcode_error) :
                            getString(R.string.wp_login_alert_biometric_error)
            );
            AppPreferences.clearPasscode(getContext(), server.getIdentifier());
            AppPreferences.clearBiometric(getContext(), server.getIdentifier());
            if (this.loginViewHandler != null) {
                this.loginViewHandler.resetLoginView(this.loginViewCallback, server);
            }
            return;
        }
        applyServerUrl(server);

        if (loginInProgress.getAndSet(true)) {
            return; //Only allow one login attempt at a time.
        }
        // Handler and callback are kept only after the guard is won, so handleSecondaryLoginResult
        // can reset or switch the view for this attempt.
        this.loginViewHandler = handler;
        this.loginViewCallback = callback;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showProgressDialog(getString(R.string.wp_loadingdialog_login));
        AuthenticationService.loginWithSecondaryMethod(this, username, secret, server, secondaryLoginMethod, 56446);
    }

    // endregion

    // region Server List stuff
    public void setOptionsMenuEnabled(boolean enabled) {
        optionsMenuEnabled = enabled;
    }

    public void setPagerAccessible(boolean enabled) {
        // When disabled, NO_HIDE_DESCENDANTS hides the pager and every page inside it from
        // accessibility services.
        serverAdapter.setAccessible(getSelectedServerIndex(), enabled);
        if (enabled) {
            pager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            pager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void setServerLocked(boolean locked) {
        serverAdapter.setLocked(getSelectedServerIndex(), locked);
    }

    public void updateForWebView(WebView webView, boolean locked) {
        // Only a web view with some visible area on screen locks or unlocks paging; locking also
        // hides both arrows through the override and fades out the dots. The action bar updates
        // either way.
        if (webView.getGlobalVisibleRect(new Rect())) {
            pager.setLocked(locked);

            updateArrowVisibility(getSelectedServerIndex(), locked);

            if (!locked) {
                AnimationUtil.fadeIn(this, indicatorContainer, -1);
            } else {
                AnimationUtil.fadeOut(this, indicatorContainer, -1);
            }
        }

        updateActionBar();
    }
    // endregion

    // region WebView Stuff
    public boolean goBackInWebView() {
        return serverAdapter.goBack(getSelectedServerIndex());
    }

    public int getSelectedServerIndex() {
        // Ensure we aren't trying to select something that doesn't exist anymore
        if (servers.size() > 0 && selectedOrgIndex >= servers.size()) {
            // For three servers and a stale index of 5 this returns 2. An empty list leaves the
            // index as it is, and a negative index is not corrected here.
            selectedOrgIndex = servers.size() - 1;
        }
        return selectedOrgIndex;
    }

    private void setupSwitchOrgButton() {
        switchOrgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreferredProviders();
            }
        });
        switchOrgButton.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        // Uniform auto-size text exists only from API level 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switchOrgButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
    }

    public void showSwitchOrganizationOnboarding() {
        // The current page is unlocked before the overlay is shown, anchored to the switch-org
        // button and the action bar.
        setServerLocked(false);
        SwitchOrganizationOnboardingView.show(getContext(), LoginActivity.this, switchOrgButton, actionBar);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The server name goes to the activity title, while the switch-org button always shows its
        // fixed label and tooltip.
        super.setTitle(title);
        if (switchOrgButton != null) {
            switchOrgButton.setText(R.string.wp_switch_organizations_button);
            TooltipCompat.setTooltipText(this.switchOrgButton, this.getString(R.string.wp_switch_organizations_button));
        }
    }

    // endregion

    // region Adapter textwatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit is cached under the current server id, which is why getUsernameFor returns
        // typed text after a page change; the adapter is told whether a non-blank username exists.
        String serverId = getCurrentServerId();
        usernamesByServer.put(serverId, s.toString());
        serverAdapter.setHasUsername(getSelectedServerIndex(), !StringUtils.isNullOrWhiteSpace(s.toString()));
    }

    // endregion

    // region Push Notification Orgid
    private String getCurrentServerId() {
        // Requires a non-empty servers list.
        return servers.get(getSelectedServerIndex()).getIdentifier();
    }

    private String getPushNotificationOrgId() {
        // When no org id can be pulled from the URL, the whole URL is used, so a bare org id
        // stored as the URL still matches.
        String result = PhonebookLoader.getOrgIdFromUrl(PendingDeepLink.getInstance().getUrl());
        if (StringUtils.isNullOrEmpty(result)) {
            result = PendingDeepLink.getInstance().getUrl();
        }
        return result;
    }

    private WebServer findServerById(String id) {
        for (int i = 0; i < servers.size(); i++) {
            // Matches the exact id or the id followed by '-' and any suffix; the first match wins.
            // For id ABC, ABC and ABC-2 match, ABCD does not.
            if (servers.get(i).getIdentifier().equals(id) || servers.get(i).getIdentifier().startsWith(id + "-")) {
                return servers.get(i);
            }
        }
        return null;
    }


    /**
     * Same matching as findServerById, returning the position, or -1 on no match.
     */
    private int indexOfServerId(String id) {
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getIdentifier().equals(id) || servers.get(i).getIdentifier().startsWith(id + "-")) {
                return i;
            }
        }
        return -1;
    }
// endregion

    // region Server list loading

    /**
     * Loads the list of servers to show on the login screen.
     */
    private void loadServerList() {
        // Cleared so isDataDisplayed reports false until onDataLoaded completes.
        orgsLoaded = false;

        // Branded builds outside phonebook mode always show just the custom server, save it as the
        // preferred list and finish loading at once.
        if (MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            needsOrgReload = false;
            updateActionBar();
            servers.clear();
            servers.add(WebServer.getCustomServer(this));
            ServerStorage.savePreferredServers(servers);
            onDataLoaded();
            return;
        }

        // A pending reload rebuilds from the cached ids through the phonebook; with no cached ids
        // the activity finishes.
        if (needsOrgReload) {
            needsOrgReload = false;
            if (!StringUtils.isNullOrWhiteSpace(preferredOrgsCache)) {
                List<String> orgIds = StringUtils.split(preferredOrgsCache, '^');
                loadServersByIds(orgIds);
            } else {
                finish();
            }
        } else if (servers.size() == 0) {
            // Only an empty list is filled from the launch intent; a restored list is reused as it
            // is.
            Intent extras = getIntent();
            ArrayList<WebServer> preferredOrgs = extras.getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");
            // In phonebook mode of submitted-app builds, the custom server is put in front of the
            // passed orgs.
            if (preferredOrgs != null && MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                preferredOrgs.add(0, WebServer.getCustomServer(LoginActivity.this));
            }
            // Without extras, the cached ids load asynchronously; an empty cache starts no load
            // and onDataLoaded is not called from here.
            if (preferredOrgs == null || preferredOrgs.isEmpty()) {
                //Load the orgs from preferences
                if (!StringUtils.isNullOrWhiteSpace(preferredOrgsCache)) {
                    List<String> orgIds = StringUtils.split(preferredOrgsCache, '^');
                    if (!orgIds.isEmpty()) {
                        loadServersByIds(orgIds);
                    }
                }
            } else {
                // Biometric availability is worked out only when exactly one org was passed.
                if (preferredOrgs.size() == 1) {
                    updateBiometricAvailability(preferredOrgs.get(0));
                }

                servers.addAll(preferredOrgs);
                //Also get the selected org for the server list
                int selectedOrg = extras.getIntExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", -1);
                // A passed index of 0 or more wins; the default of -1 means absent and keeps the
                // static index, which is raised to 0 if negative.
                if (selectedOrg >= 0) {
                    selectedOrgIndex = selectedOrg;
                } else if (selectedOrgIndex < 0) {
                    // Default to the first element if the saved value is out of range
                    selectedOrgIndex = 0;
                }
                // A passed username is stored for the selected server, so getUsernameFor returns
                // it for that page.
                int selected = getSelectedServerIndex();
                String username = extras.getStringExtra("mychart.prelogin.LoginActivity.Extras_UserName");
                if (!StringUtils.isNullOrWhiteSpace(username)) {
                    usernamesByServer.put(servers.get(selected).getIdentifier(), username);
                }

                onDataLoaded();
            }
        } else {
            onDataLoaded();
        }
    }

    private void loadServersByIds(final List<String> ids) {
        PhonebookLoader.load(
                this,
                new PhonebookLoader.ServerLoadCallback() {
                    @Override
                    public void onError(ServerError error) {
                        handleServerError(error);
                    }

                    @Override
                    public void onSuccess(ResultWrapper<WebServer> result) {
                        // Phonebook results are put back in the order of ids; results not in ids
                        // are dropped, and ids with no result leave gaps that are skipped. For ids
                        // [B, A] and results [A, B, C] the list becomes [B, A], after any custom
                        // server.
                        servers.clear();

                        //Convert list of IDs to list of Servers in the order of the IDs
                        int size = ids.size();
                        WebServer[] myArray = new WebServer[size];
                        for (WebServer server : result.getItems()) {
                            // indexOf needs an exact id match here, unlike the prefix match of
                            // indexOfServerId.
                            int index = ids.indexOf(server.getIdentifier());
                            if (index >= 0) {
                                myArray[index] = server;
                            }
                        }
                        // Submitted-app builds put the custom server first; unbranded builds of
                        // the custom web-server type put a new custom server first instead.
                        if (MyChartManager.isEpicSubmittedApp()) {
                            LoginActivity.this.servers.add(WebServer.getCustomServer(LoginActivity.this));
                        } else if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                            LoginActivity.this.servers.add(WebServer.createCustomServer(LoginActivity.this, "Custom Server", "Username", "Password"));
                        }

                        for (int i = 0; i < size; i++) {
                            WebServer server = myArray[i];
                            if (server != null) {
                                LoginActivity.this.servers.add(server);
                            }
                        }
                        onDataLoaded();
                    }
                }
        );
    }

    private void loadServersFromIntent(Intent data) {
        // Null data leaves the list untouched.
        if (data == null) {
            return;
        }

        ArrayList<WebServer> preferredOrgs = data.getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");
        servers.clear();
        if (preferredOrgs != null) {
            servers.addAll(preferredOrgs);
        }

        // The first entry is swapped for a fresh custom server so it reflects the current custom
        // server settings.
        if (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK && servers.size() > 0) {
            //Remove the custom server from the list
            servers.remove(0);
            //Insert a new custom server at the beginning
            servers.add(0, WebServer.getCustomServer(this));
        }

        //Also get the selected org for the server list
        selectedOrgIndex = data.getIntExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", 0);
        // The index defaults to 0 when absent, and negatives are raised to 0.
        if (selectedOrgIndex < 0) {
            //Default to the first element if the saved value is out of range
            selectedOrgIndex = 0;
        }
        // Pages are rebuilt here only when the list is already on screen; needsOrgReload is then
        // cleared so loadServerList does not fetch again.
        if (isDataDisplayed()) {
            onDataLoaded();

            //Now tell the adapter that the server list has changed
            serverAdapter.notifyDataSetChanged();
        }
        needsOrgReload = false;
    }

    // endregion

    // region Pending web link setter
    public void setPendingWebUrl(String pendingWebUrl_) {
        pendingWebUrl = pendingWebUrl_;
    }
    // endregion

    // region Utility
    private void updateArrowVisibility(int selectedIndex, boolean override) {
        // Override hides both arrows. Otherwise left hides on the first page and right on the
        // last: with three servers, index 2 shows left and hides right; with one server both hide.
        if (override || selectedIndex == 0) {
            AnimationUtil.fadeOut(this, leftArrow, -1);
        } else {
            AnimationUtil.fadeIn(this, leftArrow, -1);
        }

        if (override || selectedIndex >= servers.size() - 1) {
            AnimationUtil.fadeOut(this, rightArrow, -1);
        } else {
            AnimationUtil.fadeIn(this, rightArrow, -1);
        }
    }

    private void showWrongOrgDialog() {
        // Needs a pending deep link and deepLinkServer; the message differs for a
        // push-notification origin but names the org either way.
        DeepLinkContext context = DeepLinkManager.pendingDeepLink.getContext();
        String orgName = deepLinkServer.getName();

        AlertDialogHelper.showAlert(
                this,
                getString(R.string.wp_deeplink_wrong_org_selection_title),
                context == DeepLinkContext.PushNotification ? getString(R.string.wp_pn_wrong_org_selection_message, orgName) : getString(R.string.wp_deeplink_wrong_org_selection_message, orgName));
    }

    public static boolean isSamlLoggedInPage(WebView webView) {
        // A case-insensitive substring test on the current URL; a null web view or null URL gives
        // false.
        return webView != null && webView.getUrl() != null && webView.getUrl().toLowerCase().contains("samlloggedin");
    }

    private void applyServerColors(int currentServerIndex) {
        // Don't color anything if there are no servers in the list
        if (servers.isEmpty()) {
            return;
        }
        // Requires an index inside the list. Top, bottom and status bar colors all come from the
        // server's ServerColors.
        WebServer currentServer = servers.get(currentServerIndex);
        ServerColors colors = new ServerColors(LoginActivity.this, currentServer);
        int topColor = colors.getActionBarColor();
        int bottomColor = colors.getBackgroundColor();
        int titleColor = colors.getStatusBarColor();

        ActionBarUtil.setStatusBarColor(this, titleColor);

        if (actionBar != null) {
            // The first call creates and attaches the drawables; later calls animate them over 300
            // ms toward the new colors, while the status bar changes at once.
            if (topColorDrawable == null) {
                topColorDrawable = new ColorDrawable(topColor);
                bottomColorDrawable = new ColorDrawable(bottomColor);
                actionBar.setBackgroundDrawable(topColorDrawable);
                frameParent.setBackground(bottomColorDrawable);
            } else {
                int duration = 300;
                topColorAnimator = AnimationUtil.animateColor(topColorDrawable, topColorAnimator, topColor, duration);
                topColorAnimator.start();
                bottomColorAnimator = AnimationUtil.animateColor(bottomColorDrawable, bottomColorAnimator, bottomColor, duration);
                bottomColorAnimator.start();
            }
        }

        // Goes through the setTitle override, which also sets the switch-org button's label.
        setTitle(currentServer.getName());
    }

    /**
     * This static function takes a saved server index and a list of servers and applies them as extras to the passed
     * in login intent. If you are creating an intent to start LoginActivity, please use this method.
     * @param intent The intent to put extras into. Ideally, this is a Login intent.
     * @param selectedServerIndex The server index to pass in.
     * @param servers The list of servers to pass in
     */
    public static void putLoginExtras(Intent intent, int selectedServerIndex, ArrayList<WebServer> servers) {
        // These keys must match the ones read back in loadServerList, loadServersFromIntent and
        // hasPreferredOrgExtras.
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", selectedServerIndex);
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs", servers);
    }

    private static Intent newLoginIntent(Activity activity) {
        return new Intent(activity, LoginActivity.class);
    }

    public static Intent createIntent(Activity activity, int selectedServerIndex, ArrayList<WebServer> servers) {
        Intent intent = newLoginIntent(activity);
        putLoginExtras(intent, selectedServerIndex, servers);
        return intent;
    }

    /**
     * Tracks whether the soft keyboard is showing.
     */
    @Override
    public void onGlobalLayout() {
        //Only care if there's servers
        if (servers.size() > 0) {

            // A height gap above 100 px between root view and frame counts as the keyboard. Root
            // 1920 and frame 1100 give 820, so it is shown; frame 1850 gives 70, so it is hidden.
            int heightDiff = frameParent.getRootView().getHeight() - frameParent.getHeight();
            if (heightDiff > 100 && !keyboardVisible) { // keyboard is now shown
                keyboardVisible = true;
                serverAdapter.setKeyboardVisible(true, getSelectedServerIndex());
            } else if (heightDiff <= 100 && keyboardVisible) { // keyboard is now hidden
                keyboardVisible = false;
                serverAdapter.setKeyboardVisible(false, getSelectedServerIndex());
            }
        }
    }
    // endregion

    // region Utility
    /**
     * Determines whether or not we can continue with the log in process
     * Returns `false` if
     *  - the activity is finishing
     *  - if there are no preferredOrgs
     *  - if a deep link is in progress
     *  - if EULA is not accepted
     *  - if a login is in progress
     */
    private boolean canProceedWithLogin(boolean shouldUsePreloadedOrgs) {
        // Checks short-circuit in order, and hasPreferredOrgs may refresh preferredOrgsCache as a
        // side effect.
        return !isFinishing()
                && hasPreferredOrgs(shouldUsePreloadedOrgs)
                && !deepLinkInProgress
                && (eulaAccepted || MyChartManager.isSelfSubmittedApp())
                && !loginInProgress.get();
    }

    private boolean hasPreferredOrgs(boolean shouldUsePreloadedOrgs) {
        // Storage is reread when the caller asks or the cache is blank; any non-empty id string
        // then counts as having orgs.
        if (shouldUsePreloadedOrgs || StringUtils.isNullOrWhiteSpace(preferredOrgsCache)) {
            preferredOrgsCache = ServerStorage.getPreferredOrgIds();
        }
        return preferredOrgsCache.length() > 0;
    }

    private void showServerPage(int index) {
        // Clearing the push URL stops a later resume from selecting that org again. One dot is
        // rebuilt per server with the selected one full; a single server hides the dots.
        PendingDeepLink.getInstance().clearUrl();
        indicatorContainer.removeAllViews();
        if (servers.size() > 1) {
            indicatorContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < servers.size(); i++) {
                ImageView imageView = new ImageView(this);
                if (i == index) {
                    imageView.setImageResource(R.drawable.wp_dot_indicator_full);
                } else {
                    imageView.setImageResource(R.drawable.wp_dot_indicator_empty);
                }

                // The density is cast to int before doubling, so density 2.75 gives 2 and a
                // padding of 4 px.
                int padding = (int)getResources().getDisplayMetrics().density * 2;
                imageView.setPadding(padding,padding,padding,padding);
                indicatorContainer.addView(imageView);
            }
        } else {
            indicatorContainer.setVisibility(View.GONE);
        }
        // Setting the adapter again rebuilds the pages from the current list; the pager then jumps
        // without animation, and the index must be inside the list.
        pager.setAdapter(serverAdapter);
        pager.setCurrentItem(index, false);
        SharedPrefs.putString("PrefOrgId", servers.get(index).getIdentifier());
        updateArrowVisibility(index, false);
        applyServerColors(index);
        // The first page shown while a deep link is pending becomes deepLinkServer, which
        // onPageScrollStateChanged guards.
        if (deepLinkPending && deepLinkServer == null) {
            deepLinkServer = servers.get(index);
        }
    }

    protected void setSkipKeypad(boolean value) {
        skipKeypad = value;
    }

    protected void setBiometricLoginAvailable(boolean value) {
        biometricLoginAvailable = value;
    }

    protected boolean isSkipKeypad() {
        return skipKeypad;
    }

    protected boolean isBiometricLoginAvailable() {
        return biometricLoginAvailable;
    }

    /**
     * @return true when the preferred orgs extra contains data.
     */
    private boolean hasPreferredOrgExtras(Intent data) {
        // Null data or an empty or missing list gives false.
        if (data == null) {
            return false;
        } else {
            ArrayList<WebServer> preferredOrgs = data.getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");
            return preferredOrgs != null && preferredOrgs.size() > 0;
        }
    }

    private void showLoginResultAlert(AuthenticationService.LoginResult result) {
        // Title and message come from the result. Failed with a password recovery URL offers Try
        // Again and Reset Password, using the server's labels; AppVersionTooLow offers an update
        // in the store and Cancel.
        WebServer webserver = servers.get(getSelectedServerIndex());
        String alertTitle = result.getErrorTitle(this);
        String alertMessage = result.getErrorMessage(this);
        String positiveButtonText = getString(R.string.wp_generic_ok);
        String negativeButtonText = "";

        // Failed without a recovery URL keeps the result's own message and a single OK.
        if (result == AuthenticationService.LoginResult.Failed) {
            // Username/password
            if (!StringUtils.isNullOrWhiteSpace(webserver.getPasswordRecoveryUrl())) {
                alertMessage = getString(R.string.wp_alert_message_wrong_password_canresetpassword, webserver.getLoginIdLabelOrDefault(this), webserver.getLoginPwLabelOrDefault(this));
                positiveButtonText = getString(R.string.wp_login_alert_tryagain);
                negativeButtonText = getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, webserver.getLoginPwLabelOrDefault(this));
            }
        } else if (result == AuthenticationService.LoginResult.AppVersionTooLow) {
            positiveButtonText = getString(R.string.wp_login_updateinappstore);
            negativeButtonText = getString(R.string.wp_generic_button_title_cancel);
        }

        if (StringUtils.isNullOrWhiteSpace(alertMessage)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            AlertUtil.AlertDialogFragment alertDialog = AlertUtil.makeAlert(this, webserver, alertTitle, alertMessage, false);
            if (!StringUtils.isNullOrWhiteSpace(positiveButtonText)) {
                alertDialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only AppVersionTooLow opens the store; every button unlocks orientation
                        // when pressed.
                        if (result == AuthenticationService.LoginResult.AppVersionTooLow) {
                            AppLauncher.openAppStore(LoginActivity.this);
                        }

                        //Now that the alert has been closed, we allow orientation changes again
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                });
            }

            if (!StringUtils.isNullOrWhiteSpace(negativeButtonText)) {
                alertDialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result == AuthenticationService.LoginResult.Failed) {
                            openAccountManagement(AccountManagementWebViewActivity.AcctManagementType.ResetPassword);
                        }
                        //Now that the alert has been closed, we allow orientation changes again
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                });
            }
            // A blank message skips the alert, and the branch above unlocks orientation instead.
            alertDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void handleSecondaryLoginResult(Intent intent) {
        // The locale is reapplied except in submitted-app builds, and focus returns to the field
        // used in the last password attempt.
        if (!MyChartManager.isEpicSubmittedApp()) {
            LocaleUtil.applyAppLocale(getResources());
        }

        if (focusedField != null) {
            focusedField.requestFocus();
        }
        AuthenticationService.LoginResult result = AuthenticationService.getLoginResult(intent);
        // Secondary-login errors reset the login view; an expired secondary password switches to
        // the password view; an expired password clears the org's passcode and biometric settings;
        // max attempts with a reset option opens account management and skips the alert. Other
        // results only show the alert.
        switch (result) {
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginDeviceNotFound:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginUnknownError: {
                resetSecondaryLogin();
                break;
            }
            case SecondaryLoginPasswordExpired: {
                if (loginViewHandler != null && loginViewCallback != null) {
                    loginViewHandler.showLoginView(
                            loginViewCallback,
                            LoginViewHandler.LoginViewType.PASSWORD
                    );
                }
                break;
            }
            case MaxAttemptsExceededCanResetPassword: {
                openAccountManagement(AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded);
                //Return early here to avoid showing the standard error alert
                return;
            }
            case PasswordExpired: {
                WebServer server = servers.get(getSelectedServerIndex());
                AppPreferences.clearPasscode(getContext(), server.getIdentifier());
                AppPreferences.clearBiometric(getContext(), server.getIdentifier());
                if (loginViewHandler != null && loginViewCallback != null) {
                    loginViewHandler.resetLoginView(loginViewCallback, server);
                }
                break;
            }
        }
        showLoginResultAlert(result);
    }

    private void resetSecondaryLogin() {
        // Uses the handler and callback kept by attemptSecondaryLogin.
        WebServer server = servers.get(this.getSelectedServerIndex());
        loginViewHandler.resetLoginView(loginViewCallback, server);
    }

    private void openAccountManagement(AccountManagementWebViewActivity.AcctManagementType acctManagementType) {
        // makeIntent may return null, and then nothing opens.
        Intent intent = AccountManagementWebViewActivity.makeIntent(this, servers.get(getSelectedServerIndex()), acctManagementType);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void consumeTokenLoginUri() {
        if (DeepLinkManager.pendingDeepLink == null || StringUtils.isNullOrWhiteSpace(DeepLinkManager.pendingDeepLink.getUrl())) {
            return;
        }
        String loginUrl = DeepLinkManager.pendingDeepLink.getUrl();

        if (StringUtils.isNullOrWhiteSpace(loginUrl)) {
            return;
        }

        // Parameter names match in any case, and each value is decoded again with Uri.decode after
        // getQueryParameter.
        Uri uri = Uri.parse(loginUrl);
        if (uri != null) {
            final String host = uri.getHost();
            if (StringUtils.isNullOrEmpty(host)) {
                return;
            }
            if (!StringUtil.equalsIgnoreCase(host, "tokenlogin")) {
                return;
            }

            // federatedlogout defaults to true; any value other than true, in any case, clears the
            // external logout URL, even when the link lacks a token.
            boolean federatedLogout = true;
            String orgId = null;
            String username = null;
            String authToken = null;

            Set<String> parameters = uri.getQueryParameterNames();
            for (String paramName : parameters) {
                if (StringUtil.equalsIgnoreCase(paramName, "username")) {
                    username = Uri.decode(uri.getQueryParameter(paramName));
                } else if (StringUtil.equalsIgnoreCase(paramName, "authtoken")) {
                    authToken = Uri.decode(uri.getQueryParameter(paramName));
                } else if (StringUtil.equalsIgnoreCase(paramName, "orgid")) {
                    orgId = Uri.decode(uri.getQueryParameter(paramName));
                } else if (StringUtil.equalsIgnoreCase(paramName, "federatedlogout")) {
                    federatedLogout = Boolean.parseBoolean(uri.getQueryParameter(paramName));
                }
            }

            if (!federatedLogout) {
                SamlSessionManager.clearExternalLogoutUrl();
            }

            // Without both a token and an org id the link stays pending and is not consumed.
            if (StringUtils.isNullOrWhiteSpace(authToken) || StringUtils.isNullOrWhiteSpace(orgId)) {
                return;
            }

            //We have what we need, so set the member variables and mark the pending deep link as consumed
            pendingUsername = username;
            pendingAuthToken = authToken;
            pendingOrgId = orgId;
            // Consume the deep link
            DeepLinkManager.pendingDeepLink = null;
        }
    }

    private void updateBiometricAvailability(WebServer webServer) {
        // Biometric login counts as available only if the org allows secondary login, the device
        // supports biometrics, and secondary login is enabled and not locked for this org.
        if (!webServer.isSecondaryLoginDisabled() && BiometricUtils.isBiometricAvailable(this) && AppPreferences.isSecondaryLoginEnabled(webServer.getIdentifier()) && !AppPreferences.isSecondaryLoginLocked(webServer.getIdentifier())) {
            biometricLoginAvailable = true;
        } else {
            biometricLoginAvailable = false;
        }
    }

    /**
     * Sets the server's URL on MyChartManager.
     */
    private void applyServerUrl(WebServer server) {
        // Every attempt method calls this before it takes the login guard.
        MyChartManager.setServerUrl(server.getUrl());
    }

    /**
     * Opens the preferred providers screen.
     */
    public void openPreferredProviders() {
        // Don't allow explicitly switching organizations if the app is in branded mode.
        if (!MyChartManager.isBrandedApp() || WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            // Branded builds outside phonebook mode ignore the request. Clearing restoredFromState
            // lets onCreate's later skip-login check treat this instance as fresh; the result
            // returns under code 2.
            Intent preferredProviders = new Intent(LoginActivity.this, PreferredProvidersActivity.class);
            restoredFromState = false;
            startActivityForResult(preferredProviders, 2);
        }
    }

    private void updateSwitchOrgButtonVisibility() {
        // Only ever shows the button; hiding happens elsewhere.
        if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
            switchOrgButton.setVisibility(View.VISIBLE);
        }
    }

    private void showEula() {
        Intent intent = new Intent(this, EulaActivity.class);
        // The result returns under request code 3; cancel finishes the activity.
        startActivityForResult(intent, 3);
    }

    public static void openMainActivity(Activity activity, IWPDeepLink deepLink) {
        Intent intent = MyChartManager.getMainActivityIntentInternal(activity, deepLink);
        // NEW_TASK with CLEAR_TASK makes the main activity the root of a fresh task, and the
        // calling activity is finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void loadPushNotificationServer() {
        // If no url has been set then skip checking for pn server.
        if (StringUtils.isNullOrEmpty(PendingDeepLink.getInstance().getUrl())) {
            return;
        }
        // The org id is read once, before the asynchronous load, and the callback compares against
        // it.
        final String pushNotificationOrgId = getPushNotificationOrgId();
        PhonebookLoader.load(
                this,
                new PhonebookLoader.ServerLoadCallback() {
                    @Override
                    public void onError(ServerError error) {
                        // On failure the current page is shown if there is any server.
                        if (!servers.isEmpty()) {
                            showServerPage(getSelectedServerIndex());
                        }
                    }

                    @Override
                    public void onSuccess(ResultWrapper<WebServer> result) {
                        boolean serverFound = false;
                        // See if we find a server with a matching org id in the results of
                        // a server reload.
                        for (WebServer server : result.getItems()) {
                            // Exact id match here. A found org not yet listed is appended, saved
                            // as preferred, the cache refreshed and shown as the last page; one
                            // already listed shows nothing from here.
                            if (server.getIdentifier().equals(pushNotificationOrgId)) {
                                serverFound = true;
                                if (!servers.contains(server)) {
                                     servers.add(server);
                                     ServerStorage.addPreferredOrgId(server.getIdentifier());
                                     preferredOrgsCache = ServerStorage.getPreferredOrgIds();
                                     //Now that we've reloaded the servers, we need to reload the ViewPager
                                     selectedOrgIndex = servers.size() - 1;
                                     showServerPage(selectedOrgIndex);

                                }
                                break;
                            }
                        }
                        //If we didn't find the server update the current index
                        if (!serverFound && servers.size() > 0) {
                            // A miss falls back to the first page.
                            selectedOrgIndex = 0;
                            showServerPage(selectedOrgIndex);
                        }
                    }
                }
        );
     }

    private boolean selectPushNotificationOrg() {
        // Uses prefix matching, so a push org id also selects a server whose id has a dash suffix.
        final int serverToDisplay = indexOfServerId(getPushNotificationOrgId());
        // If there's a server that matches the org id from a push notification then
        // make sure we select that one on the login screen.
        if (serverToDisplay >= 0) {
            selectedOrgIndex = serverToDisplay;
            showServerPage(serverToDisplay);
            return true;
        }

        return false;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Submitted-app builds apply the app locale: from API 24 by wrapping the context, before
        // that by updating it in place.
        if (MyChartManager.isEpicSubmittedApp()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.attachBaseContext(LocaleUtil.wrapWithLocale(context));
            } else {
                LocaleUtil.updateLocale(context);
                super.attachBaseContext(context);
            }
        } else {
            super.attachBaseContext(context);
        }
    }
    // endregion

    // Used to differentiate which secondary login method was used
    public enum SecondaryLoginMethod {
        /**
         * Each constant carries an int code that toSecondaryLoginMethod maps back to the constant.
         */
        UNKNOWN(0),
        PASSCODE(1),
        BIOMETRIC(2);

        private int _value;

        SecondaryLoginMethod(int value) {
            this._value = value;
        }

        /**
         * A linear search over values(); any code with no constant, such as 7, maps to UNKNOWN.
         */
        public static SecondaryLoginMethod toSecondaryLoginMethod(int value) {
            for (SecondaryLoginMethod loginType : SecondaryLoginMethod.values()) {
                if (loginType.getIntValue() == value) {
                    return loginType;
                }
            }
            return UNKNOWN;
        }

        int getIntValue() {
            return this._value;
        }
    }
}
