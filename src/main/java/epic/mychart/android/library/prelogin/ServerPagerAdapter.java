/*
 * Supplies the pages of a ViewPager on the login screen, one for each server in the list given to
 * the constructor. Each page is a Page that inflates its layout once and is then bound to a
 * WebServer. Pages live in a SparseArray by position from instantiateItem until destroyItem, and
 * the public methods taking an index act only on a page found there, so calls for a position not
 * currently instantiated do nothing. Button and link actions go back to the LoginActivity. One
 * LoginViewHandler, shared by all pages, picks the password, passcode or biometric controls
 * through the page's showLoginViewType.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusView;

import java.util.ArrayList;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The login screen's pages, one an organization: its name and a login form (the password, or this
 * device's biometric login or passcode when one is set up), or the organization's own login web page when it has one,
 * and the COVID-19 status before login where the device holds access to it.
 */
public class ServerPagerAdapter extends PagerAdapter {
    private final LoginActivity activity;
    private final ArrayList<WebServer> servers;
    /**
     * Live pages by adapter position: an entry is added in instantiateItem and removed in
     * destroyItem, so it holds only the pages the pager currently keeps.
     */
    private final SparseArray<Page> pages = new SparseArray<>();
    /**
     * One handler serves every page; each call passes the page it acts on.
     */
    private final LoginViewHandler loginViewHandler = new LoginViewHandler();

    public ServerPagerAdapter(LoginActivity activity, ArrayList<WebServer> servers) {
        this.activity = activity;
        this.servers = servers;
    }

    /**
     * One organization's page.
     */
    private final class Page implements LoginViewHandler.ViewHolder {
        final View root;
        final TextView name;
        final EditText username;
        final EditText password;
        final CheckBox remember;
        final Button login;
        final View passwordGroup;
        final View passcodeGroup;
        final EditText passcode;
        final Button passcodeLogin;
        final Button biometricLogin;
        final View usePassword;
        final WebView web;
        final ViewGroup covid;
        /**
         * Null until bind runs. The listeners below read this field when clicked, not when set, so
         * after a rebind they act on the new server.
         */
        WebServer server;
        /**
         * Built lazily in showCovidStatus and kept across rebinds to the same server, so the
         * COVID-19 status model lives on; bind drops it when the server object changes.
         */
        OrganizationLogin organizationLogin;

