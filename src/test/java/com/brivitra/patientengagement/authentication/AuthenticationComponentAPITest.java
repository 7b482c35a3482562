/*
 * Exercises the authentication component API against a stub session: the login screen that the
 * new-login setting picks, and the life of a prelogin restricted-access token. Each token test
 * logs a user in, creates a token through a listener, clears the session and then logs in with the
 * stored token alone.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.OrganizationLoginActivity;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.SharedPrefs;
import testsupport.TestSession;

/**
 * The authentication component's rules: which screen logs in, and when a restricted-access token
 * is made, kept or dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationComponentAPITest {
    private static final RestrictedAccessTokenType COVID = RestrictedAccessTokenType.PreloginCovidStatus;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched from the provider by key and interface, so the tests call whatever component is
     * registered there.
     */
    private final IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

    @Test
    public void theNewLoginIsTheOrganizationsPageOnlyWhenTheSettingAsksForIt() {
        // Both values are set in turn, so each branch is checked rather than whatever the
        // preference held by default.
        SharedPrefs.putBoolean(MyChartManager.PREF_KEY_USE_NEW_LOGIN, true);
        assertEquals(OrganizationLoginActivity.class, auth.getClassForLogin());

        SharedPrefs.putBoolean(MyChartManager.PREF_KEY_USE_NEW_LOGIN, false);
        assertEquals(LoginActivity.class, auth.getClassForLogin());
    }

    /**
     * The listener stores "ok" or the error text in one reference, so a single returned string
     * tells which callback ran.
     */
    private String create(UserContext user, String username) {
        AtomicReference<String> result = new AtomicReference<>();
        auth.createRestrictedAccessToken(context, user, COVID, username, new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onTokenError(String error) {
                result.set(error);
            }
        });
        return TestSession.await(result::get);
    }

    /**
     * Logs in with the stored token for the named organization; success yields the patient's
     * identifier, failure the error text.
     */
    private String login(TestSession s, String orgId) {
        AtomicReference<String> result = new AtomicReference<>();
        auth.loginWithRestrictedAccessToken(context, COVID, s.organization(orgId), null, new IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener() {
            @Override
            public void onLoginSuccess(PatientContext patientContext) {
                result.set(patientContext.getPatient().getIdentifier());
            }

            @Override
            public void onLoginError(String error) {
                result.set(error);
            }
        });
        return TestSession.await(result::get);
    }

    @Test
    public void aTokenIsOnlyForTheSessionsUserAndItsOrganization() throws Exception {
        try (TestSession s = TestSession.start()) {
            UserContext bob = s.login("bob", "ORG1");
            // Bob's session can't make a token for another username: the create-failed message
            // comes back and nothing is stored.
            assertEquals(context.getString(R.string.wp_restricted_access_create_failed), create(bob, "alice"));
            assertNull(auth.getRestrictedAccessToken(COVID));

            assertEquals("ok", create(bob, "bob"));
            IAuthenticationComponentAPI.IRestrictedAccessToken token = auth.getRestrictedAccessToken(COVID);
            assertTrue(token.isValid());
            assertEquals("bob", token.getUsername());
            // The token is tied to ORG1, the organization of the login that made it.
            assertTrue(auth.hasRestrictedAccessToken(COVID, "ORG1"));
            assertFalse(auth.hasRestrictedAccessToken(COVID, "ORG2"));
            // With the session cleared, the logins below rest on the stored token alone.
            AppLauncher.clearSession();

            // Requests counted so far, so the last check sees only those of the two token logins.
            long calls = s.server.getRequests().size();
            // ORG2 has no token and fails with the no-token message; ORG1 logs in as Bob's patient
            // and becomes the current organization.
            assertEquals(context.getString(R.string.wp_restricted_access_no_token), login(s, "ORG2"));
            assertEquals("P-BOB", login(s, "ORG1"));
            assertEquals("ORG1", auth.getCurrentRestrictedAccessOrganization().getIdentifier());
            // Only one of the two logins sent a restrictedaccess/login request.
            assertEquals(1, s.server.getRequests().subList((int) calls, s.server.getRequests().size()).stream()
                    .filter(r -> r.endsWith("restrictedaccess/login")).count());
        }
    }

    @Test
    public void aTokenTheServerNoLongerAcceptsIsDropped() throws Exception {
        try (TestSession s = TestSession.start()) {
            assertEquals("ok", create(s.login("alice", "ORG1"), "alice"));
            AppLauncher.clearSession();
            // Emptying the server's token table leaves the device holding a token the server no
            // longer knows.
            s.server.getData().get("restrictedaccess").getAsJsonObject().getAsJsonObject("tokens").entrySet().clear();

            // A refused login also drops the stored token and any current restricted-access
            // session.
            assertEquals(context.getString(R.string.wp_restricted_access_token_refused), login(s, "ORG1"));
            assertNull(auth.getRestrictedAccessToken(COVID));
            assertFalse(auth.hasCurrentRestrictedAccessSession());
        }
    }
}
