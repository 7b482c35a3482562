/*
 * Robolectric tests that drive the organization login page against a fake server held by
 * TestSession, whose JSON data a test edits before the page loads it. The page is reached through
 * the splash screen, after the stored preferences and saved organizations are set so that the
 * splash chooses it. Each test then acts on the page's views and follows the screens it starts
 * through next(), or delivers their results by hand. Alerts are read from the latest dialog, and
 * whether a login took hold is read from SessionStore.
 */
package com.brivitra.patientengagement.authentication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.acceptLicense;
import static testsupport.Screens.next;
import static testsupport.Screens.open;
import static testsupport.Screens.run;
import static testsupport.Screens.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.authentication.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.ServerStorage;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import testsupport.TestSession;

/**
 * With the new login on, the splash opens the branded page of the user's organization, and a
 * login from it goes on (or, the terms declined, ends) as the app's login does; its banner's more info.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationLoginActivityTest {
    /**
     * The page that the splash opens for a returning user of Lakeside Health.
     */
    private static Activity pageFromSplash(TestSession s) {
        // Without the accepted licence, onCreate hands off to LoginActivity instead of showing the
        // page. With one saved organization, the page picks it whatever the stored last choice is.
        acceptLicense(null);
        SharedPrefs.putBoolean(MyChartManager.PREF_KEY_USE_NEW_LOGIN, true);
        ServerStorage.savePreferredServers(Collections.singletonList(s.organization("ORG1")));
        open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Gives the splash time to move on, so that next() returns the screen it started.
        run(1600);
        Intent page = next();
        assertEquals(OrganizationLoginActivity.class.getName(), page.getComponent().getClassName());
        Activity screen = open(page).get();
        // Gives the phonebook load and showPage time to finish before the caller reads the page's
        // views.
        run(600);
        return screen;
    }

    /**
     * The wait after the click lets the login broadcast reach the page's receiver, which either
     * continues to the terms or shows an alert.
     */
    private static void logIn(Activity page, String username, String password) {
        ((EditText) page.findViewById(R.id.wp_username)).setText(username);
        ((EditText) page.findViewById(R.id.wp_password)).setText(password);
        page.findViewById(R.id.wp_login_button).performClick();
        run(600);
    }

    /**
     * The cast holds because showPage sets these backgrounds with setBackgroundColor.
     */
    private static int color(Activity page, int id) {
        return ((ColorDrawable) page.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void theSplashOpensTheBrandedPageAndALoginGoesThroughTheTermsToTheMainScreen() throws Exception {
        try (TestSession s = TestSession.start()) {
            // Makes the server ask alice to accept terms, so that the login passes through
            // TermsConditionsActivity.
            s.server.getData().get("users").getAsJsonObject().getAsJsonObject("alice").addProperty("showTerms", "UpdatedTerms");
            Activity page = pageFromSplash(s);
            String texts = texts(page);
            for (String text : new String[]{"Lakeside ID\n", "Passphrase\n", "Our phone lines are busy", "Log in with Lakeside ID card\n",
                    "Forgot password\n"}) {
                assertTrue(texts, texts.contains(text));
            }
            // The expected colours are those of ORG1's login page in the fake server's data.
            assertEquals(Color.parseColor("#F2F6FB"), color(page, R.id.wp_org_login));
            assertEquals(Color.parseColor("#FCE8C8"), color(page, R.id.wp_org_login_banner));

            // The page stored afresh while the user types keeps what was typed.
            ((EditText) page.findViewById(R.id.wp_username)).setText("ali");
            // The stored action makes the receiver call showPage again, which rebinds the form;
            // the assertion requires that the rebind keeps the half-typed username.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent(
                    com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginCache.LOGIN_STORED_ACTION));
            run(100);
            assertEquals("ali", ((EditText) page.findViewById(R.id.wp_username)).getText().toString());

            logIn(page, "alice", "alice-pw-1");
            // The intent that continueLogin started under REQUEST_LOGIN.
            Intent terms = next();
            assertEquals(TermsConditionsActivity.class.getName(), terms.getComponent().getClassName());
            Activity termsScreen = open(terms).get();
            run(300);
            termsScreen.findViewById(R.id.TermsConditions_Accept).performClick();
            // Accepting leads to the listener's onActivityResult, which opens the main screen with
            // the user's session in place.
            run(2500);
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            assertTrue(page.isFinishing());
            assertEquals("P-ALICE", SessionStore.getUser().getAccountId());
        }
    }

    @Test
    public void beforeTheLicenceAgreementThePageHandsOverToTheAppsLoginScreen() throws Exception {
        // No licence is accepted here, so onCreate finishes the page at once and starts the app's
        // login screen.
        try (TestSession s = TestSession.start()) {
            ServerStorage.savePreferredServers(Collections.singletonList(s.organization("ORG1")));
            Activity page = open(new Intent(RuntimeEnvironment.getApplication(), OrganizationLoginActivity.class)).get();
            assertTrue(page.isFinishing());
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void aRefusedPasswordIsExplainedOnThePage() throws Exception {
        try (TestSession s = TestSession.start()) {
            Activity page = pageFromSplash(s);
            // alice has no terms in this test, so only the password decides the outcome; the
            // failed result's message is shown in an alert and the page stays open.
            logIn(page, "alice", "not-her-password");
            assertEquals(page.getString(R.string.wp_login_alert_failed), message());
            assertFalse(page.isFinishing());
            assertNull(SessionStore.getUser());
            // The keyboard's Done key comes with no key event; it leaves the page as it is.
            ((EditText) page.findViewById(R.id.wp_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertFalse(page.isFinishing());
            // Shown, the password stays a text field that takes typing.
            page.findViewById(R.id.wp_show_password).performClick();
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    ((EditText) page.findViewById(R.id.wp_password)).getInputType());
        }
    }

    @Test
    public void theBannerShowsItsLongTextOrOpensItsFeature() throws Exception {
        try (TestSession s = TestSession.start()) {
            JsonObject banner = s.server.getData().get("loginpages").getAsJsonObject().getAsJsonObject("ORG1").getAsJsonObject("banner");
            // With html set, openMoreInfo passes the text through Html.fromHtml, so the tags are
            // dropped and the ampersand is shown as typed; trim removes the line breaks that the
            // paragraph adds.
            banner.addProperty("longText", "<p>Elm St & 5th</p>");
            banner.addProperty("html", true);
            Activity page = pageFromSplash(s);
            page.findViewById(R.id.wp_org_login_banner).performClick();
            assertEquals("Elm St & 5th", message().trim());

            JsonObject feature = new JsonObject();
            feature.addProperty("name", "Storm update");
            feature.addProperty("uri", "storm");
            banner.add("feature", feature);
            // The page is opened afresh so that it loads the banner with its feature, which is
            // then opened in the browser at the server's base address, followed by the
            // organization's id and the feature's uri.
            page = pageFromSplash(s);
            page.findViewById(R.id.wp_org_login_banner).performClick();
            Intent opened = next();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(s.server.getBaseUrl() + "ORG1/storm", opened.getDataString());
        }
    }

    @Test
    public void declinedTermsAreExplainedOnThePageAndLeaveNoSession() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.server.getData().get("users").getAsJsonObject().getAsJsonObject("alice").addProperty("showTerms", "UpdatedTerms");
            Activity page = pageFromSplash(s);
            logIn(page, "alice", "alice-pw-1");
            Intent terms = next();
            Activity termsScreen = open(terms).get();
            run(300);
            // Back from the terms shows nothing on the page.
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            termsScreen.onBackPressed();
            // Robolectric does not return the terms screen's result by itself, so it is handed to
            // the page's onActivityResult here.
            shadowOf(page).receiveResult(terms, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
            run(300);
            assertEquals(shown, ShadowDialog.getLatestDialog());

            logIn(page, "alice", "alice-pw-1");
            terms = next();
            termsScreen = open(terms).get();
            run(300);
            termsScreen.findViewById(R.id.TermsConditions_Decline).performClick();
            shadowOf(page).receiveResult(terms, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
            run(300);
            // Declining brings a cancelled result with a reason, which the page shows; nothing is
            // started and no user is logged in.
            assertEquals(page.getString(R.string.wp_login_alert_termsdeclined), message());
            assertNull(next());
            assertFalse(page.isFinishing());
            assertNull(SessionStore.getUser());
        }
    }

    /**
     * AlertDialog shows its message in the view with android.R.id.message.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
