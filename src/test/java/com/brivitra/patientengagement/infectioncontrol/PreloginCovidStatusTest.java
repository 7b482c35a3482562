/*
 * Tests the infection control status that can be shown before login, which relies on a
 * restricted-access token that the authentication component creates for a user. turnOn logs a user
 * in, requests the token, waits for the callback and clears the session, so each test continues
 * logged out while the device holds a token. The tests then build the prelogin view directly or
 * reach it through the login screen. They check its rows, its behaviour once the server withdraws
 * access, and the onboarding fragment's result. Views are searched with CovidStatusScreenTest's
 * find and text helpers.
 */
package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivitra.patientengagement.infectioncontrol.CovidStatusScreenTest.find;
import static com.brivitra.patientengagement.infectioncontrol.CovidStatusScreenTest.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusView;
import com.brivitra.patientengagement.infectioncontrol.views.TestStatusDetailRow;
import com.brivitra.patientengagement.core.session.UserContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import epic.mychart.android.library.prelogin.ServerStorage;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.SessionStore;
import testsupport.Screens;
import testsupport.TestSession;

/**
 * The infection control side: the status before login, after a login with the
 * device's restricted-access token, and the page that turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloginCovidStatusTest {
    private final IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
    private final IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
    /**
     * One activity per test instance hosts every view and fragment and is the context for token
     * creation; the onboarding test reads its finishing state and result.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * The user turns the status of their record on, and logs out.
     */
    private void turnOn(TestSession s, String user) {
        UserContext context = s.login(user, "ORG1");
        AtomicBoolean created = new AtomicBoolean();
        // The listener is called when the server answers; a token error fails the test at once
        // from inside the callback.
        auth.createRestrictedAccessToken(activity, context, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                user, new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
                    @Override
                    public void onSuccess() {
                        created.set(true);
                    }

                    @Override
                    public void onTokenError(String error) {
                        throw new AssertionError(error);
                    }
                });
        // TestSession.await stops on a non-null value, so the poll returns null until onSuccess
        // sets the flag.
        TestSession.await(() -> created.get() ? true : null);
        // Clearing the session keeps the token on the device but leaves no logged-in user, which
        // is the state the later assertions expect.
        AppLauncher.clearSession();
    }

    private static long logins(TestSession s) {
        // Counts every request the stub server has recorded during the test whose path ends in the
        // restricted-access login endpoint.
        return s.server.getRequests().stream().filter(r -> r.endsWith("restrictedaccess/login")).count();
    }

    @Test
    public void theStatusShowsAfterTheRestrictedLogin() throws Exception {
        try (TestSession s = TestSession.start()) {
            turnOn(s, "bob");
            WebServer org = s.organization("ORG1");
            // The last argument is a model to reuse; here it is null, and the last test passes an
            // existing model back in instead.
            View view = api.createInfectionControlViewForActivity(activity, activity, org, org.getTheme(), null);

            TestStatusDetailRow tests = TestSession.await(() -> find(view, TestStatusDetailRow.class));
            assertTrue(((TextView) tests.findViewById(R.id.status_row_title)).getText().toString().startsWith("Detected"));
            // A restricted-access session exists while SessionStore still holds no full user.
            assertTrue(auth.hasCurrentRestrictedAccessSession());
            assertNull(SessionStore.getUser());
        }
    }

    @Test
    public void theLoginScreenShowsTheStatusOfTheRememberedUserWhoseTokenTheDeviceHolds() throws Exception {
        try (TestSession s = TestSession.start()) {
            turnOn(s, "bob");
            // The device remembers bob's username for the organization, as a login that asks it to does.
            WebServer org = s.organization("ORG1");
            // The saved username and the preferred server list are device state only; no login
            // happens here.
            org.setSaveUsernameEnabled(true);
            org.saveUsername("bob");
            ServerStorage.savePreferredServers(Collections.singletonList(org));
            Screens.open(new Intent(activity, SplashActivity.class));
            // The splash activity is run for 1600 before its next started intent is opened, and
            // that activity is the login screen whose COVID view is searched.
            Screens.run(1600);
            Activity login = Screens.open(Screens.next()).get();

            View covid = login.findViewById(epic.mychart.android.library.R.id.wp_login_page_covid);
            TestStatusDetailRow tests = TestSession.await(() -> find(covid, TestStatusDetailRow.class));
            assertTrue(((TextView) tests.findViewById(R.id.status_row_title)).getText().toString().startsWith("Detected"));
        }
    }

    @Test
    public void lostAccessRemovesTheTokenAndIsNotTriedAgain() throws Exception {
        try (TestSession s = TestSession.start()) {
            turnOn(s, "alice");
            // The token remains, but the patient's data on the stub server no longer carries this
            // security point, so the next status load fails.
            JsonArray points = s.server.getData().get("patients").getAsJsonObject().getAsJsonObject("P-ALICE").getAsJsonArray("securityPoints");
            points.remove(new JsonPrimitive("COVIDSTATUS"));
            WebServer org = s.organization("ORG1");

            PreloginCovidStatusView view = (PreloginCovidStatusView) api.createInfectionControlViewForActivity(activity, activity, org,
                    org.getTheme(), null);
            // Waiting for the model's FAILURE status, rather than for a view, makes sure the load
            // has finished before the checks below.
            TestSession.await(() -> view.getLiveModel().getLoadingStatus() == LiveModel.LoadingStatus.FAILURE ? true : null);
            assertNotNull(find(view, TextView.class, text(activity.getString(R.string.wp_infection_control_prelogin_covid_lost_access))));
            // No try-again button is offered for this failure.
            assertNull(find(view, Button.class, text(activity.getString(R.string.wp_infection_control_try_again))));
            // The device copy of the token is gone by the time the load has failed. The server's
            // token store empties asynchronously, so its size is polled first and then asserted.
            assertNull(auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus));
            TestSession.await(() -> s.server.getData().get("restrictedaccess").getAsJsonObject().getAsJsonObject("tokens").size() == 0 ? true : null);
            assertEquals(0, s.server.getData().get("restrictedaccess").getAsJsonObject().getAsJsonObject("tokens").size());

            // The login screen's next view for the organization goes on with the model, without a new login.
            api.createInfectionControlViewForActivity(activity, activity, org, org.getTheme(), view.getLiveModel());
            // Still exactly one restricted login: handing the failed model back in does not make
            // the new view log in again.
            assertEquals(1, logins(s));
        }
    }

    /**
     * The infection control side: the onboarding page that account settings opens, whose
     * result makes it create the token.
     */
    @Test
    public void theOnboardingPageTurnsTheStatusOnForItsCaller() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, api.getOnboardingFragment(s.patient(0))).commitNow();

            // Clicking Turn on finishes the host activity with RESULT_OK and the completion extra
            // set to true.
            find(activity.getWindow().getDecorView(), Button.class, text("Turn on")).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false));
        }
    }
}