        /**
         * A page must be bound before any of its buttons is used, because the listeners read
         * server; instantiateItem binds each page right after building it.
         */
        Page(ViewGroup container) {
            root = LayoutInflater.from(activity).inflate(R.layout.wp_login_page, container, false);
            name = root.findViewById(R.id.wp_login_page_org);
            username = root.findViewById(R.id.wp_login_page_username);
            password = root.findViewById(R.id.wp_login_page_password);
            remember = root.findViewById(R.id.wp_login_page_remember);
            login = root.findViewById(R.id.wp_login_page_button);
            passwordGroup = root.findViewById(R.id.wp_login_page_password_group);
            passcodeGroup = root.findViewById(R.id.wp_login_page_passcode_group);
            passcode = root.findViewById(R.id.wp_login_page_passcode);
            passcodeLogin = root.findViewById(R.id.wp_login_page_passcode_button);
            biometricLogin = root.findViewById(R.id.wp_login_page_biometric_button);
            usePassword = root.findViewById(R.id.wp_login_page_use_password);
            web = root.findViewById(R.id.wp_login_page_web);
            covid = root.findViewById(R.id.wp_login_page_covid);
            // The activity itself listens to edits of the username.
            username.addTextChangedListener(activity);
            login.setOnClickListener(v -> activity.attemptLogin(server, username, password));
            remember.setOnCheckedChangeListener((v, checked) -> server.setSaveUsernameEnabled(checked));
            passcodeLogin.setOnClickListener(v -> {
                // Looks up the device key stored for this server and the typed passcode; a null
                // result is sent as an empty string.
                String key = AppPreferences.getDeviceKeyForPasscode(server.getIdentifier(), passcode.getText().toString());
                activity.attemptSecondaryLogin(server, username.getText().toString().trim(), LoginActivity.SecondaryLoginMethod.PASSCODE,
                        key == null ? "" : key, loginViewHandler, this);
                // If the attempt leaves passcode login unavailable for the server, the handler
                // resets the page's login controls.
                if (!server.isPasscodeLoginAvailable()) {
                    loginViewHandler.resetLoginView(this, server);
                }
            });
            // The biometric prompt runs first, and the stored secondary-login token is sent only
            // from its callback.
            biometricLogin.setOnClickListener(v -> BiometricUtils.authenticate(activity, server.getName(), () ->
                    activity.attemptSecondaryLogin(server, username.getText().toString().trim(), LoginActivity.SecondaryLoginMethod.BIOMETRIC,
                            AppPreferences.getSecondaryLoginToken(server.getIdentifier()), loginViewHandler, this)));
            usePassword.setOnClickListener(v -> loginViewHandler.showLoginView(this, LoginViewHandler.LoginViewType.PASSWORD));
            web.getSettings().setJavaScriptEnabled(true);
            // Every link followed inside the page goes through handleWebLink; true keeps the
            // WebView from loading it.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleWebLink(url);
                }
            });
        }

        void bind(WebServer server) {
            // A different server object means the COVID-19 model kept for the old one no longer
            // applies.
            if (this.server != server) {
                organizationLogin = null;
            }
            this.server = server;
            name.setText(server.getName());
            username.setHint(server.getLoginIdLabelOrDefault(activity));
            password.setHint(server.getLoginPwLabelOrDefault(activity));
            username.setText(activity.getUsernameFor(server));
            // The checkbox listener writes the checked state to server, so server is assigned
            // first; in this order the new server is given back its own value.
            remember.setChecked(server.isSaveUsernameEnabled());
            loginViewHandler.showFirstLoginView(this, server, activity);
            // With a custom login URL the WebView is shown and the form hidden; without one, the
            // reverse.
            boolean webLogin = server.hasCustomLoginUrl(activity);
            web.setVisibility(webLogin ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.wp_login_page_form).setVisibility(webLogin ? View.GONE : View.VISIBLE);
            if (webLogin) {
                // The URL is loaded on every bind, so refreshPage returns the web login to its
                // start.
                web.loadUrl(server.getCustomLoginUrl(activity));
            }
            showCovidStatus();
        }

        /**
         * The COVID-19 status before login, when the app says that the device holds access to it
         * for the organization and the username of the page; the live model is kept with the
         * organization's login, so that the page's next view goes on with it.
         */
        private void showCovidStatus() {
            // Cleared first so a rebind never leaves an earlier status view behind; every early
            // return below leaves the area empty.
            covid.removeAllViews();
            IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            IMyChartRefComponentAPI app = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            IInfectionControlComponentAPI infection = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            // A missing component, or no restricted PreloginCovidStatus token for this server,
            // ends here with nothing shown and the session store untouched.
            if (auth == null || app == null || infection == null
                    || !auth.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, server.getIdentifier())) {
                return;
            }
            // The server and trimmed username go into the session store before the access check,
            // which is given neither of them.
            SessionStore.setServer(activity, server);
            SessionStore.setPatientUsername(username.getText().toString().trim());
            if (!app.hasPreloginCovidStatusAccess()) {
                return;
            }
            // Created once per bound server and reused by later binds of the same server.
            if (organizationLogin == null) {
                organizationLogin = OrganizationLogin.getInstance(activity, server, Locale.getDefault().toLanguageTag(), null);
            }
            // The view starts from the model kept earlier, or from the new login's model on the
            // first pass.
            View view = infection.createInfectionControlViewForActivity(activity, activity, server, server.getTheme(), organizationLogin.getPreloginCovidLiveModel());
            // Only a PreloginCovidStatusView exposes a live model; it is saved back so the next
            // bind continues from it, while any other view is added without saving anything.
            if (view instanceof PreloginCovidStatusView) {
                organizationLogin.setPreloginCovidLiveModel(((PreloginCovidStatusView) view).getLiveModel());
            }
            covid.addView(view);
        }

        @Override
        public void showLoginViewType(LoginViewHandler.LoginViewType type) {
            // For each type exactly one of the three groups is visible, and the use-password link
            // shows only when the password group does not; e.g. PASSCODE shows the passcode group
            // and the link and hides the other two.
            passcodeGroup.setVisibility(type == LoginViewHandler.LoginViewType.PASSCODE ? View.VISIBLE : View.GONE);
            biometricLogin.setVisibility(type == LoginViewHandler.LoginViewType.BIOMETRIC ? View.VISIBLE : View.GONE);
            passwordGroup.setVisibility(type == LoginViewHandler.LoginViewType.PASSWORD ? View.VISIBLE : View.GONE);
            usePassword.setVisibility(type == LoginViewHandler.LoginViewType.PASSWORD ? View.GONE : View.VISIBLE);
            // Any typed passcode is cleared on every switch of controls.
            passcode.setText("");
        }
    }

    /**
     * A link of an organization's login page: the app's own links go to the deep-link code, and a
     * page of another site leaves the app only if the user agrees.
     */
    private boolean handleWebLink(String url) {
        Uri uri = Uri.parse(url);
        // Any scheme starting with epichttp goes to the deep-link component, whose answer becomes
        // the return value; with no component the answer is false.
        if (uri.getScheme() != null && uri.getScheme().startsWith("epichttp")) {
            IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            return deepLinks != null && deepLinks.handleDeepLink(activity, url, null, null);
        }
        // False hands the URL back to the WebView, so a link WebUtil does not count as external
        // loads inside the page.
        if (!WebUtil.isExternalUrl(url, null)) {
            return false;
        }
        // Stored before the dialog so the activity's confirm, decline and cancel callbacks know
        // which URL is meant.
        activity.setPendingWebUrl(url);
        // The message is built from the URL and the app's name.
        AlertDialogHelper.showConfirmDialog(activity, null, activity.getString(R.string.wp_web_gotobrowser, url, activity.getString(R.string.app_name)),
                activity.getString(R.string.wp_web_yes), activity.getString(R.string.wp_web_no), new AlertDialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        activity.onExternalLinkConfirmed();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        activity.onExternalLinkDeclined();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).setOnCancelListener(dialog -> activity.onExternalLinkCanceled());
        // True whether or not the user agrees: the WebView never loads an external URL itself.
        return true;
    }

    @Override
    public int getCount() {
        // One page for each server in the list given to the constructor.
        return servers.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The object is the Page that instantiateItem returned.
        return view == ((Page) object).root;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new Page every time: nothing carries over from a destroyed one, so its typed text and
        // COVID-19 model start afresh.
        Page page = new Page(container);
        page.bind(servers.get(position));
        container.addView(page.root);
        // Registered so the index-based methods below can reach it; put replaces any earlier page
        // at the same position.
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(((Page) object).root);
        // From here on, calls for this index do nothing until the pager instantiates it again.
        pages.remove(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the pager that no page keeps its position, so notifyDataSetChanged destroys and
        // re-creates every page from the list.
        return POSITION_NONE;
    }

    public void setServer(int index, WebServer server) {
        Page page = pages.get(index);
        // Only a different server object rebinds, and bind then drops the page's
        // organizationLogin.
        if (page != null && page.server != server) {
            page.bind(server);
        }
    }

    public void refreshPage(int index) {
        Page page = pages.get(index);
        if (page != null) {
            // Rebinding the same server keeps organizationLogin, so the COVID-19 status carries
            // on, while the username is reset to the activity's value and a web login reloads.
            page.bind(page.server);
        }
    }

    public void selectPage(int index) {
        Page page = pages.get(index);
        if (page != null) {
            // Only the login controls are reset; the rest of the page stays as bound.
            loginViewHandler.showFirstLoginView(page, page.server, activity);
        }
    }

    /**
     * Leaves the page: what was typed as a password or passcode is forgotten.
     */
    public void deselectPage(int index) {
        Page page = pages.get(index);
        if (page != null) {
            // The typed secrets are wiped as the page is left, and focus leaves every field.
            page.password.setText("");
            page.passcode.setText("");
            page.root.clearFocus();
        }
    }

    /**
     * Shows the keyboard for the page's first empty field, or hides it.
     */
    public void setKeyboardVisible(boolean visible, int index) {
        Page page = pages.get(index);
        // A missing page, or one showing the web login in place of the form, is left alone.
        if (page == null || isShowingWebView(index)) {
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Picks the first step still to do: an empty username takes focus; otherwise the
            // passcode field when its group is visible; otherwise the password field.
            View field = page.username.length() == 0 ? page.username : page.passcodeGroup.getVisibility() == View.VISIBLE ? page.passcode : page.password;
            field.requestFocus();
            keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding needs only the window token of the page's root.
            keyboard.hideSoftInputFromWindow(page.root.getWindowToken(), 0);
        }
    }

    public void setHasUsername(int index, boolean hasUsername) {
        Page page = pages.get(index);
        if (page != null) {
            // Both secondary logins send the username, so they are off while there is none.
            page.passcodeLogin.setEnabled(hasUsername);
            page.biometricLogin.setEnabled(hasUsername);
        }
    }

    public void setAccessible(int index, boolean accessible) {
        Page page = pages.get(index);
        if (page != null) {
            // NO_HIDE_DESCENDANTS hides the page and everything in it from accessibility services;
            // AUTO returns it to the default.
            page.root.setImportantForAccessibility(accessible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * While locked, as during a login, the page's fields and buttons don't take input.
     */
    public void setLocked(int index, boolean locked) {
        Page page = pages.get(index);
        if (page != null) {
            // These seven views are enabled or disabled together; unlocking enables each of them.
            for (View view : new View[]{page.username, page.password, page.remember, page.login, page.passcode, page.passcodeLogin, page.biometricLogin}) {
                view.setEnabled(!locked);
            }
        }
    }

    public boolean isShowingWebView(int index) {
        Page page = pages.get(index);
        // A missing page counts as not showing the web view.
        return page != null && page.web.getVisibility() == View.VISIBLE;
    }

    /**
     * Goes back a page in the organization's login web page; false when there is none to go back to.
     */
    public boolean goBack(int index) {
        Page page = pages.get(index);
        // True only when the page exists, shows its web login and has history to go back through.
        if (page != null && isShowingWebView(index) && page.web.canGoBack()) {
            page.web.goBack();
            return true;
        }
        return false;
    }

    /**
     * Shows the organization's login web page from its start again.
     */
    public void goHome(int index) {
        Page page = pages.get(index);
        if (page != null && isShowingWebView(index)) {
            // Reloads the custom login URL; a page showing the form is left as it is.
            page.web.loadUrl(page.server.getCustomLoginUrl(activity));
        }
    }
}
