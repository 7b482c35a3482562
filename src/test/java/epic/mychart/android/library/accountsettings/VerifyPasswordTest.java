/*
 * Drives the password-check screen against the test server. A session logs in, the activity is
 * built with a label, and the test types passwords and clicks the button. A wrong password is
 * expected to show the error text, empty the field and keep the screen open. The right one is
 * expected to finish the screen with RESULT_OK and hand the typed password back as an extra. Each
 * click's outcome arrives after the server answers, so the test waits on view state before
 * asserting.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import testsupport.TestSession;

/**
 * The user's password checked with the server before a passcode or biometric
 * login is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyPasswordTest {
    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneReturned() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            VerifyPasswordActivity activity = Robolectric.buildActivity(VerifyPasswordActivity.class,
                    VerifyPasswordActivity.createIntent(RuntimeEnvironment.getApplication(), "Set up a passcode")).setup().get();
            assertEquals("Set up a passcode", ((TextView) activity.findViewById(R.id.wp_verify_password_label)).getText().toString());
            EditText field = activity.findViewById(R.id.wp_verify_password_field);
            TextView error = activity.findViewById(R.id.wp_verify_password_error);

            field.setText("alice-pw-1");
            activity.findViewById(R.id.wp_verify_password_button).performClick();
            // The error view turns visible only after the reply; the lambda gives null until then,
            // as await expects a non-null value once the condition holds.
            TestSession.await(() -> error.getVisibility() == View.VISIBLE ? true : null);
            assertEquals(activity.getString(R.string.wp_verify_password_wrong), error.getText().toString());
            assertEquals("", field.getText().toString());
            assertFalse(activity.isFinishing());

            field.setText("bob-pw-2");
            activity.findViewById(R.id.wp_verify_password_button).performClick();
            TestSession.await(() -> activity.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The caller reads the password under this exact extra key, so the key is spelled out
            // in full here.
            assertEquals("bob-pw-2", shadowOf(activity).getResultIntent().getStringExtra(".device.AccountSettingsActivity#PASSWORD"));
        }
    }
}
