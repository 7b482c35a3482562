package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivitra.patientengagement.infectioncontrol.CovidStatusScreenTest.find;
import static com.brivitra.patientengagement.infectioncontrol.CovidStatusScreenTest.text;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusView;
import com.brivitra.patientengagement.infectioncontrol.views.TestStatusDetailRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testsupport.TestSession;

/**
 * J11 and J33, the infection control side: the status before login, after a restricted-access
 * login, and the page that turns it on. The authentication component is not there yet; a stand-in
 * logs in to the patient context the test gives and records the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloginCovidStatusTest {
    private final IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
    private final List<String> authCalls = new ArrayList<>();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final IAuthenticationComponentAPI.IPhonebookEntry entry = (IAuthenticationComponentAPI.IPhonebookEntry) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IAuthenticationComponentAPI.IPhonebookEntry.class}, (p, m, a) -> null);
    private PatientContext restrictedLogin;

    @Before
    public void authentication() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, (IAuthenticationComponentAPI)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAuthenticationComponentAPI.class}, (p, m, a) -> {
                    authCalls.add(m.getName());
                    if (m.getName().equals("loginWithRestrictedAccessToken")) {
                        ((IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener) a[4]).onLoginSuccess(restrictedLogin);
                    }
                    return null;
                }));
    }

    @After
    public void noAuthentication() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, null);
    }

    @Test
    public void theStatusShowsAfterTheRestrictedLogin() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            restrictedLogin = s.patient(1);
            View view = api.createInfectionControlViewForActivity(activity, activity, entry, restrictedLogin.getOrganization().getTheme(), null);

            TestStatusDetailRow tests = TestSession.await(() -> find(view, TestStatusDetailRow.class));
            assertEquals("Test pending", ((TextView) tests.findViewById(R.id.status_row_title)).getText().toString());
        }
    }

    @Test
    public void lostAccessRemovesTheTokenAndIsNotTriedAgain() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            PatientContext alice = s.patient(0);
            IPEUser withoutCovidStatus = (IPEUser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPEUser.class},
                    (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
            restrictedLogin = new PatientContext(alice.getOrganization(), withoutCovidStatus, alice.getPatient());

            PreloginCovidStatusView view = (PreloginCovidStatusView) api.createInfectionControlViewForActivity(activity, activity, entry,
                    alice.getOrganization().getTheme(), null);
            assertEquals(LiveModel.LoadingStatus.FAILURE, view.getLiveModel().getLoadingStatus());
            assertNotNull(find(view, TextView.class, text(activity.getString(R.string.wp_infection_control_prelogin_covid_lost_access))));
            assertNull(find(view, Button.class, text(activity.getString(R.string.wp_infection_control_try_again))));
            assertEquals(1, Collections.frequency(authCalls, "removeRestrictedAccessTokenFromDeviceAndServer"));

            // The login screen's next view for the organization goes on with the model, without a new login.
            api.createInfectionControlViewForActivity(activity, activity, entry, alice.getOrganization().getTheme(), view.getLiveModel());
            assertEquals(1, Collections.frequency(authCalls, "loginWithRestrictedAccessToken"));
        }
    }

    /**
     * J33, the infection control side: the onboarding page that account settings opens, whose
     * result makes it create the token.
     */
    @Test
    public void theOnboardingPageTurnsTheStatusOnForItsCaller() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, api.getOnboardingFragment(s.patient(0))).commitNow();

            find(activity.getWindow().getDecorView(), Button.class, text("Turn on")).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false));
        }
    }
}
