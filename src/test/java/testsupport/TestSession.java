package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import stubs.StubServer;

/**
 * A stub server, the app pointed at it through its custom server setting, and a login on it through
 * the app's own login code.
 */
public final class TestSession implements Closeable {
    public final StubServer server;

    private TestSession(StubServer server) {
        this.server = server;
        // Both settings are written before refresh so that it sees them.
        SharedPrefs.putBoolean(MyChartManager.PREF_KEY_CUSTOM_SERVER_ENABLED, true);
        SharedPrefs.putString(MyChartManager.sPrefKeyCustomServerUrl, server.getBaseUrl() + "phonebook.xml");
        PhonebookLoader.refresh();
    }

    public static TestSession start() throws IOException {
        return new TestSession(StubServer.start(0));
    }

    /**
     * The web-service base of the organization, as the app builds it.
     */
    public String apiUrl(String orgId) {
        return server.getBaseUrl() + orgId + "/api";
    }

    /**
     * The organization of the phonebook, as the app loads it.
     */
    public WebServer organization(String orgId) {
        AtomicReference<WebServer> found = new AtomicReference<>();
        // The callback arrives on the main looper, which only await runs. An onError
        // AssertionError is thrown from there. If no organization has the id, the result is null
        // once await gives up.
        PhonebookLoader.load(context(), new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onSuccess(ResultWrapper<WebServer> result) {
                // If two organizations share the id, the last one wins.
                for (WebServer server : result.getItems()) {
                    if (server.getIdentifier().equals(orgId)) {
                        found.set(server);
                    }
                }
            }

            @Override
            public void onError(ServerError error) {
                throw new AssertionError("phonebook: " + error);
            }
        });
        return await(found::get);
    }

    /**
     * Logs the user in with the password of the server's data, once the licence agreement is
     * accepted on its screen, and returns the user's context.
     */
    public UserContext login(String userId, String orgId) {
        Screens.acceptLicense(null);
        // A user missing from the server's "users" fails here with a NullPointerException.
        String password = server.getData().get("users").getAsJsonObject().getAsJsonObject(userId).get("password").getAsString();
        AtomicReference<AuthenticationService.LoginResult> result = new AtomicReference<>();
        AuthenticationService.authenticate(context(), organization(orgId), userId, password,
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, result::set);
        // A timeout gives null and also fails, as "login: null".
        if (await(result::get) != AuthenticationService.LoginResult.Success) {
            throw new AssertionError("login: " + result.get());
        }
        // Login leaves its server and user in SessionStore, and the context is looked up from
        // them.
        return ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
    }

    /**
     * The logged-in user looking at the record of their patient at the index.
     */
    public PatientContext patient(int index) {
        return ContextProvider.getInstance().getPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getPatientAccess(index));
    }

    /**
     * Runs the main looper until the value is there, at most five seconds.
     */
    public static <T> T await(Supplier<T> value) {
        // This allows at most 500 rounds of 10 ms, about five seconds of wall time. idle() runs
        // only tasks already due and doesn't move the clock, so delayed posts wait. A value that
        // is already there is returned before any idling. After a timeout the result is null, not
        // an exception.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void close() {
        AppLauncher.clearSession();
        PhonebookLoader.refresh();
        server.stop();
        // JobIntentService keeps the job scheduler of the app it first gave work to; a next test has another app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }
}
