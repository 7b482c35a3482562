/*
 * Opens the visit-summary web screen for a given appointment and organization, then checks which
 * portal page the web view was told to load. organization builds the organization record with the
 * app's XML parser. open builds the activity and returns the web view's shadow. fetch replays the
 * last load over HTTP with the same headers, so the page body from the test server can be checked.
 * One case expects the summary page with a submode parameter; the other, an older outside
 * organization, expects the visit-details page carrying the appointment id and that organization's
 * id.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlParserUtil;
import testsupport.TestSession;

/**
 * A visit's summary and notes, as the portal's pages of the organization that holds the visit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentAvsWebViewTest {

    /**
     * Builds the record from XML holding the three fields the screen consults; each value goes in
     * as raw text between its tags.
     */
    private static OrganizationInfo organization(String id, boolean external, String version) {
        return XmlParserUtil.parse("<Organization><OrganizationID>" + id + "</OrganizationID><IsExternal>" + external
                + "</IsExternal><OrganizationVersion>" + version + "</OrganizationVersion></Organization>", "Organization", OrganizationInfo.class);
    }

    private static ShadowWebView open(Intent intent) {
        AppointmentAvsWebViewActivity activity = Robolectric.buildActivity(AppointmentAvsWebViewActivity.class, intent).setup().get();
        // Both cases expect this same title, so it is checked once here.
        assertEquals("After Visit Summary", activity.getTitle().toString());
        return shadowOf((WebView) activity.findViewById(R.id.WebView_WebView));
    }

    /**
     * The page as the web view gets it, with the headers that it loads the page with.
     */
    private static String fetch(ShadowWebView webView) throws Exception {
        // The shadow web view does not fetch pages itself, so the page is fetched here; copying
        // the extra headers makes this request carry what the app sent with its load, such as
        // session credentials.
        HttpURLConnection connection = (HttpURLConnection) new URL(webView.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : webView.getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theVisitSummaryOfAPastVisitIsShown() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            ShadowWebView webView = open(AppointmentAvsWebViewActivity.createAvsIntent(RuntimeEnvironment.getApplication(), "APT-0901",
                    organization("ORG1", false, ""), false, true, "appointments"));

            Uri url = Uri.parse(webView.getLastLoadedUrl());
            assertEquals("/ORG1/avsvisitsummary", url.getPath());
            assertEquals("appointments", url.getQueryParameter("submode"));
            assertTrue(fetch(webView).contains("Keep taking lisinopril 10 mg daily."));
        }
    }

    /**
     * An outside organization's portal older than 2019 has no visit summary: its visit details are
     * asked for instead, naming that organization.
     */
    @Test
    public void anOlderOutsidePortalShowsTheVisitDetailsOfThatOrganization() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            ShadowWebView webView = open(AppointmentAvsWebViewActivity.createAvsIntent(RuntimeEnvironment.getApplication(), "EXT-77",
                    organization("ORG2", true, "2018"), false, true, null));

            Uri url = Uri.parse(webView.getLastLoadedUrl());
            // The path stays under the logged-in organization, while the outside organization is
            // passed only as a query parameter.
            assertEquals("/ORG1/avsvisitdetails", url.getPath());
            assertEquals("EXT-77", url.getQueryParameter("csn"));
            assertEquals("ORG2", url.getQueryParameter("h2g_org_id"));
        }
    }
}
