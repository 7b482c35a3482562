/*
 * Loads the logged-in patient's contact preferences with a direct service request, opens the
 * notification preferences screen on them, edits the email and one topic, and saves. It then
 * checks the screen's result extras and what the stub server stored. The request's callback fills
 * an AtomicReference that TestSession.await polls. The screen is built from an intent that has
 * been written to and read back from a Parcel, so everything in it must survive parceling.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import testsupport.TestSession;

/**
 * The account settings' contact preferences: the patient's preferences from the server, edited and saved; a new
 * email address comes back to be verified.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPreferencesTest {
    @Test
    public void aChangedEmailAndPreferenceAreSavedAndTheEmailIsToBeVerified() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            AtomicReference<GetPatientPreferencesResponse> loaded = new AtomicReference<>();
            // A server failure fails the test from inside the callback.
            CustomAsyncTask<GetPatientPreferencesResponse> task = new CustomAsyncTask<>(new ResultCallback<GetPatientPreferencesResponse>() {
                @Override
                public void onSuccess(GetPatientPreferencesResponse result) {
                    loaded.set(result);
                }

                @Override
                public void onFailure(ServerError error) {
                    throw new AssertionError(error);
                }
            });
            // Namespace and result class are set before the request is sent, and the response is
            // parsed into GetPatientPreferencesResponse.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            task.setResultClass(GetPatientPreferencesResponse.class);
            task.executeRequest("getPatientPreferences", "", -1);
            GetPatientPreferencesResponse preferences = TestSession.await(loaded::get);

            // The screen gets its intent as Android hands it on: written to a parcel and read back.
            Parcel parcel = Parcel.obtain();
            NotificationPreferencesActivity.createIntent(RuntimeEnvironment.getApplication(), preferences.getPreferences(), preferences.getContacts())
                    .writeToParcel(parcel, 0);
            // The read must start where the write began; without rewinding, createFromParcel would
            // read from the end of the written data.
            parcel.setDataPosition(0);
            NotificationPreferencesActivity activity = Robolectric.buildActivity(NotificationPreferencesActivity.class,
                    Intent.CREATOR.createFromParcel(parcel)).setup().get();
            EditText email = activity.findViewById(R.id.wp_notification_preferences_email);
            assertEquals("bob@example.org", email.getText().toString());
            email.setText("bob@example.net");
            // The list's second child is taken as the Messages topic switch, and its label is
            // checked before it is toggled.
            Switch messages = (Switch) ((ViewGroup) activity.findViewById(R.id.wp_notification_preferences_list)).getChildAt(1);
            assertEquals("Messages", messages.getText().toString());
            messages.setChecked(true);
            activity.findViewById(R.id.wp_notification_preferences_save).performClick();

            // The checks below read the server's data right after this, so by the time the
            // activity finishes the save has already been stored.
            TestSession.await(() -> activity.isFinishing() ? true : null);
            Intent result = shadowOf(activity).getResultIntent();
            // The default is false, so this passes only if the extra is present and true.
            assertTrue(result.getBooleanExtra("launch_email_verification", false));
            // The default is true, so this passes only if the extra is present and false: a
            // changed email asks for verification, an unchanged mobile number does not.
            assertFalse(result.getBooleanExtra("launch_mobile_verification", true));
            JsonObject stored = s.server.getData().get("account").getAsJsonObject().getAsJsonObject("preferences").getAsJsonObject("P-BOB");
            assertEquals("bob@example.net", stored.get("email").getAsString());
            assertTrue(stored.getAsJsonObject("topics").get("Messages").getAsBoolean());
        }
    }
}
