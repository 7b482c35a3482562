/*
 * Tests what SessionStore keeps after a login and how TimeoutManager ends an idle session. The
 * login helper builds an authentication response from JSON, with the device timeout and a bit set
 * of 2019 features, and stores it through SessionStore.storeLoginSession. The tests then read the
 * stored flags, terms state, account and server back, or advance the main looper clock to see the
 * session end. A last test checks that MyChartManager.initialize keeps the device id.
 */
package epic.mychart.android.library.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.Gson;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse.Available2019Features;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void login(long deviceTimeoutMs) {
        // The feature field is a bit mask: OR-ing the two values turns on just those two features,
        // which is why HomePage reads as off in the test below.
        long features2019 = Available2019Features.MO_MEDICATIONS.getValue() | Available2019Features.H2GActions.getValue();
        // DeviceTimeout is given in milliseconds. A ShowTerms value of "2" is what the test below
        // expects to read back as PROXYDISCLAIMERONLY.
        AuthenticateResponse response = new Gson().fromJson("{\"AccountID\":\"alice\",\"Name\":\"Alice\",\"Status\":\"Success\",\"ShowTerms\":\"2\","
                + "\"Ticket\":\"T1\",\"IsPatient\":true,\"DeviceTimeout\":" + deviceTimeoutMs + ",\"Available2019Features\":" + features2019
                + ",\"Method\":\"0\",\"TwoFactorStatus\":\"2\"}", AuthenticateResponse.class);
        WebServer server = new WebServer();
        server.setOrganizationId("ORG1");
        SessionStore.storeLoginSession(context, response, server, IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD);
    }

    @Test
    public void loginStoresTheFeatureFlagsAndTermsState() {
        // With a timeout of 0 and TimeoutManager never started, this test checks only the stored
        // values.
        login(0);
        assertTrue(SessionStore.hasFeature2019(Available2019Features.MO_MEDICATIONS));
        assertTrue(SessionStore.isH2GActionsEnabled());
        assertFalse(SessionStore.hasFeature2019(Available2019Features.HomePage));
        assertEquals(TermsConditionsEnum.PROXYDISCLAIMERONLY, SessionStore.getTermsConditions());
        assertEquals("alice", SessionStore.getUserAccountId());
        assertEquals("ORG1", SessionStore.getServer().getIdentifier());
    }

    @Test
    public void anIdleSessionEndsAfterTheDeviceTimeout() {
        // A 60-second timeout is set, and TimeoutManager must be started after the login for the
        // timer to run.
        login(60_000);
        TimeoutManager.start();
        // After 45 seconds the session still holds its user.
        ShadowLooper.idleMainLooper(45, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(SessionStore.getUser());
        // Another 30 seconds brings the total to 75, past the 60-second limit, so the user is
        // gone.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(SessionStore.getUser());
    }

    @Test
    public void theDeviceIdIsKeptAcrossAStart() {
        // The id is read before initialize and compared after, so a start that made a new id would
        // fail the test.
        String id = AppPreferences.getDeviceId();
        MyChartManager.initialize(context);
        assertEquals(id, AppPreferences.getDeviceId());
    }
}
