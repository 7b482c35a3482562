package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import stubs.StubServer;

/**
 * A stub server and a session on it for a test: the user's session is opened on the server and the
 * organization, user and patients are put in the ContextProvider as login does.
 */
public final class TestSession implements Closeable {
    public final StubServer server;
    private IPEOrganization organization;
    private IPEUser user;
    private final List<IPEPatient> patients = new ArrayList<>();

    private TestSession(StubServer server) {
        this.server = server;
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

    public UserContext login(String userId, String orgId) {
        String token = server.getData().openSession(userId);
        String base = apiUrl(orgId);
        organization = proxy(IPEOrganization.class, (name, args) -> {
            switch (name) {
                case "getIdentifier":
                case "getWebsiteName":
                    return orgId;
                case "getTheme":
                    return proxy(IPETheme.class, (n, a) -> 0xFF336699);
                case "isFeatureSupported":
                    return true;
                default:
                    return null;
            }
        });
        user = proxy(IPEUser.class, (name, args) -> {
            switch (name) {
                case "getIdentifier":
                case "getUsername":
                    return userId;
                case "getWebServiceUrl":
                    return base;
                case "getToken":
                    return token;
                case "getLocale":
                    return "en-US";
                case "getDeviceId":
                    return "test-device";
                case "hasSecurityPoint":
                case "canAccessCovidStatus":
                    return true;
                default:
                    return null;
            }
        });
        patients.clear();
        List<String> ids = server.getData().patientIds(userId);
        for (int i = 0; i < ids.size(); i++) {
            final int index = i;
            final String id = ids.get(i);
            patients.add((IPEPatient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPEPatient.class, IPEPatientIndex.class},
                    (p, m, a) -> {
                        switch (m.getName()) {
                            case "getIdentifier":
                            case "getWPRID":
                            case "getPatientId":
                                return id;
                            case "getPatientIndex":
                                return index;
                            case "getWebServiceUrl":
                                return base;
                            case "getToken":
                                return token;
                            case "hasSecurityPoint":
                                return true;
                            case "hashCode":
                                return id.hashCode();
                            case "equals":
                                return p == a[0];
                            case "toString":
                                return id;
                            default:
                                return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                        }
                    }));
        }
        ContextProvider provider = ContextProvider.getInstance();
        provider.addOrganization(organization);
        provider.setUsers(organization, Collections.singletonList(user));
        provider.setPatients(organization, user, patients);
        return provider.getUserContext(organization, user);
    }

    /**
     * The logged-in user looking at the record of their patient at the index.
     */
    public PatientContext patient(int index) {
        return ContextProvider.getInstance().getPatientContext(organization, user, patients.get(index));
    }

    /**
     * Runs the main looper until the value is there, at most five seconds.
     */
    public static <T> T await(Supplier<T> value) {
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

    @Override
    public void close() {
        ContextProvider.getInstance().clear();
        server.stop();
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(TestSession.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    Object value = answer.answer(m.getName(), a);
                    return value == null && m.getReturnType() == boolean.class ? false : value;
            }
        }));
    }
}
