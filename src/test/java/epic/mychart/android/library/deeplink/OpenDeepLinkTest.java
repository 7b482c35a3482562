/*
 * Runs deep links through the library under Robolectric, after a TestSession login against its
 * stub server, and checks which screen each link starts and with which arguments. Links enter in
 * three ways: the component API from ComponentAPIProvider, DeepLinkManager's execute methods that
 * return a WPAPIDeepLinkExecuteResult, and the DeepLinkHomeActivity launch extra. Started screens
 * are read from the shadow application's queue of started intents, and refusals from the latest
 * dialog's message.
 */
package epic.mychart.android.library.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.api.general.IWPDeepLink;
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.Parameter;
import testsupport.Screens;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class OpenDeepLinkTest {
    /**
     * Its shadow queues the intents of started activities, and the helpers below take them off one
     * at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noPendingLink() {
        // The pending link is static, so a link held by an earlier test would otherwise open in
        // this one.
        DeepLinkManager.pendingDeepLink = null;
    }

    /**
     * The deep link component registered under the DeepLinkManager key, reached the way another
     * component would reach it.
     */
    private static IDeepLinkComponentAPI deepLinks() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
    }

    /**
     * Message text of the last dialog shown; with no dialog shown yet, the lookup fails on null.
     */
    private static String latestMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Takes the next started intent, requires it to be MessagesActivity, and returns its message
     * id query parameter, or null if the list lacks one. Because it consumes the intent, each call
     * checks a new launch.
     */
    private String openedScreenWithId() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Parameter> query = started.getParcelableArrayListExtra("queryparameters");
        for (Parameter parameter : query) {
            if (parameter.getName().equals(MessagesActivity.MESSAGE_ID_KEY)) {
                return parameter.getValue();
            }
        }
        return null;
    }

    @Test
    public void aComponentOpensALinkOnItsFeaturesScreen() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // True means the component handled the link; its orgid is the organization logged in,
            // so MSG-17 reaches the messages screen.
            assertTrue(deepLinks().tryHandleDeepLink(app, "epichttp://messages?id=MSG-17&orgid=ORG1", null));
            assertEquals("MSG-17", openedScreenWithId());
        }
    }

    @Test
    public void aLinkOpenedBeforeLoginOpensAfterIt() throws IOException {
        try (TestSession session = TestSession.start()) {
            // Before login the link cannot open yet, so the call gives false and nothing starts;
            // the link is held instead.
            assertFalse(deepLinks().openDeepLinkUrl(app, "epichttp://messages?id=MSG-21"));
            assertNull(shadowOf(app).getNextStartedActivity());
            session.login("bob", "ORG1");
            // Building the main screen after login opens the held link and then clears it; null is
            // cast to IWPDeepLink to choose that overload.
            Robolectric.buildActivity(MainActivity.class, MyChartManager.getMainActivityIntentInternal(app, (IWPDeepLink) null)).setup();
            assertEquals("MSG-21", openedScreenWithId());
            assertFalse(DeepLinkManager.hasPendingDeepLink());
        }
    }

    @Test
    public void theDeepLinkScreenOpensItsLinkThenTheMainScreen() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            Intent intent = new Intent(app, DeepLinkHomeActivity.class).putExtra(DeepLinkHomeActivity.LAUNCH_DEEP_LINK_KEY, new DeepLink("epichttp://messages?id=MSG-3"));
            ActivityController<DeepLinkHomeActivity> screen = Robolectric.buildActivity(DeepLinkHomeActivity.class, intent).setup();
            assertEquals("MSG-3", openedScreenWithId());
            // The deep link screen stays open after opening its link; only once it is paused and
            // resumed does it start MainActivity and finish.
            assertFalse(screen.get().isFinishing());
            screen.pause().resume();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
        }
    }

    /**
     * Path of the web page in the general fragment container; the casts fail if the screen holds
     * anything but a MyChartWebViewFragment there.
     */
    private static String webPageOf(Activity screen) {
        Fragment page = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container);
        return ((MyChartWebViewFragment) page).getWebArgs().getWebPath();
    }

    /**
     * Requires ExecuteSuccess, with the link as the failure message, then opens and returns the
     * activity the link started.
     */
    private Activity openLink(String link) {
        assertEquals(link, WPAPIDeepLinkExecuteResult.ExecuteSuccess, DeepLinkManager.executeDeepLinkUrl(app, link));
        return Screens.open(Screens.next()).get();
    }

    @Test
    public void theAccountSettingsAndRecordLinksOpenTheirScreensAfterLogin() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            Activity hub = openLink("epichttp://mobileaccountsettings");
            assertTrue(hub instanceof AccountSettingsActivity);
            // Lets the hub settle before its rows are searched for by label.
            Screens.run(500);
            int[] rows = {R.string.wp_device_contact_preferences, R.string.wp_device_personalize, R.string.wp_device_deactivate};
            String[] pages = {"personalinformation", "personalize", "deeplink"};
            // Row labels and expected page paths are paired by index.
            for (int i = 0; i < rows.length; i++) {
                ArrayList<View> found = new ArrayList<>();
                hub.getWindow().getDecorView().findViewsWithText(found, app.getString(rows[i]), View.FIND_VIEWS_WITH_TEXT);
                // Clicks the first view showing the label; if none is found, this fails with an
                // index error.
                found.get(0).performClick();
                assertEquals(pages[i], webPageOf(Screens.open(Screens.next()).get()));
            }

            Activity notes = openLink("epichttp://visitsummary/notes?dat=APT-0901");
            // The notes link turns its dat value into a csn query under the organization's path on
            // the stub server, and the web view must load exactly that URL.
            assertEquals(session.server.getBaseUrl() + "ORG1/notes?csn=APT-0901", shadowOf((WebView) notes.findViewById(R.id.WebView_WebView)).getLastLoadedUrl());
            Activity result = openLink("epichttp://labdetail?orderId=Q0JDLTc3MQ%3D%3D");
            // The lab screen fills in later, so the lambda gives null until its text holds
            // Hemoglobin, and await must end with true.
            assertTrue(TestSession.await(() -> Screens.texts(result).contains("Hemoglobin") ? true : null));
        }
    }

    @Test
    public void anotherPatientsLinkSwitchesOnlyWhenAllowed() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            String link = "epichttp://messages?wprid=P-CARL";
            // Plain execution refuses a link that names another patient by wprid; with
            // SwitchPersonContext it succeeds and makes that patient current.
            assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotCurrent, DeepLinkManager.executeDeepLinkUrl(app, link));
            assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess,
                    DeepLinkManager.executeDeepLinkUrlWithOptions(app, link, EnumSet.of(DeepLinkOption.SwitchPersonContext)));
            assertEquals("P-CARL", SessionStore.getCurrentPerson().getAccountId());
        }
    }

    @Test
    public void anArrivalCheckInOfTheApiReadsBackFromItsLinkAsThatCheckIn() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            WPAPIActivityIdentifier checkIn = new WPAPIActivityIdentifier.AppointmentArrivalCheckIn("CSN-1", SessionStore.getPatientAccess(0),
                    new GregorianCalendar(2030, Calendar.JUNE, 20, 14, 30).getTime(), WPAppointmentSelfArrivalMechanism.USER_INITIATED);
            // Writing the identifier as a URL and parsing it back with DeepLink must give an
            // identifier equal to the one built.
            assertEquals(checkIn, new DeepLink(checkIn.deepLinkUrl()).getApiActivity());
            // Two identifiers for different activities, built without arguments, must still
            // differ.
            assertNotEquals(new WPAPIActivityIdentifier.Allergies(), new WPAPIActivityIdentifier.AccountSettings());
        }
    }

    @Test
    public void unknownFeaturesAndOtherOrganizationsLinksAreRefusedWithAnAlert() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            // An unknown feature is refused: the call gives false and an alert shows the
            // not-supported string.
            assertFalse(deepLinks().openDeepLinkUrl(activity, "epichttp://nosuchfeature?id=1"));
            assertEquals(activity.getString(R.string.wp_deeplink_notsupported), latestMessage());

            Map<DeepLinkParam, Object> params = Collections.singletonMap(DeepLinkParam.AlertProvider, new WrongOrgAlertProvider("ORG2"));
            // A link for ORG2 while ORG1 is logged in fails as a mismatched organization.
            // ShowAlertForMismatchedOrg and the AlertProvider param make it show the
            // wrong-organization logout alert, and no screen starts.
            assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization, DeepLinkManager.executeDeepLinkUrlWithParamsAndOptions(activity,
                    "epichttp://messages?orgid=ORG2", params, EnumSet.of(DeepLinkOption.ShowAlertForMismatchedOrg)));
            assertEquals(activity.getString(R.string.wp_pn_wrong_org_logout_android), latestMessage());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
