/*
 * Walks the screens before login under Robolectric, starting each screen by hand from the intent
 * the previous one queued and passing results back with the Screens helpers. The splash leads to
 * the login screen, which asks for the licence and then goes to the preferred list and the search;
 * the choices are checked in ServerStorage and SharedPrefs. The TestSession stub server serves the
 * organizations, so a test can change its data or stop it to reach the error alerts.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.acceptLicense;
import static testsupport.Screens.next;
import static testsupport.Screens.open;
import static testsupport.Screens.returnResult;
import static testsupport.Screens.run;
import static testsupport.Screens.texts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SharedPrefs;
import testsupport.TestSession;

/**
 * The start, the licence agreement, finding an organization and keeping the list, against
 * the stub server's phonebook.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloginTest {
    /**
     * A splash intent: ACTION_VIEW with the given link as data, or ACTION_MAIN with no data for a
     * plain launch.
     */
    private static Intent splash(Uri data) {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).setAction(data == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW).setData(data);
    }

    /**
     * The splash, and the screen it goes on to by itself.
     */
    private static ActivityController<? extends Activity> start(Uri data) {
        ActivityController<? extends Activity> splash = open(splash(data));
        // The splash moves on by itself, so time is run forward until it has finished and queued
        // the login screen.
        run(1600);
        assertTrue(splash.get().isFinishing());
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return open(login);
    }

    private static ActivityController<? extends Activity> search(ActivityController<? extends Activity> screen, String text) {
        // The search box lives in the action bar's custom view, not in the layout, so it is found
        // there; typing only sets the text, and run gives the search time to update the list.
        EditText box = ((AppCompatActivity) screen.get()).getSupportActionBar().getCustomView().findViewById(R.id.wp_webserversearch_searchbox);
        box.setText(text);
        run(200);
        return screen;
    }

    @Test
    public void onFirstRunTheLicenceIsAcceptedAndAnOrganizationFoundByNameGetsItsLoginPage() throws Exception {
        try (TestSession s = TestSession.start()) {
            ActivityController<? extends Activity> login = start(null);
            Intent eula = next();
            assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
            // Accepting the licence and handing the result back to the login screen lets it go on
            // to the preferred list.
            returnResult(acceptLicense(eula), eula, login);

            Intent list = next();
            ActivityController<? extends Activity> providers = open(list);
            // On first run the preferred list goes on by itself to the search screen, whose intent
            // is taken next.
            run(300);
            Intent find = next();
            ActivityController<? extends Activity> finder = search(open(find), "lakeside");
            run(300);
            ListView results = finder.get().findViewById(R.id.wp_WebServers_ServerList);
            // Only one organization matches lakeside; clicking it and returning the result up
            // through the list to login brings up its page.
            assertEquals(1, results.getAdapter().getCount());
            results.performItemClick(null, 0, 0);
            returnResult(finder, find, providers);
            returnResult(providers, list, login);

            assertTrue(texts(login.get()).contains("Lakeside Health"));
            // Preferred ids are kept as one string, with each id followed by a caret.
            assertEquals("ORG1^", ServerStorage.getPreferredOrgIds());
        }
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        try (TestSession s = TestSession.start()) {
            ActivityController<? extends Activity> login = start(null);
            Intent eula = next();
            ActivityController<? extends Activity> agreement = open(eula);
            agreement.get().findViewById(R.id.wp_eula_decline).performClick();
            returnResult(agreement, eula, login);
            assertTrue(login.get().isFinishing());
        }
    }

    @Test
    public void aLinkNamingAnOrganizationOpensOnItsPage() throws Exception {
        try (TestSession s = TestSession.start()) {
            acceptLicense(null);
            // Two organizations are saved as preferred, so the link's orgid can pick the second
            // one.
            ServerStorage.savePreferredServers(Arrays.asList(s.organization("ORG1"), s.organization("ORG2")));
            // The orgid inside the link path selects Hillcrest Clinic, ORG2, whose name becomes
            // the login screen's title.
            ActivityController<? extends Activity> login = start(Uri.parse("https://127.0.0.1/app/orgid=ORG2"));
            run(300);
            assertEquals("Hillcrest Clinic", login.get().getTitle().toString());
        }
    }

    @Test
    public void theListKeepsItsOrganizationsAndGivesBackTheOneChosen() throws Exception {
        try (TestSession s = TestSession.start()) {
            acceptLicense(null);
            ServerStorage.savePreferredServers(Arrays.asList(s.organization("ORG1"), s.organization("ORG2")));
            ActivityController<? extends Activity> providers = open(new Intent(RuntimeEnvironment.getApplication(), PreferredProvidersActivity.class));
            run(300);
            ListView list = providers.get().findViewById(R.id.PreferredProviders_List);
            // Each row shows an organization's name and states, and the last row adds an
            // organization.
            assertEquals("Lakeside Health\nIllinois, Indiana\nHillcrest Clinic\nWisconsin\nAdd an organization\n", texts(list));

            // In edit mode, dragged to the top, Hillcrest comes first, and the list is kept in that
            // order.
            PreferredProvidersActivity screen = (PreferredProvidersActivity) providers.get();
            org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.myc_preferredprovidersmenu_edit);
            // Drag start, move and drop take the row at index 1 to index 0; pausing the screen
            // saves the new order, which the ids string then shows.
            screen.onDragStart(1);
            screen.onDragMove(0);
            screen.onDragDrop(1, 0);
            providers.pause();
            assertEquals("ORG2^ORG1^", ServerStorage.getPreferredOrgIds());

            providers.resume();
            // A second press of the edit item ends editing, so a row click picks that
            // organization: the screen sets RESULT_OK and saves ORG1, now at position 1 after the
            // move, as PrefOrgId.
            org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.myc_preferredprovidersmenu_edit);
            list.performItemClick(null, 1, 1);
            assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
            assertEquals("ORG1", SharedPrefs.getString("PrefOrgId", ""));
        }
    }

    @Test
    public void anUnreachablePhonebookOrOneThatNeedsANewerAppIsReported() throws Exception {
        try (TestSession s = TestSession.start()) {
            // The phonebook is made to require version 99.0, newer than the app, so the splash
            // shows the version alert.
            s.server.getData().get("organizations").getAsJsonObject().getAsJsonObject("properties").addProperty("MinAndroidVersion", "99.0");
            open(splash(null));
            run(300);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("This is version 10.1.5 of the app. The organizations need version 99.0 or newer.",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // The refusal saves no custom server URL.
            assertEquals("", SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl, ""));
            // The organizations of that phonebook are offered no more.
            Activity finder = open(new Intent(RuntimeEnvironment.getApplication(), WebServerListActivity.class)).get();
            run(500);
            // The refused phonebook's organizations, such as the one in Illinois, are not offered
            // in the search.
            assertFalse(texts(finder).contains("Illinois"));

            // Next, a custom phonebook URL on the stub server is set and the server is stopped;
            // refresh makes the next splash load the phonebook anew, so the load fails and the
            // generic server error shows.
            SharedPrefs.putBoolean(MyChartManager.PREF_KEY_CUSTOM_SERVER_ENABLED, true);
            SharedPrefs.putString(MyChartManager.sPrefKeyCustomServerUrl, s.server.getBaseUrl() + "phonebook.xml");
            s.server.stop();
            PhonebookLoader.refresh();
            open(splash(null));
            run(300);
            alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_generic_servererror),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() throws Exception {
        try (TestSession s = TestSession.start()) {
            ActivityController<? extends Activity> finder = open(new Intent(RuntimeEnvironment.getApplication(), WebServerListActivity.class));
            // Waits until the list has loaded, shown by an Illinois entry, before searching, so
            // the no-results text comes from the search and not from an empty list.
            assertNotNull(TestSession.await(() -> texts(finder.get()).contains("Illinois") ? true : null));
            search(finder, "zzz");
            String none = RuntimeEnvironment.getApplication().getString(R.string.wp_no_org_results);
            assertNotNull(TestSession.await(() -> texts(finder.get()).contains(none) ? true : null));
        }
    }
}
