/*
 * Runs the Google Fit link flow end to end on Robolectric, against a stub server that also stands
 * in for the token and data endpoints. The first test goes from Track My Health's menu into the
 * links fragment, feeds the sign-in screen's result back by hand, syncs twice, returns the sync
 * result to Track My Health and then disconnects, checking the server's link and flowsheet data at
 * each step. The second calls the upload API directly with a link id that is not the device's and
 * expects a disconnect. The helpers read the stub server's JSON or gather all text under a view.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SharedPrefs;
import testsupport.Screens;
import testsupport.TestSession;

/**
 * Track My Health opens the Google Fit link; signing in to Google links this device,
 * "Sync now" sends Google Fit's new readings to the record, which Track My Health shows again, and
 * disconnecting removes the link.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {
    /**
     * Must match the extra key the links fragment puts on its result; the sync's result intent is
     * checked for it as true.
     */
    private static final String RELOAD_READINGS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS";

    @Test
    public void signingInLinksTheDeviceAndSyncSendsTheNewReadings() throws Exception {
        try (TestSession s = TestSession.start()) {
            loginWithGoogleStandIn(s);
            TrackMyHealthActivity trackMyHealth = Robolectric.buildActivity(TrackMyHealthActivity.class, TrackMyHealthActivity.makeIntent(
                    org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
            // Waits for the list, so the options menu acts on a loaded screen.
            TestSession.await(() -> trackMyHealth.findViewById(R.id.wp_trackmyhealth_list) != null ? true : null);
            // Picking the Google Fit item starts the links screen for a result, which is captured
            // next.
            trackMyHealth.onOptionsItemSelected(new RoboMenuItem(R.id.wp_trackmyhealth_google_fit));
            TestSession.await(() -> shadowOf(trackMyHealth).peekNextStartedActivityForResult());
            Intent opened = shadowOf(trackMyHealth).getNextStartedActivityForResult().intent;
            // The captured intent is replayed into a component host, which puts the links fragment
            // in its general container.
            FragmentActivity host = Robolectric.buildActivity(ComponentActivity.class, opened).setup().get();
            GoogleFitLinksFragment links = (GoogleFitLinksFragment) TestSession.await(() -> host.getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container));
            TextView signIn = links.requireView().findViewById(R.id.wp_google_sign_in_text);
            // Before sign-in, the button invites the user to sign in.
            assertEquals(host.getString(R.string.wp_sign_in_with_google), signIn.getText().toString());

            // Google's sign-in screen answers with the account of the data and a server auth code.
            links.requireView().findViewById(R.id.wp_google_fit_sign_in_container).performClick();
            Intent google = shadowOf(host).getNextStartedActivityForResult().intent;
            Activity screen = Screens.open(google).get();
            TestSession.await(() -> screen.isFinishing() ? true : null);
            shadowOf(host).receiveResult(google, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // The connection is complete only once the fragment reports it, after the server call
            // that stores the link.
            TestSession.await(() -> links.isConnectedNow() ? true : null);
            assertEquals(host.getString(R.string.wp_disconnect_from_google_fit), signIn.getText().toString());
            // The server keeps links per patient, then per device id.
            JsonObject link = fit(s).getAsJsonObject("links").getAsJsonObject("P-ALICE").getAsJsonObject(AppPreferences.getDeviceId());
            // The link id on the server is the one the fragment holds.
            assertEquals(links.linkedId, link.get("LinkedID").getAsString());

            links.onOptionsItemSelected(new RoboMenuItem(R.id.wp_gft_sync_now));
            // Waits until the sync has finished and the host has a result to return.
            Intent result = TestSession.await(() -> links.syncing ? null : shadowOf(host).getResultIntent());
            assertTrue(result.getBooleanExtra(RELOAD_READINGS, false));
            // Each weight of three and two days ago (68.9 and 68.5 kg), in the row's pounds; the one
            // of 40 days ago is older than a sync reaches.
            assertEquals(List.of("151.9", "151.0"), values(s, "1001"));
            // A reading for a second row also arrives, stored with one decimal.
            assertEquals(List.of("64.0"), values(s, "1004"));

            // Syncing again finds nothing new.
            links.onOptionsItemSelected(new RoboMenuItem(R.id.wp_gft_sync_now));
            // Only waits for the sync to end; the check below shows that nothing was added twice.
            TestSession.await(() -> links.syncing ? null : true);
            assertEquals(List.of("151.9", "151.0"), values(s, "1001"));

            // Hands the links screen's result back to Track My Health, which reloads readings
            // because the flag is set.
            shadowOf(trackMyHealth).receiveResult(opened, Activity.RESULT_OK, result);
            // Polls the gathered text until a synced value shows.
            TestSession.await(() -> text(trackMyHealth).contains("151") ? true : null);

            // Disconnecting signs out of Google and removes the server's link.
            links.requireView().findViewById(R.id.wp_google_fit_sign_in_container).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server removes the device's key from this patient's links; the await polls the
            // same live JSON object until the key is gone.
            JsonObject aliceLinks = fit(s).getAsJsonObject("links").getAsJsonObject("P-ALICE");
            assertTrue(TestSession.await(() -> aliceLinks.has(AppPreferences.getDeviceId()) ? null : true));
            // The button returns to its sign-in text.
            assertEquals(host.getString(R.string.wp_sign_in_with_google), signIn.getText().toString());
        }
    }

    @Test
    public void aSyncOfADeviceWhoseLinkWasReplacedSignsOut() throws Exception {
        try (TestSession s = TestSession.start()) {
            loginWithGoogleStandIn(s);
            List<GoogleFitSyncResult> results = new ArrayList<>();
            // A reading for the first row, dated now, with the value 150.
            SyncTask.RowReading reading = new SyncTask.RowReading(1001, new java.util.Date(), 150);
            // The link id passed does not match the one held for this device, so the reported
            // result is DISCONNECTED.
            GoogleFitApi.uploadReadings(epic.mychart.android.library.customobjects.MyChartManager.getUrlForWebServices(), "DEV-A1",
                    "LINK-OF-ANOTHER-DEVICE", true, null, Collections.singletonList(reading), false, "WEIGHT", true, results::add);
            // The callback runs asynchronously, so the test waits for its first result.
            TestSession.await(() -> results.isEmpty() ? null : true);
            assertEquals(GoogleFitSyncResult.DISCONNECTED, results.get(0));
            assertFalse(values(s, "1001").contains("150"));
        }
    }

    /**
     * Alice logged in, the app pointed at the stub's stand-in for Google.
     */
    private static void loginWithGoogleStandIn(TestSession s) {
        s.login("alice", "ORG1");
        // Points token and data requests at the stub server, so sign-in and sync stay inside the
        // test.
        SharedPrefs.putString(GoogleFitApi.PREF_TOKEN_URL, s.server.getBaseUrl() + "google/token");
        SharedPrefs.putString(GoogleFitApi.PREF_DATA_URL, s.server.getBaseUrl() + "google/fitness/dataSources/");
    }

    private static JsonObject fit(TestSession s) {
        // The stub server's live googlefit section, where links are kept.
        return s.server.getData().get("googlefit").getAsJsonObject();
    }

    /**
     * The values of the row's readings on Alice's record that came after the data file's.
     */
    private static List<String> values(TestSession s, String row) {
        List<String> values = new ArrayList<>();
        // The readings of this patient's first flowsheet in the stub server's data.
        for (JsonElement reading : s.server.getData().get("flowsheets").getAsJsonObject().getAsJsonObject("patients")
                .getAsJsonArray("P-ALICE").get(0).getAsJsonObject().getAsJsonArray("readings")) {
            JsonObject r = reading.getAsJsonObject();
            // Readings whose date starts with the data file's year prefix are the seeded ones and
            // are skipped, so only values added by a sync are returned.
            if (r.get("row").getAsString().equals(row) && !r.get("date").getAsString().startsWith("2024")) {
                // String.valueOf on the double gives one decimal for whole numbers, so 64 becomes
                // "64.0".
                values.add(String.valueOf(r.get("value").getAsDouble()));
            }
        }
        return values;
    }

    /**
     * All text under Track My Health's list, one line for each TextView.
     */
    private static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.wp_trackmyhealth_list), text);
        return text.toString();
    }

    /**
     * Depth-first: a TextView adds its text and a newline, a group recurses into its children in
     * order, and any other view adds nothing.
     */
    private static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
