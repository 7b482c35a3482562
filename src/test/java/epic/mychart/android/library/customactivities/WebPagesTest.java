/*
 * Checks how in-app web screens load pages and route links, and how the base screen class loads
 * and keeps its data. The web tests build a screen and read the URL and headers from the web
 * view's shadow. They then call the web view client's shouldOverrideUrlLoading or onPageFinished
 * directly to see what the screen does with a link or a finished page. CountingActivity overrides
 * the base class's data hooks with a counter, so the lifecycle test can tell whether data is
 * loaded, reused or shown again across setup, pause and resume, and recreation.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.webapp.Parameter;
import testsupport.TestSession;

/**
 * Web pages inside the app, as the web view is given them; and the base activity's
 * lifecycle that every screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Test
    public void aPageLoadsWithTheSessionsHeadersAndAnotherHostIsOfferedToTheBrowser() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            String page = s.server.getBaseUrl() + "ORG1/visit-notes";
            Intent intent = TitledWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), page, null);
            TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
            ShadowWebView web = shadowOf((WebView) activity.findViewById(epic.mychart.android.library.R.id.WebView_WebView));
            assertEquals(page, web.getLastLoadedUrl());
            // Only the prefix of the authorization header is checked, since the token after it
            // depends on the session.
            assertTrue(web.getLastAdditionalHttpHeaders().get("Authorization").startsWith("MyChart "));

            // A link to another host asks first; "Yes" hands it to the browser.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example.org/x"));
            // shouldOverrideUrlLoading returned true, so the web view does not load the link
            // itself and the screen's question dialog is the latest one.
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://elsewhere.example.org/x", browser.getDataString());

            // A PDF of the server's own host opens in the app's PDF page.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, s.server.getBaseUrl() + "ORG1/letter.pdf"));
            // The host is the server's own, but the PDF suffix sends the link to another screen
            // instead of loading it in place.
            assertEquals(ComponentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The server's own pages load in place.
            assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, s.server.getBaseUrl() + "ORG1/more"));
        }
    }

    @Test
    public void onMyWayOpensItsFeatureAndHandsADestinationToTheMapsApp() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            // Tracking is switched on first, so the later step can show that leaving the page
            // turns it off.
            AppointmentLocationManager.setLocationTrackingEnabled(true);
            WebOnMyWayActivity activity = Robolectric.buildActivity(WebOnMyWayActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.webView);
            assertEquals(s.server.getBaseUrl() + "ORG1/OnMyWay", web.getLastLoadedUrl());
            assertEquals("On My Way", activity.getTitle().toString());

            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, s.server.getBaseUrl() + "ORG1/OnMyWay?destination=12%20Lake%20Rd"));
            // The destination query value is passed on into a geo URI still percent-encoded.
            assertEquals("geo:0,0?q=12%20Lake%20Rd", shadowOf(activity).getNextStartedActivity().getDataString());

            // Leaving the page (declining to follow a link out of it) stops the location tracking.
            web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example.org/");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling runs the negative button's handler before the tracking flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AppointmentLocationManager.isLocationTrackingEnabled());
        }
    }

    @Test
    public void premiumBillingOpensOnlyForAPatientWithTheFeatureAndRefreshesAlertsAfterEachPage() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            // A null intent means the feature is unavailable for this session's patient; each
            // TestSession is closed before the next one starts.
            assertNull(WebPremiumBillingActivity.createIntent(RuntimeEnvironment.getApplication(), alertFor(0)));
        }
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            Intent intent = WebPremiumBillingActivity.createIntent(RuntimeEnvironment.getApplication(), alertFor(0));
            assertNotNull(intent);
            // Query parameters reach the screen as a parcelable list in the intent; the loaded URL
            // shows the value percent-encoded, with the space as %20.
            intent.putParcelableArrayListExtra("queryparameters", new ArrayList<>(Collections.singletonList(new Parameter("account", "A 7"))));
            WebPremiumBillingActivity activity = Robolectric.buildActivity(WebPremiumBillingActivity.class, intent).setup().get();
            ShadowWebView web = shadowOf(activity.webView);
            assertEquals(s.server.getBaseUrl() + "ORG1/PremiumBilling?account=A%207", web.getLastLoadedUrl());

            // The shadow web view loads nothing, so the finish callback is invoked directly; the
            // screen should then request the alerts from the server again.
            web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
            assertNotNull(TestSession.await(() -> s.server.getRequests().contains("GET /ORG1/api_2010/alerts") ? true : null));
        }
    }

    private static Alert alertFor(int patientIndex) {
        return XmlParserUtil.parse("<Alert><Type>PremiumBilling</Type><PatientIndex>" + patientIndex + "</PatientIndex></Alert>", "Alert", Alert.class);
    }

    /**
     * A screen with data: it counts its loads.
     */
    public static class CountingActivity extends TitledMyChartActivity {
        /**
         * Counts calls to loadData; it starts at zero in each new instance, which is how
         * recreation without reloading shows.
         */
        int loads;
        String data;

        @Override
        protected void loadData() {
            loads++;
            data = "loaded";
            // Calling onDataLoaded at once puts the data in the title, which isDataDisplayed then
            // compares against.
            onDataLoaded();
        }

        @Override
        protected boolean isDataLoaded() {
            return data != null;
        }

        @Override
        protected boolean isDataDisplayed() {
            return getTitle().equals(data);
        }

        @Override
        protected void onDataLoaded() {
            setTitle(data);
        }

        @Override
        protected Object getRetainedState() {
            // The data is handed over across recreation and given to restoreRetainedState, which
            // returns true to report it restored.
            return data;
        }

        @Override
        protected boolean restoreRetainedState(Object state) {
            data = (String) state;
            return true;
        }
    }

    @Test
    public void dataIsLoadedOnceShownAgainAfterRecreationAndNotLoadedOnResume() {
        ActivityController<CountingActivity> controller = Robolectric.buildActivity(CountingActivity.class).setup();
        assertEquals(1, controller.get().loads);
        assertEquals("loaded", controller.get().getTitle().toString());
        // Pause and resume must not start a second load while the data is already present.
        controller.pause().resume();
        assertEquals(1, controller.get().loads);

        controller.recreate();
        // The new instance took its data from the retained state, so it never loaded and still
        // shows the title.
        assertEquals(0, controller.get().loads);
        assertEquals("loaded", controller.get().getTitle().toString());
    }

    @Test
    public void aScreenThatNeedsASessionClosesWithoutOne() {
        // Built with no login, this screen finishes during setup.
        Activity main = Robolectric.buildActivity(epic.mychart.android.library.springboard.MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
    }
}
