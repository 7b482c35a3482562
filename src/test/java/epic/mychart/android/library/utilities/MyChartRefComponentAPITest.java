/*
 * Robolectric tests that fetch the app's component APIs from ComponentAPIProvider by key and
 * interface, as other components do, and check what each call returns or opens. Every test except
 * the stored-value one runs inside a TestSession, which starts a stub server, points the app's
 * custom server setting at it and, on close, clears the session, refreshes the phonebook and stops
 * the server. Screens starts the activity that an intent names and runs the main looper and its
 * clock so server answers and delayed work arrive. Each test then checks app state (SessionStore,
 * AppPreferences, SharedPrefs) and the server's live JSON data.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.AuthenticationComponentProvider;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.ServerStorage;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.springboard.MainActivity;
import testsupport.Screens;
import testsupport.TestSession;

/**
 * The app's services to the other components, reached as they reach them, and the account settings
 * screen that they serve (its biometric login used at the next login).
 */
@RunWith(RobolectricTestRunner.class)
public class MyChartRefComponentAPITest {
    /**
     * The Robolectric application, used as the Context passed to the APIs and to resolve the
     * string resources that the row helper searches for.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The MyChartRef key is asked below for both ITestResultDetailComponentAPI and
     * IMyChartRefComponentAPI, so one key serves more than one interface here.
     */
    private final ComponentAPIProvider provider = ComponentAPIProvider.getInstance();

