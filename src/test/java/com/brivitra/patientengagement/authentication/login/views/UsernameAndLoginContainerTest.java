/*
 * Drives the login layout inside a Robolectric activity. Before each test, a proxy host API and a
 * local-broadcast receiver are registered. The test then starts a TestSession with an
 * organization, binds that organization to the container, types credentials and clicks the login
 * button. It waits for the broadcast login result and checks the session store and the view. The
 * receiver and the tests share the result reference, which stays null until a login ends. After
 * each test, null is registered under the host API key.
 */
package com.brivitra.patientengagement.authentication.login.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionStore;
import testsupport.Screens;
import testsupport.TestSession;

/**
 * A login in the new login view: the organization's login page logs in through the app's login, and
 * the view hears how it ended.
 */
@RunWith(RobolectricTestRunner.class)
public class UsernameAndLoginContainerTest {
    /**
     * Built once per test instance. setup() carries the activity through its lifecycle up to
     * resumed, so a layout can be set and its buttons clicked.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Written by the broadcast receiver and read by polling through TestSession.await. The atomic
     * reference makes the write visible to the polling side.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    /**
     * The host app is not in the build; a stand-in offers no forgotten-password pages.
     */
    @Before
    public void host() {
        // The proxy implements both interfaces, so either cast works. Methods returning boolean
        // answer false and all others answer null.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, (IMyChartRefComponentAPI) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IMyChartRefComponentAPI.class, IAuthenticationComponentHostingApplication.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        // Registered on the LocalBroadcastManager instance before any login runs, so the login
        // broadcast cannot be missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the newest result; a later broadcast overwrites an earlier one.
                result.set(intent.getStringExtra(LoginHelper.EXTRA_LOGIN_RESULT));
            }
        }, new IntentFilter(LoginHelper.LOGIN_BROADCAST_ACTION));
    }

    @After
    public void noHost() {
        // Clears the host API registered in host() by putting null under the same key.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, null);
    }

    /**
     * The container is reached as the parent of the username field, so the layout must keep that
     * field a direct child of the container. The organization login is built for the en-US locale
     * with a null last argument.
     */
    private void loginView(WebServer org) {
        Screens.acceptLicense(null);
        activity.setContentView(R.layout.wp_username_and_login);
        ((UsernameAndLoginContainer) activity.findViewById(R.id.wp_username).getParent())
                .bindOrganizationLogin(OrganizationLogin.getInstance(activity, org, "en-US", null));
    }

    /**
     * Both fields are filled before the click, because the click is what starts the login with
     * whatever text the fields hold.
     */
    private void logIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.wp_username)).setText(username);
        ((EditText) activity.findViewById(R.id.wp_password)).setText(password);
        activity.findViewById(R.id.wp_login_button).performClick();
    }

    @Test
    public void aGoodPasswordLogsInAndTheOrganizationRemembersTheUsername() throws Exception {
        // Try-with-resources closes the session even when an assertion fails.
        try (TestSession s = TestSession.start()) {
            WebServer org = s.organization("ORG1");
            loginView(org);
            logIn("alice", "alice-pw-1");

            // The broadcast carries the enum's name as a string, so the expected value is compared
            // by name. await keeps polling until the receiver has set it.
            assertEquals(AuthenticationService.LoginResult.Success.name(), TestSession.await(result::get));
            assertEquals("P-ALICE", SessionStore.getUser().getAccountId());
            // On success the test expects the remember box checked, the username saved on the
            // organization and the password field emptied.
            assertTrue(((CheckBox) activity.findViewById(R.id.wp_remember_username_checkbox)).isChecked());
            assertEquals("alice", org.getSavedUsername());
            assertEquals("", ((EditText) activity.findViewById(R.id.wp_password)).getText().toString());
        }
    }

    @Test
    public void aRefusedPasswordOpensNoSession() throws Exception {
        try (TestSession s = TestSession.start()) {
            loginView(s.organization("ORG1"));
            logIn("alice", "not-her-password");

            // A refused password should still end with a broadcast, but with no user in the
            // SessionStore and the login button left disabled.
            assertEquals(AuthenticationService.LoginResult.Failed.name(), TestSession.await(result::get));
            assertNull(SessionStore.getUser());
            assertFalse(activity.findViewById(R.id.wp_login_button).isEnabled());
        }
    }
}
