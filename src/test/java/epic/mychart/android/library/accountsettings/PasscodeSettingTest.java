/*
 * Drives the new-passcode screen by clicking its digit buttons, then checks the device
 * registration on the stub server and the per-organization preferences. start opens the screen to
 * set a new passcode and hands it an account password. enter taps each digit and moves the main
 * looper 300 ms on, and prompt reads the instruction text. A matching second entry registers the
 * device, a mismatch restarts entry, and a wrong password leaves no device and no passcode.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.AppLauncher;
import testsupport.TestSession;

/**
 * A new passcode, entered twice, adds this device on the server; its device key then logs
 * the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeSettingTest {
    /**
     * Indexed by digit value, so DIGITS[3] is the button for 3.
     */
    private static final int[] DIGITS = {R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3,
            R.id.Passcode_Button4, R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8,
            R.id.Passcode_Button9};

    @Test
    public void aNewPasscodeAddsTheDeviceWhoseKeyLogsTheUserIn() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            PasscodeSettingActivity activity = start("alice-pw-1");
            enter(activity, "2468");
            assertEquals(activity.getString(R.string.wp_passcode_reenter), prompt(activity));
            enter(activity, "2468");

            // Registration goes through the server, so the finish is polled.
            TestSession.await(() -> activity.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(AppPreferences.isPasscodeLoginEnabled("ORG1"));
            // The key stored for the organization is the same one that indexes the device entry on
            // the server.
            String key = AppPreferences.getDeviceKey("ORG1");
            assertEquals("alice", s.server.getData().get("devices").getAsJsonObject().getAsJsonObject(key).get("user").getAsString());

            // With the session cleared, the device key sent as a DEVICE_TOKEN must log the user in
            // by itself.
            AppLauncher.clearSession();
            AtomicReference<AuthenticationService.LoginResult> result = new AtomicReference<>();
            AuthenticationService.authenticate(RuntimeEnvironment.getApplication(), s.organization("ORG1"), "alice", key,
                    IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN, result::set);
            assertEquals(AuthenticationService.LoginResult.Success, TestSession.await(result::get));
        }
    }

    @Test
    public void twoPasscodesThatDifferStartTheEntryOver() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            PasscodeSettingActivity activity = start("alice-pw-1");
            enter(activity, "1234");
            enter(activity, "4321");
            // After a mismatch the screen prompts again, and the next entry counts as a first
            // entry, so it is followed by the re-enter prompt rather than a finish.
            assertEquals(activity.getString(R.string.wp_passcode_unmatch), prompt(activity));
            enter(activity, "4321");
            assertEquals(activity.getString(R.string.wp_passcode_reenter), prompt(activity));
            assertFalse(activity.isFinishing());
            // The server's device store is still empty.
            assertEquals(0, s.server.getData().get("devices").getAsJsonObject().size());
        }
    }

    @Test
    public void aWrongPasswordAddsNoDeviceAndKeepsNoPasscode() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            PasscodeSettingActivity activity = start("not-her-password");
            enter(activity, "1357");
            enter(activity, "1357");
            // The failure appears as an alert dialog, whose message sits in android.R.id.message.
            Dialog alert = TestSession.await(ShadowDialog::getLatestDialog);
            assertEquals(activity.getString(R.string.wp_addpasscode_failed), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            assertFalse(activity.isFinishing());
            assertFalse(AppPreferences.isPasscodeLoginEnabled("ORG1"));
            assertNull(AppPreferences.getDeviceKey("ORG1"));
        }
    }

    private static PasscodeSettingActivity start(String password) {
        return Robolectric.buildActivity(PasscodeSettingActivity.class, PasscodeSettingActivity.createIntent(
                RuntimeEnvironment.getApplication(), PasscodeSettingActivity.PasscodeSettingType.NEW, password)).setup().get();
    }

    private static void enter(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' turns the character into its digit value: '7' gives index 7.
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        // Looper time after the last digit lets the screen act on the full entry before the caller
        // reads the prompt or polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String prompt(Activity activity) {
        return ((TextView) activity.findViewById(R.id.Passcode_Prompt)).getText().toString();
    }
}
