/*
 * Robolectric tests drive the login screen against a stub server that TestSession starts for each
 * test and closes at the end of its try block. loginScreen readies the app's stored state and
 * opens the screen. logIn types into the fields, clicks, and runs the looper so the asynchronous
 * login can finish. Each outcome is read from the next started intent, the newest dialog,
 * SessionStore, or the stub server's live JSON data. Several tests also edit that data partway
 * through to change what the server answers to the next login.
 */
package epic.mychart.android.library.prelogin;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;
import testsupport.TestSession;

/**
 * Logging in on the login screen against the stub server, and what a refused
 * login tells the user.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The login screen of a returning user with the organization in their list.
     */
    private static ActivityController<? extends Activity> loginScreen(TestSession s, String orgId) {
        // The license and the preferred server are stored before the activity is opened, so both
        // are already in place when the screen is created.
        acceptLicense(null);
        WebServer org = s.organization(orgId);
        ServerStorage.savePreferredServers(Collections.singletonList(org));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The organization is given twice: once as the saved preferred server and once in the
        // intent's login extras, inside a fresh ArrayList.
        LoginActivity.putLoginExtras(intent, 0, new ArrayList<>(Collections.singletonList(org)));
        ActivityController<? extends Activity> login = open(intent);
        // Lets the screen's start-up work settle before a test touches its views.
        run(200);
        return login;
    }

    /**
     * Both fields are set before the click, and run(600) gives the request time to reach the stub
     * server and its answer time to be handled, so callers can check the result at once.
     */
    private static void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.wp_login_page_username)).setText(username);
        ((EditText) login.findViewById(R.id.wp_login_page_password)).setText(password);
        login.findViewById(R.id.wp_login_page_button).performClick();
        run(600);
    }

    private static AlertDialog alert() {
        // Returns whichever dialog was shown last, so callers call it again after each login to
        // see that attempt's alert; the cast expects an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog alert) {
        // android.R.id.message is the framework's message view inside an AlertDialog.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private static JsonObject user(TestSession s, String id) {
        // Reads the record straight from the server's live data, so checks see flags that the
        // server itself changed, such as locked or showTerms.
        return s.server.getData().get("users").getAsJsonObject().getAsJsonObject(id);
    }

    @Test
    public void theRightPasswordOpensTheMainScreenOnTheUsersSession() throws Exception {
        try (TestSession s = TestSession.start()) {
            ActivityController<? extends Activity> login = loginScreen(s, "ORG1");
            // The spaces around the username don't stop the login, since the session still ends up
            // as P-ALICE.
            logIn(login.get(), " alice ", "alice-pw-1");
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            // The login screen closes itself once it has handed off to the main screen.
            assertTrue(login.get().isFinishing());
            assertEquals("P-ALICE", SessionStore.getUser().getAccountId());
            assertEquals("P-ALICE", SessionStore.getPatientAccess(0).getAccountId());
            assertEquals("ORG1", SessionStore.getWebsiteName());
        }
    }

    @Test
    public void aRefusedLoginIsExplainedAndOffersWhatHelps() throws Exception {
        try (TestSession s = TestSession.start()) {
            ActivityController<? extends Activity> login = loginScreen(s, "ORG1");
            // An empty username with a password gives a prompt instead of a login.
            logIn(login.get(), "", "x");
            assertEquals("Enter your Username.", message(alert()));

            // A wrong password offers to reset it on the organization's page.
            logIn(login.get(), "bob", "wrong");
            assertEquals("The Username or Password you entered is not right.", message(alert()));
            // The negative button of the wrong-password alert leads to the organization's reset
            // page rather than just closing the alert.
            alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            run(100);
            Intent reset = next();
            assertEquals(AccountManagementWebViewActivity.class.getName(), reset.getComponent().getClassName());
            // The reset URL is the server's base URL plus the organization id plus
            // recover/password, for example base + "ORG1/recover/password".
            assertEquals(s.server.getBaseUrl() + "ORG1/recover/password", reset.getStringExtra("titled web url"));

            // The third wrong password in a row locks the account: the reset page opens at once.
            logIn(login.get(), "bob", "wrong");
            logIn(login.get(), "bob", "wrong");
            assertEquals(AccountManagementWebViewActivity.class.getName(), next().getComponent().getClassName());
            assertTrue(user(s, "bob").get("locked").getAsBoolean());

            // An app older than the organization accepts is sent to the store.
            s.server.getData().get("organizations").getAsJsonObject().getAsJsonObject("organizations").getAsJsonObject("ORG1").addProperty("minAppVersion", "11.0");
            logIn(login.get(), "alice", "alice-pw-1");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_login_alert_appversiontoolow), message(alert()));
            assertEquals("Update", alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

            // With the server stopped, the login fails with the server-error alert and no user is
            // left in SessionStore.
            s.server.stop();
            logIn(login.get(), "alice", "alice-pw-1");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_login_alert_servererror), message(alert()));
            assertNull(SessionStore.getUser());
        }
    }

    @Test
    public void aTokenFromTheSignOnPageLogsInThroughItsLink() throws Exception {
        try (TestSession s = TestSession.start()) {
            // The organization's sign-on page, as a browser posts to it.
            HttpURLConnection page = (HttpURLConnection) new URL(s.server.getBaseUrl() + "ORG1/sso/login").openConnection();
            // Redirects are not followed, so the 302 and its Location header, which is the link
            // handed to the app, can be read directly.
            page.setInstanceFollowRedirects(false);
            page.setDoOutput(true);
            try (OutputStream out = page.getOutputStream()) {
                out.write("username=alice&password=alice-pw-1".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(302, page.getResponseCode());
            Uri link = Uri.parse(page.getHeaderField("Location"));

            acceptLicense(null);
            ServerStorage.savePreferredServers(Collections.singletonList(s.organization("ORG1")));
            // The link is opened as an ACTION_VIEW intent on the splash screen, and run(1700) lets
            // the splash's timing pass before it starts the next screen.
            open(new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), SplashActivity.class));
            run(1700);
            // The screen the splash started is opened by hand and logs alice in from the link's
            // token without any typing.
            ActivityController<? extends Activity> login = open(next());
            run(600);
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            assertEquals("P-ALICE", SessionStore.getUser().getAccountId());
            assertTrue(login.get().isFinishing());
        }
    }

    @Test
    public void termsToAcceptComeBeforeTheMainScreenAndDecliningEndsTheSession() throws Exception {
        try (TestSession s = TestSession.start()) {
            // Terms set on the server's organizations data cause carol's login to be held back
            // until she accepts them.
            s.server.getData().get("organizations").getAsJsonObject().addProperty("terms", "<p>Up to 100% of late fees are waived.</p>");
            ActivityController<? extends Activity> login = loginScreen(s, "ORG2");
            logIn(login.get(), "carol", "carol-pw-3");
            Intent termsIntent = next();
            assertEquals(TermsConditionsActivity.class.getName(), termsIntent.getComponent().getClassName());
            ActivityController<? extends Activity> terms = open(termsIntent);
            run(300);
            // The terms HTML is loaded into the WebView through loadDataWithBaseURL, and the
            // shadow records that call.
            assertTrue(shadowOf((android.webkit.WebView) terms.get().findViewById(R.id.TermsConditions_Text)).getLastLoadDataWithBaseURL().data.contains("Up to 100% of late fees"));
            assertEquals("The terms and conditions have changed. Read and accept them to go on.", message(alert()));
            alert().dismiss();

            // Declining closes the terms screen and ends the session then and there.
            terms.get().findViewById(R.id.TermsConditions_Decline).performClick();
            run(100);
            assertTrue(terms.get().isFinishing());
            assertNull(SessionStore.getUser());
            // Robolectric doesn't pass activity results back on its own, so the terms screen's
            // result code and intent are handed to the login screen by hand.
            shadowOf(login.get()).receiveResult(termsIntent, shadowOf(terms.get()).getResultCode(), shadowOf(terms.get()).getResultIntent());
            run(100);
            // With that result, the login screen explains the refusal and stays open for another
            // try.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_login_alert_termsdeclined), message(alert()));
            assertFalse(login.get().isFinishing());

            alert().dismiss();
            logIn(login.get(), "carol", "carol-pw-3");
            terms = open(next());
            run(300);
            // Accepting sends the acceptance to the server; run(2500) waits for that before
            // checking showTerms and the main screen.
            terms.get().findViewById(R.id.TermsConditions_Accept).performClick();
            run(2500);
            assertEquals("None", user(s, "carol").get("showTerms").getAsString());
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void theTermsScreenTurnedStillEndsAnIdleSession() throws Exception {
        try (TestSession s = TestSession.start()) {
            logIn(loginScreen(s, "ORG2").get(), "carol", "carol-pw-3");
            ActivityController<? extends Activity> terms = open(next());
            run(300);
            alert().dismiss();
            // Recreate destroys and rebuilds the terms activity, as a configuration change would.
            terms.recreate();
            // Moves the main looper's clock ahead 31 minutes and runs every task due in that time;
            // the rebuilt screen must still let the idle session end.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.MINUTES);
            assertNull(SessionStore.getUser());
        }
    }

    /**
     * The server knows the device's secret as alice's, as after she set up a secondary login.
     */
    private static void deviceOfAlice(TestSession s, String secret) {
        // Builds {secret: {user: "alice"}}, a device record the server can match to a passcode
        // login.
        JsonObject devices = new JsonObject();
        JsonObject owner = new JsonObject();
        owner.addProperty("user", "alice");
        devices.add(secret, owner);
        // put replaces any devices map already in the data.
        s.server.getData().put("devices", devices);
    }

    @Test
    public void aPasscodeTheServerRefusesShowsThePasswordForm() throws Exception {
        try (TestSession s = TestSession.start()) {
            // A real login, followed by clearSession, leaves the device key and passcode stored
            // while nobody is logged in.
            s.login("alice", "ORG1");
            AppPreferences.setDeviceKey("device-key-7");
            AppPreferences.savePasscode(RuntimeEnvironment.getApplication(), "1357");
            AppLauncher.clearSession();

            // No device record is set up in this test, so the server doesn't know the key and
            // answers SecondaryLoginDeviceNotFound.
            Activity screen = loginScreen(s, "ORG1").get();
            ((EditText) screen.findViewById(R.id.wp_login_page_username)).setText("alice");
            ((EditText) screen.findViewById(R.id.wp_login_page_passcode)).setText("1357");
            screen.findViewById(R.id.wp_login_page_passcode_button).performClick();
            run(600);
            assertEquals(AuthenticationService.LoginResult.SecondaryLoginDeviceNotFound.getErrorMessage(screen), message(alert()));
            // After the refusal, the form switches from the passcode group to the password group.
            assertTrue(screen.findViewById(R.id.wp_login_page_password_group).isShown());
            assertFalse(screen.findViewById(R.id.wp_login_page_passcode_group).isShown());
        }
    }

    @Test
    public void aPasscodeLogsInWithThisDevicesKeyAndAWrongOneClearsIt() throws Exception {
        try (TestSession s = TestSession.start()) {
            // The passcode set up in an earlier session: the server knows the device's key.
            s.login("alice", "ORG1");
            AppPreferences.setDeviceKey("device-key-7");
            AppPreferences.savePasscode(RuntimeEnvironment.getApplication(), "1357");
            // This time the server maps the stored device key to alice, so the passcode login can
            // succeed.
            deviceOfAlice(s, "device-key-7");
            AppLauncher.clearSession();

            ActivityController<? extends Activity> login = loginScreen(s, "ORG1");
            Activity screen = login.get();
            // The passcode group shows only because a passcode was saved in the earlier session.
            assertTrue(screen.findViewById(R.id.wp_login_page_passcode_group).isShown());
            ((EditText) screen.findViewById(R.id.wp_login_page_username)).setText("alice");
            ((EditText) screen.findViewById(R.id.wp_login_page_passcode)).setText("1357");
            screen.findViewById(R.id.wp_login_page_passcode_button).performClick();
            run(600);
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

            AppLauncher.clearSession();
            screen = loginScreen(s, "ORG1").get();
            ((EditText) screen.findViewById(R.id.wp_login_page_passcode)).setText("2468");
            screen.findViewById(R.id.wp_login_page_passcode_button).performClick();
            run(200);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_login_alert_passcode_error), message(alert()));
            // The wrong passcode turns passcode login off for ORG1 and brings back the password
            // form.
            assertFalse(AppPreferences.isPasscodeLoginEnabled("ORG1"));
            assertTrue(screen.findViewById(R.id.wp_login_page_password_group).isShown());
        }
    }
}