    @Test
    public void aFeatureOpensForAPatientWithItsSecurityPointOnly() throws Exception {
        try (TestSession s = TestSession.start()) {
            // Accepts the licence screen and logs in through the app's own login code, filling
            // SessionStore, which s.patient(index) reads.
            s.login("bob", "ORG1");
            IAppointmentComponentAPI appointments = provider.getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            // Bob's son has no eCheck-In.
            assertEquals("P-CARL", s.patient(1).getPatient().getIdentifier());
            // A null intent is how the API reports that the feature is not offered for that
            // patient context.
            assertNull(appointments.getECheckInIntent(s.patient(1), context, "P-CARL"));

            Intent intent = appointments.getECheckInIntent(s.patient(0), context, "P-BOB");
            // open runs the activity through setup (create, start, resume), so by get() the
            // WebView has already been told what to load.
            Activity page = Screens.open(intent).get();
            assertTrue(page instanceof WebCheckInOnlineActivity);
            ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.WebView_WebView));
            assertEquals(s.server.getBaseUrl() + "ORG1/echeckin?wprid=P-BOB", web.getLastLoadedUrl());
        }
    }

    @Test
    public void theUsersOwnContextIsTheirRecordAndAProxysAppointmentOpensOnTheirs() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            IApplicationComponentAPI application = provider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            ITestResultDetailComponentAPI results = provider.getComponentAPI(ComponentAPIKey.MyChartRef, ITestResultDetailComponentAPI.class);
            // After login, the application's patient context is the user's own record, and test
            // result details are allowed on it.
            assertEquals("P-BOB", application.getPatientContext().getPatient().getIdentifier());
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, results.getTestResultDetailAccess(application.getPatientContext(), null));

            IAppointmentComponentAPI appointments = provider.getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            // Appointment details for the patient at index 1, which is a record the user reaches
            // as a proxy, and not their own.
            FragmentActivity page = (FragmentActivity) Screens.open(appointments.getAppointmentDetailsIntent(s.patient(1), context, "P-CARL", "APT-3001")).get();
            // The page hosts a fragment in wp_general_fragment_container; the WebView is taken as
            // the last child of that fragment's root view, so this cast depends on the layout's
            // child order.
            ViewGroup layout = (ViewGroup) page.getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container).getView();
            ShadowWebView web = shadowOf((WebView) layout.getChildAt(layout.getChildCount() - 1));
            assertEquals(s.server.getBaseUrl() + "ORG1/appointmentdetails?csn=APT-3001", web.getLastLoadedUrl());
            // The URL carries only the appointment csn, so the patient whose record it is travels
            // in this header.
            assertEquals("P-CARL", web.getLastAdditionalHttpHeaders().get("X-Epic-PatientID"));
        }
    }

    /**
     * loadPhonebookEntries answers through a callback; the AtomicReference holds the URL list
     * until the callback sets it, and await idles the main looper until then, giving null after
     * about five seconds if it never runs.
     */
    private List<String> phonebook(IAuthenticationComponentHostingApplication host) {
        AtomicReference<List<String>> urls = new AtomicReference<>();
        host.loadPhonebookEntries(context, entries -> {
            List<String> found = new ArrayList<>();
            for (IAuthenticationComponentAPI.IPhonebookEntry entry : entries) {
                found.add(entry.getUrl());
            }
            urls.set(found);
        });
        return TestSession.await(urls::get);
    }

    @Test
    public void thePhonebookEndsWithTheCustomServerWhenTheSettingNamesAServer() throws Exception {
        try (TestSession s = TestSession.start()) {
            // The hosting application as the authentication component sees it, whose phonebook
            // entries are read through the helper above.
            IAuthenticationComponentHostingApplication host = AuthenticationComponentProvider.getHostingApplication();
            // The setting names a phonebook: its organizations, no custom server.
            List<String> urls = phonebook(host);
            // At this point the custom server setting still names TestSession's phonebook.xml URL,
            // so the list holds only that phonebook's organizations.
            assertEquals(2, urls.size());
            assertFalse(urls.contains(SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl)));

            // Pointing the setting at an organization URL that ends in "/" makes it name a server
            // rather than a phonebook.
            SharedPrefs.putString(MyChartManager.sPrefKeyCustomServerUrl, s.server.getBaseUrl() + "ORG1/");
            // Refreshed as TestSession does after setting the same preference, so the next load
            // reads the changed setting.
            PhonebookLoader.refresh();
            urls = phonebook(host);
            // The custom server comes after the phonebook's organizations, as the last entry.
            assertEquals(s.server.getBaseUrl() + "ORG1/", urls.get(urls.size() - 1));
        }
    }

    /**
     * Needs no server or login, so it runs without a TestSession.
     */
    @Test
    public void aStoredValueOutlastsARestartAndAResetForgetsIt() {
        IMyChartRefComponentAPI app = provider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI application = provider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        app.storeValue("lastTab", "messages", false);
        // setValue changes the value that getValue reports, while readValue with true still
        // returns the stored "messages", so the two are kept apart.
        app.setValue("lastTab", "billing");
        assertEquals("billing", app.getValue("lastTab"));
        assertEquals("messages", app.readValue("lastTab", true));

        application.restartApp(context);
        // A restart goes through SplashActivity, read as the next activity the application
        // started.
        assertEquals(SplashActivity.class.getName(), Screens.next().getComponent().getClassName());
        // After the restart only the stored value remains: "billing" from setValue is gone and
        // "messages" comes back.
        assertEquals("messages", app.getValue("lastTab"));

        application.restartAppAndReset(context);
        // The reset also drops what storeValue kept, and it leaves the app not marked as expired.
        assertNull(app.getValue("lastTab"));
        assertFalse(application.isAppExpired());
    }

    /**
     * Finds views whose text contains the given text; TextView matches it ignoring case. The
     * assertion, which carries the text as its message, fails unless exactly one view matches, so
     * an ambiguous label cannot click the wrong row.
     */
    private static View row(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void theAccountSettingsListTheDevicesAndOpenThePasswordChange() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            Activity settings = Screens.open(AccountSettingsActivity.createIntent(context)).get();
            // Ten steps of 50 ms, letting the device list request to the server answer before the
            // rows are read.
            Screens.run(500);
            // texts joins every visible non-empty text with newlines, so contains also matches
            // across the whole screen.
            assertTrue(Screens.texts(settings).contains(context.getString(R.string.wp_device_remove_row, "Alice's tablet")));

            row(settings, context.getString(R.string.wp_password_change_title)).performClick();
            // The password change screen is read from this activity's shadow, since the click
            // starts it from the settings activity.
            assertEquals(PasswordChangeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theHubsCovidSwitchKeepsTheUsersTokenOnTheDeviceAndTakesItOffAgain() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            ActivityController<? extends Activity> hub = Screens.open(AccountSettingsActivity.createIntent(context));
            Screens.run(500);
            // The click starts an onboarding screen, taken from the hub's shadow and opened by
            // hand.
            row(hub.get(), context.getString(R.string.wp_device_covid_status)).performClick();
            Intent onboarding = shadowOf(hub.get()).getNextStartedActivity();
            ActivityController<? extends Activity> page = Screens.open(onboarding);
            row(page.get(), "Turn on").performClick();
            // Pauses the hub, hands it the onboarding result, resumes it and runs 200 ms, as
            // Android does when a started screen finishes.
            Screens.returnResult(page, onboarding, hub);
            Screens.run(500);
            IAuthenticationComponentAPI auth = provider.getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            // The restricted access token for prelogin COVID status is now kept on the device,
            // under the logged-in user's name.
            assertEquals("bob", auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus).getUsername());
            // tokens is a live reference into the server's data, so the size check at the end sees
            // what the server removed later.
            JsonObject tokens = s.server.getData().get("restrictedaccess").getAsJsonObject().getAsJsonObject("tokens");
            // The first token on the server is tied to the user's own record.
            assertEquals("P-BOB", tokens.entrySet().iterator().next().getValue().getAsJsonObject().get("patient").getAsString());

            // The second click on the same row turns the feature off, after a confirmation dialog
            // whose positive button is pressed next.
            row(hub.get(), context.getString(R.string.wp_device_covid_status)).performClick();
            Screens.run(100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.run(500);
            assertNull(auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus));
            assertEquals(0, tokens.size());
        }
    }

    @Test
    public void thePushSwitchRegistersThisDeviceWithItsToken() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            SharedPrefs.putString("PrefOrgId", "ORG1");
            Activity settings = Screens.open(AccountSettingsActivity.createIntent(context)).get();
            Screens.run(500);
            row(settings, context.getString(R.string.wp_device_push_notifications)).performClick();
            // Android runs the job that the switch scheduled.
            assertEquals(RegistrationIntentService.JOB_ID, context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
            ReflectionHelpers.callInstanceMethod(Robolectric.buildService(RegistrationIntentService.class).create().get(), "onHandleWork",
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
            Screens.run(500);
            // The server keeps push registrations per user, then per device id, the id the app
            // keeps in AppPreferences.
            JsonObject device = s.server.getData().get("push").getAsJsonObject().getAsJsonObject("devices").getAsJsonObject("alice")
                    .getAsJsonObject(AppPreferences.getDeviceId());
            assertTrue(device.get("PushNotificationsEnabled").getAsBoolean());
            assertEquals(AppPreferences.getPushToken(), device.get("PushToken").getAsString());
        }
    }

    @Test
    public void aRemovedDeviceLeavesTheServerAndTheList() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            AccountSettingsActivity settings = (AccountSettingsActivity) Screens.open(AccountSettingsActivity.createIntent(context)).get();
            Screens.run(500);
            // Removing a row asks for confirmation first; the positive button of the latest dialog
            // sends the request.
            row(settings, context.getString(R.string.wp_device_remove_row, "Alice's old phone")).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.run(500);

            // The activity's own device list drops from two devices to one.
            assertEquals(1, settings.getDevices().size());
            // The first 15 characters of the user's device array as JSON, `[{"id":"DEV-A1"`, show
            // that its first element is still the other device.
            assertEquals("[{\"id\":\"DEV-A1\"", s.server.getData().get("account").getAsJsonObject()
                    .getAsJsonObject("devices").get("alice").toString().substring(0, 15));
            assertFalse(Screens.texts(settings).contains("Alice's old phone"));
        }
    }

    @Test
    public void biometricLoginTurnedOnInTheHubLogsTheUserInAfterLogout() throws Exception {
        try (TestSession s = TestSession.start()) {
            // A device with a fingerprint enrolled, whose user has logged in before.
            ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
            Screens.acceptLicense(null);
            // The organization is stored as a preferred server, as after an earlier login.
            ServerStorage.savePreferredServers(Collections.singletonList(s.organization("ORG1")));
            s.login("bob", "ORG1");
            ActivityController<? extends Activity> hub = Screens.open(AccountSettingsActivity.createIntent(context));
            Screens.run(500);
            // Turning the switch on shows a dialog, and its positive button starts a password
            // verification screen.
            row(hub.get(), context.getString(R.string.wp_device_biometric)).performClick();
            Screens.run(100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.run(100);
            Intent verify = shadowOf(hub.get()).getNextStartedActivity();
            ActivityController<? extends Activity> page = Screens.open(verify);
            ((EditText) page.get().findViewById(R.id.wp_verify_password_field)).setText("bob-pw-2");
            page.get().findViewById(R.id.wp_verify_password_button).performClick();
            // await treats null as "not yet", so the supplier returns null until the verify screen
            // finishes, which it does once its check has answered.
            TestSession.await(() -> page.get().isFinishing() ? true : null);
            Screens.returnResult(page, verify, hub);
            Screens.run(500);
            assertTrue(((Switch) row(hub.get(), context.getString(R.string.wp_device_biometric))).isChecked());
            // The setting is stored per organization id.
            assertTrue(AppPreferences.isBiometricLoginEnabled("ORG1"));

            AppLauncher.logout(hub.get(), false, false);
            // Opens the screen that logout started and gives it 1600 ms of looper time, after
            // which it has started the next screen, the login page.
            Screens.open(Screens.next());
            Screens.run(1600);
            Activity login = Screens.open(Screens.next()).get();
            ((EditText) login.findViewById(R.id.wp_login_page_username)).setText("bob");
            login.findViewById(R.id.wp_login_page_biometric_button).performClick();
            Screens.run(100);
            // Before the prompt succeeds, no screen has been started.
            assertNull(Screens.next());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            Screens.run(600);
            // A successful prompt leads to MainActivity, with the session's patient set to the
            // user's own record.
            assertEquals(MainActivity.class.getName(), Screens.next().getComponent().getClassName());
            assertEquals("P-BOB", SessionStore.getPatientContext().getPatient().getIdentifier());
        }
    }
}
