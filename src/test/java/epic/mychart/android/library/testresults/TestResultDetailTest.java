/*
 * Tests the test-result detail screen against the stub server behind TestSession. Each test builds
 * an intent through one of TestResultDetailActivity's factory methods, opens it with open(), waits
 * for the content or a dialog, and then checks the texts shown, the screens started or the dialogs
 * raised. Some tests change the server's JSON data before logging in, such as organization
 * features or security points, to steer which path the screen takes. The texts() and find()
 * helpers walk the view tree to collect visible texts and to find a button by its label.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.SessionStore;
import testsupport.TestSession;

/**
 * A test result's detail screen, opened through its intents, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aResultShowsItsSectionsUnderStickyHeadersAndSavesItsScan() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            // The result is opened for the current local user, taking the index from SessionStore.
            TestResultDetailActivity activity = open(TestResultDetailActivity.createIntent(context, SessionStore.getLocalUserIndex(), "R-CBC"));
            ViewGroup content = activity.findViewById(R.id.wp_testdetail_content_linearlayout);
            // The content is filled once the server replies, so await polls until it has at least
            // one child.
            TestSession.await(() -> content.getChildCount() > 0 ? true : null);
            List<String> shown = texts(content);
            // The shown texts are passed as the assertion message, so a failure prints them all.
            // The list includes the value formatted with its abnormal flag and the normal range of
            // a component.
            assertTrue(shown.toString(), shown.containsAll(List.of("Complete blood count", "Red cells", "Hemoglobin", "13.5 g/dL",
                    "35 % (abnormal)", "Normal range: 36 - 46", "White cells", "Impression", "Mild anemia.", "Blood smear")));
            assertEquals(View.GONE, activity.findViewById(R.id.Loading_Container).getVisibility());

            // Scrolled into the second group, the sticky header names it.
            View whiteCells = content.getChildAt(2);
            // Scrolling one pixel past that header's top puts the second group at the top of the
            // scroll view.
            activity.findViewById(R.id.wp_testdetail_scrollview).scrollTo(0, whiteCells.getTop() + 1);
            // The test calls the scroll callback itself, so the sticky header updates before it is
            // checked.
            activity.onScrollChanged();
            TestResultDetailSectionStickyHeader sticky = activity.findViewById(R.id.wp_testdetail_stickyheader);
            assertEquals(View.VISIBLE, sticky.getVisibility());
            assertTrue(texts(sticky).containsAll(List.of("Results", "White cells")));

            // Save loads the scan's file and asks where to put it; the file then holds the scan.
            find(content, Button.class, "Save").performClick();
            ShadowActivity shadow = shadowOf(activity);
            // Save first loads the scan and then starts the document picker for a result, so await
            // polls until that request shows up.
            ShadowActivity.IntentForResult picker = TestSession.await(shadow::peekNextStartedActivityForResult);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals("smear.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
            File saved = File.createTempFile("scan", ".png");
            // Returning RESULT_OK with the temporary file's Uri stands in for the user picking
            // where to save. The activity then writes the scan into that file.
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
            String data = s.server.getData().get("results").getAsJsonObject().getAsJsonObject("R-CBC")
                    .getAsJsonArray("scans").get(0).getAsJsonObject().get("data").getAsString();
            // The server holds the scan as base64 text, so the saved bytes must equal its decoded
            // form.
            assertArrayEquals(Base64.getDecoder().decode(data), Files.readAllBytes(saved.toPath()));

            // A question about a result of the user's own organization goes through the medical advice deep link.
            activity.findViewById(R.id.wp_testdetail_ask_question).performClick();
            Intent compose = TestSession.await(shadow::peekNextStartedActivity);
            assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
            // For a result of the user's own organization, the subject travels inside the
            // parcelable "queryparameters" list of the deep link, not as a plain extra.
            ArrayList<epic.mychart.android.library.webapp.Parameter> query = compose.getParcelableArrayListExtra("queryparameters");
            assertTrue(query.stream().anyMatch(p -> p.getName().equals("subject") && p.getValue().equals("Question about Complete blood count")));
        }
    }

    @Test
    public void aQuestionAboutAnOutsideResultIsWrittenInTheApp() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            // A user index of -1 is passed here, and the screen then shows a result from an
            // outside organization.
            TestResultDetailActivity activity = open(TestResultDetailActivity.createIntent(context, -1, "R-LIPID"));
            ViewGroup content = activity.findViewById(R.id.wp_testdetail_content_linearlayout);
            TestSession.await(() -> content.getChildCount() > 0 ? true : null);
            assertTrue(texts(content).contains("From Hillcrest Clinic"));
            activity.findViewById(R.id.wp_testdetail_ask_question).performClick();
            // For an outside result, the compose screen is started directly with the subject as a
            // plain string extra, which contrasts with the query parameters in the first test.
            Intent compose = shadowOf(activity).getNextStartedActivity();
            assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
            assertEquals("Question about Lipid panel", compose.getStringExtra("extras_subject"));
        }
    }

    @Test
    public void aResultWithWebDetailOpensTheWebDetailPage() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            TestResultDetailActivity activity = open(TestResultDetailActivity.createIntent(context, -1, "R-XRAY"));
            // A result with web detail replaces the screen's root with a web-view fragment, so
            // await polls until the fragment manager finds one there.
            Fragment page = TestSession.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.wp_testdetail_root));
            MyChartWebViewFragment web = (MyChartWebViewFragment) page;
            assertEquals("labdetail", web.getWebArgs().getWebPath());
            Parameter orderId = web.getWebArgs().getParameters().get(0);
            assertEquals("eorderid", orderId.getName());
            // The order id reaches the web page already encoded, as the stub server's data gives
            // it.
            assertEquals("WFJBWS8zMDE%2B", orderId.getValue());
        }
    }

    @Test
    public void anUnknownResultShowsThatThereAreNoDetails() throws Exception {
        try (TestSession s = TestSession.start()) {
            // Without the 2017 features the result is got from the 2011 service, which fails on an unknown id.
            s.server.getData().get("organizations").getAsJsonObject().getAsJsonObject("organizations")
                    .getAsJsonObject("ORG1").addProperty("features", 0);
            s.login("alice", "ORG1");
            // R-NONE is an id the stub server doesn't know, so the request fails and an alert is
            // shown.
            TestResultDetailActivity activity = open(TestResultDetailActivity.createIntent(context, -1, "R-NONE"));
            Dialog alert = TestSession.await(ShadowDialog::getLatestDialog);
            assertTrue(texts(alert.getWindow().getDecorView()).contains(context.getString(R.string.wp_testdetail_no_details)));
            // Dismissing the alert and idling the looper lets the dismiss listener run, and that
            // listener closes the screen.
            alert.dismiss();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aProxyResultFromAnotherOrganizationThanAskedNamesThem() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            // Switching to local user 1 makes the following request on behalf of the logged-in
            // user's proxy record.
            SessionStore.switchLocalUser(context, 1);
            // The intent names the organization that was asked and the test's name, and the alert
            // text below is built from both together with the proxy's name.
            Intent intent = TestResultDetailActivity.createIntent(context, 1, "R-STREP")
                    .putExtra("fromOrganization", new OrganizationInfo(new PEOrganizationInfo("ORG2", "Hillcrest Clinic", true, null, 1)))
                    .putExtra("testResultName", "Strep test");
            open(intent);
            Dialog alert = TestSession.await(ShadowDialog::getLatestDialog);
            assertTrue(texts(alert.getWindow().getDecorView()).contains("Hillcrest Clinic did not send the details of Carl's Strep test."));
        }
    }

    @Test
    public void withoutTheLabDetailsSecurityPointThereIsNoIntent() throws Exception {
        try (TestSession s = TestSession.start()) {
            JsonArray points = s.server.getData().get("patients").getAsJsonObject().getAsJsonObject("P-ALICE").getAsJsonArray("securityPoints");
            // Removing LABDETAILS from the patient's security points before login means the
            // session starts without that right.
            points.remove(new JsonPrimitive("LABDETAILS"));
            s.login("alice", "ORG1");
            // Both plain factory methods return null without the security point, so callers must
            // handle a null intent.
            assertNull(TestResultDetailActivity.createIntent(context, -1, "R-CBC"));
            assertNull(TestResultDetailActivity.createIntentWithEncounter(context, -1, "R-CBC", null));
            // A linked organization's result is opened without it.
            assertNotNull(TestResultDetailActivity.createIntentWithOverride(context, -1, "R-CBC", null, true));
        }
    }

    /**
     * setup() runs the activity through create, start and resume, so its first server request is
     * already on its way when this returns.
     */
    private static TestResultDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(TestResultDetailActivity.class, intent).setup().get();
    }

    /**
     * The texts of the visible text views under the view, in order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns the first view in a pre-order walk that has the given type and whose text matches
     * exactly; it returns null when none does. contentEquals compares any CharSequence, so styled
     * text matches its plain string.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
