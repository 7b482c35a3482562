/*
 * Exercises the Now component's API against the stub server. It covers access checks, loading the
 * activities of a patient's current encounter, feature texts, themes, deep links, badge counts,
 * and how long the encounter data stays cached. login wraps the logged-in patient in a dynamic
 * proxy that answers getNowContextId from the server's Now data. loadActivities collapses the
 * API's success or error callback into one value, either the list or the error's resource id, for
 * the tests to compare. Some tests call reset or onPatientContextChanged, and one runs with the
 * component's package instrumented so that SystemClock.sleep moves the clock that governs
 * re-fetching.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class MyChartNowComponentAPITest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The API is looked up from the provider on every use rather than kept in a field.
     */
    private static IMyChartNowComponentAPI api() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
    }

    /**
     * Logs the user in and returns the context of the user's first patient, with the Now context id
     * that login gives the patient (the NowContextID of the patient's record in the server's Now
     * data).
     */
    private static PatientContext login(TestSession session, String user) {
        session.login(user, "ORG1");
        PatientContext patientContext = session.patient(0);
        IPEPatient patient = patientContext.getPatient();
        // The server's Now data is keyed by patient identifier; a patient with no entry gets a
        // null context id.
        JsonElement record = session.server.getData().get("now").getAsJsonObject().get(patient.getIdentifier());
        String nowContextId = record == null ? null : record.getAsJsonObject().get("NowContextID").getAsString();
        // The proxy implements both interfaces and answers getNowContextId itself, forwarding
        // every other call to the real patient by reflection. Forwarded IPEPatientIndex methods
        // therefore work only if the real patient implements that interface too.
        IPEPatient withId = (IPEPatient) Proxy.newProxyInstance(MyChartNowComponentAPITest.class.getClassLoader(), new Class<?>[]{IPEPatient.class, IPEPatientIndex.class},
                (p, method, args) -> method.getName().equals("getNowContextId") ? nowContextId : method.invoke(patient, args));
        // Same organization and user as the logged-in context, with the proxied patient in place
        // of the real one.
        return new PatientContext(patientContext.getOrganization(), patientContext.getUser(), withId);
    }

    /**
     * The activity names loaded, or the error message's resource id.
     */
    private static Object loadActivities(PatientContext patientContext) {
        // Holds either a List of names or an Integer resource id, so callers compare with equals
        // or cast to List.
        AtomicReference<Object> loaded = new AtomicReference<>();
        api().loadActivities(patientContext, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
            @Override
            public void myChartNowActivitiesLoaded(List<String> items) {
                loaded.set(items);
            }

            @Override
            public void myChartNowActivitiesError(int activitiesError) {
                loaded.set(activitiesError);
            }
        });
        // Blocks until one of the two callbacks has set a value.
        return TestSession.await(loaded::get);
    }

    private static JsonObject encounterData(TestSession session, String patientId) {
        return session.server.getData().get("now").getAsJsonObject().getAsJsonObject(patientId).getAsJsonObject("Encounter");
    }

    @Test
    public void aPatientInHospitalGetsTheActivitiesOfTheStayAndTheirBadges() throws Exception {
        try (TestSession session = TestSession.start()) {
            PatientContext bob = login(session, "bob");

            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api().checkAccess(bob));
            assertEquals(Arrays.asList("WB_CARETEAM", "WB_RESULTS", "WB_MESSAGES"), loadActivities(bob));
            assertEquals("BEDSIDE", api().getNowContextId());
            AtomicReference<String> text = new AtomicReference<>();
            // The lower-case code still finds this feature's text from the encounter; the results
            // feature has no server text and falls back to the string resource.
            api().loadFeatureText(context, bob, "wb_careteam", text::set);
            assertEquals("Meet the team looking after you on ward 4.", text.get());
            api().loadFeatureText(context, bob, "WB_RESULTS", text::set);
            assertEquals(context.getString(R.string.wp_now_feature_results_text), text.get());
            assertEquals(Arrays.asList("BEDSIDE", "ED"), api().getContextIds());
            assertEquals("Your hospital stay", api().getActivityTitle(context, "bedside").toString());
            assertEquals(R.drawable.wp_now_context_bedside, api().getItemFeedTheme("BEDSIDE").getIcon(context));
            // Of the link parameters, only the redirecturi value comes back.
            assertEquals("https://example.org/visit", api().getDeepLinkUrl(Map.of("redirecturi", "https://example.org/visit", "mode", "wb_messages")));

            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, api().getActivityFragment(bob, "WB_RESULTS", true)).commitNow();
            // The list's second child is the results row; its badge count arrives after the load,
            // so its text is polled until it mentions new items.
            TextView results = (TextView) ((LinearLayout) activity.findViewById(R.id.wp_now_list)).getChildAt(1);
            assertEquals("Test results (2 new)", TestSession.await(() -> results.getText().toString().contains("new") ? results.getText().toString() : null));

            // Once the results are seen on the server, logging the visit has the badge counted again.
            encounterData(session, "P-BOB").getAsJsonObject("Badges").addProperty("WB_RESULTS", 0);
            AtomicReference<NowEncounter> encounter = new AtomicReference<>();
            ((MyChartNowComponentAPI) api()).fetchNowInfo(bob, info -> encounter.set(info.getEncounter()), null);
            api().logEncounterActivity(context, new EncounterContext(bob.getOrganization(), bob.getUser(), bob.getPatient(), encounter.get()), "WB_RESULTS");
            // Polled until the badge suffix is gone.
            assertEquals("Test results", TestSession.await(() -> results.getText().toString().contains("new") ? null : results.getText().toString()));
        }
    }

    @Test
    public void aPatientWithoutANowContextIsRefused() throws Exception {
        try (TestSession session = TestSession.start()) {
            PatientContext alice = login(session, "alice");

            // The test user has no Now context, so access is refused with MISSING_SECURITY and
            // both fragment getters give null; a null context reports NOT_AUTHENTICATED instead.
            assertEquals(ComponentAccessResult.MISSING_SECURITY, api().checkAccess(alice));
            assertNull(api().getNowFragment(alice));
            assertNull(api().getEncounterFragment(alice));
            assertEquals(ComponentAccessResult.NOT_AUTHENTICATED, api().checkAccess(null));
        }
    }

    @Test
    public void aFailedLoadTellsTheErrorOfThePatientsNowContext() throws Exception {
        try (TestSession session = TestSession.start()) {
            PatientContext bob = login(session, "bob");
            // After reset, the next load reaches the server, which by then lists no patients for
            // the user, so the load ends with the bedside context's error id.
            api().reset();
            session.server.getData().get("users").getAsJsonObject().getAsJsonObject("bob").add("patients", new JsonArray());

            assertEquals(R.string.wp_now_bedside_error, loadActivities(bob));
        }
    }

    /**
     * The component is instrumented so that its clock is the one that the test moves on.
     */
    @Test
    @Config(instrumentedPackages = "com.brivitra.patientengagement.mychartnow")
    public void theEncounterIsAskedForAgainOnlyAfterAMinuteOrAPatientSwitch() throws Exception {
        try (TestSession session = TestSession.start()) {
            PatientContext bob = login(session, "bob");
            api().reset();
            // The first load after reset sees three features on the server.
            assertEquals(3, ((List<?>) loadActivities(bob)).size());

            encounterData(session, "P-BOB").getAsJsonArray("Features").remove(0);
            SystemClock.sleep(60_000);
            // Exactly 60 000 ms later the earlier three are still returned although the server now
            // has two; one more millisecond and the load fetches again and sees two, so cached
            // data is served for up to and including one minute.
            assertEquals(3, ((List<?>) loadActivities(bob)).size());
            SystemClock.sleep(1);
            assertEquals(2, ((List<?>) loadActivities(bob)).size());

            encounterData(session, "P-BOB").getAsJsonArray("Features").remove(0);
            // A patient switch drops the cached encounter at once, so the next load sees the
            // second removal without waiting out the minute.
            api().onPatientContextChanged();
            assertEquals(1, ((List<?>) loadActivities(bob)).size());
        }
    }
}
