package com.brivitra.patientengagement.authentication.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.DefaultIconLoginMethod;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.brivitra.patientengagement.authentication.login.utilities.LoginActionHelper;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginCache;
import com.brivitra.patientengagement.authentication.login.views.UsernameAndLoginContainer;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.api.authentication.IWPOnLoginListener;
import epic.mychart.android.library.api.general.IWPDeepLink;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.ServerStorage;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * The authentication component's login screen: the branded page of the organization the user
 * chose last among their organizations (its colours, background, banner, other login methods and
 * support links) holding the username and password form. A login from it goes on as the app's
 * login screen's does: the terms to accept, then the main screen. A user who has not accepted the
 * licence agreement, or has no organizations, is handed to the app's login screen, which asks for
 * the agreement and has them choose one.
 */
public class OrganizationLoginActivity extends AppCompatActivity implements IWPOnLoginListener {
    private static final int REQUEST_LOGIN = 1;
    private OrganizationLogin login;

    /**
     * Shows the page again when it is loaded afresh, and goes on from a login or says why it failed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OrganizationLoginCache.LOGIN_STORED_ACTION.equals(intent.getAction())) {
                showPage();
                return;
            }
            AuthenticationService.LoginResult result = AuthenticationService.LoginResult.valueOf(intent.getStringExtra(LoginHelper.EXTRA_LOGIN_RESULT));
            if (result == AuthenticationService.LoginResult.Success) {
                AuthenticationService.continueLogin(OrganizationLoginActivity.this, REQUEST_LOGIN);
            } else {
                AlertDialogHelper.showAlert(OrganizationLoginActivity.this, result.getErrorTitle(context), result.getErrorMessage(context));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> orgIds = ServerStorage.getOrganizationIds();
        // The app's login screen asks for the licence agreement first, and has the user choose an
        // organization
        if (orgIds.isEmpty() || (!SharedPrefs.getBoolean("Preference_EULAAccepted_01", false) && !MyChartManager.isSelfSubmittedApp())) {
            openAppLogin();
            return;
        }
        String lastOrgId = SharedPrefs.getString("PrefOrgId", "");
        String orgId = orgIds.contains(lastOrgId) ? lastOrgId : orgIds.get(0);
        setContentView(R.layout.wp_organization_login);
        IntentFilter filter = new IntentFilter(LoginHelper.LOGIN_BROADCAST_ACTION);
        filter.addAction(OrganizationLoginCache.LOGIN_STORED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        PhonebookLoader.load(this, new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onSuccess(ResultWrapper<WebServer> result) {
                for (WebServer server : result.getItems()) {
                    if (server.getIdentifier().equals(orgId)) {
                        setTitle(server.getName());
                        login = OrganizationLogin.getInstance(OrganizationLoginActivity.this, server, Locale.getDefault().toLanguageTag(), null);
                        showPage();
                    }
                }
            }

            @Override
            public void onError(ServerError error) {
                openAppLogin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void openAppLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void showPage() {
        findViewById(R.id.wp_org_login).setBackgroundColor(login.getBackgroundColor());
        getWindow().setStatusBarColor(login.getStatusBarColor());
        ((ImageLoaderImageView) findViewById(R.id.wp_org_login_background)).setImageDataSource(login.getBackgroundImage(), null, null, null, null);
        TextView banner = findViewById(R.id.wp_org_login_banner);
        banner.setVisibility(login.hasInfoBanner() ? View.VISIBLE : View.GONE);
        banner.setText(login.getInfoBannerText(this));
        banner.setBackgroundColor(login.isBannerWarning() ? login.getBannerWarningColor() : login.getBannerInformationalColor());
        banner.setOnClickListener(login.hasMoreInfo() ? v -> openMoreInfo(login.getMoreInfoEpicHttp()) : null);
        ((UsernameAndLoginContainer) findViewById(R.id.wp_org_login_form)).bindOrganizationLogin(login);
        ViewGroup links = findViewById(R.id.wp_org_login_links);
        links.removeAllViews();
        for (DefaultIconLoginMethod method : login.getLoginMethods()) {
            TextView button = addLink(links, method.getName(), method.getUri(), login.getPositiveButtonTextColor());
            button.setBackgroundColor(login.getPositiveButtonColor());
            ImageLoader.loadImage(this, method.getIconDataSource(this),
                    (icon, source) -> button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null));
        }
        for (LoginFeature feature : login.getSupportFeatures()) {
            addLink(links, feature.getName(), feature.getUri(), login.getLinkColor());
        }
    }

    /**
     * The banner's "more info": its long text shown in an alert (as HTML for the showhtml link), or
     * its feature's address opened as the page's other links are.
     */
    private void openMoreInfo(String link) {
        boolean html = link.startsWith(LoginActionHelper.BASE_URL + LoginActionHelper.HTML_PATH);
        if (html || link.startsWith(LoginActionHelper.BASE_URL + LoginActionHelper.TEXT_PATH)) {
            String text = Uri.parse(link).getQueryParameter(LoginActionHelper.PARAM_NAME);
            AlertDialog alert = AlertDialogHelper.showAlert(this, text);
            if (html) {
                alert.setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        } else {
            WebUtil.openInBrowser(this, link);
        }
    }

    private TextView addLink(ViewGroup links, String text, String uri, int color) {
        TextView link = new TextView(this);
        link.setText(text);
        link.setTextColor(color);
        link.setOnClickListener(v -> WebUtil.openInBrowser(this, uri));
        links.addView(link);
        return link;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    /**
     * The terms screen's own result: declined (or not loaded), the login ends on this page with
     * the reason, as on the app's login screen; left with back, it has no reason to show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_CANCELED && data != null) {
            AuthenticationService.LoginResult result = AuthenticationService.getLoginResult(data);
            if (!StringUtils.isNullOrWhiteSpace(result.getErrorMessage(this))) {
                AlertDialogHelper.showAlert(this, result.getErrorTitle(this), result.getErrorMessage(this));
            }
        }
    }

    /**
     * The login is complete, the terms accepted when the server asked for that.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, IWPDeepLink deepLink) {
        LoginActivity.openMainActivity(this, deepLink);
    }
}
