/*
 * createIntent packs the preferences, their order and the contacts into extras. setupViews
 * rebuilds the ordered map, fills the two fields and adds one Switch per preference. save builds a
 * SetPatientPreferencesRequest from the fields and from each switch's label and state, then posts
 * it. After setup, the switches alone carry the preferences to save. contacts stays as given, so a
 * successful save can report which values changed.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the patient's contact preferences: the email address and mobile number, and which kinds
 * of notification they want. A changed address or number comes back as
 * "launch_email_verification" or "launch_mobile_verification", to be verified.
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity {
    private static final String EXTRA_PREFERENCES = ".accountsettings.NotificationPreferencesActivity#PREFERENCES";
    private static final String EXTRA_CONTACTS = ".accountsettings.NotificationPreferencesActivity#CONTACTS";
    private static final String EXTRA_PREFERENCE_ORDER = ".accountsettings.NotificationPreferencesActivity#PREFERENCE_ORDER";

    private LinkedHashMap<String, Boolean> preferences;
    /**
     * Holds the values as they came in; save compares the typed values against these.
     */
    private HashMap<String, String> contacts;
    private EditText emailField;
    private EditText mobileField;
    private final List<Switch> switches = new ArrayList<>();

    public static Intent createIntent(Context context, LinkedHashMap<String, Boolean> preferences, LinkedHashMap<String, String> contacts) {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        intent.putExtra(EXTRA_PREFERENCES, preferences);
        // A map comes out of the intent's parcel as a hash map, so its order goes along apart.
        intent.putStringArrayListExtra(EXTRA_PREFERENCE_ORDER, new ArrayList<>(preferences.keySet()));
        intent.putExtra(EXTRA_CONTACTS, contacts);
        return intent;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_notification_preferences;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setupViews() {
        setTitle(R.string.wp_notification_preferences_title);
        Map<String, Boolean> given = (Map<String, Boolean>) getIntent().getSerializableExtra(EXTRA_PREFERENCES);
        preferences = new LinkedHashMap<>();
        // The map is rebuilt in the order of the key list; for example, the order [A, B] puts A's
        // switch above B's.
        for (String topic : getIntent().getStringArrayListExtra(EXTRA_PREFERENCE_ORDER)) {
            preferences.put(topic, given.get(topic));
        }
        // contacts is only read by key, so losing its order does not matter.
        contacts = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_CONTACTS);
        emailField = findViewById(R.id.wp_notification_preferences_email);
        // With no Email in contacts the field starts empty, and saving it still empty sets
        // launch_email_verification to true, since "" never equals null.
        emailField.setText(contacts.get(GetPatientPreferencesResponse.EMAIL));
        mobileField = findViewById(R.id.wp_notification_preferences_mobile);
        mobileField.setText(contacts.get(GetPatientPreferencesResponse.MOBILE_PHONE));
        ViewGroup list = findViewById(R.id.wp_notification_preferences_list);
        for (Map.Entry<String, Boolean> preference : preferences.entrySet()) {
            Switch toggle = new Switch(this);
            // The label is the preference name as the server sent it, and save sends the label
            // back as Name, so the text must stay unchanged.
            toggle.setText(preference.getKey());
            toggle.setChecked(preference.getValue());
            list.addView(toggle);
            switches.add(toggle);
        }
        findViewById(R.id.wp_notification_preferences_save).setOnClickListener(this::save);
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    private void save(final View button) {
        // Trimmed values are both sent and compared with the stored contacts.
        final String email = emailField.getText().toString().trim();
        final String mobile = mobileField.getText().toString().trim();
        String body;
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            builder.startDocument();
            builder.startElement("SetPatientPreferencesRequest");
            // Both contact elements are always sent, even when empty.
            builder.addElement(GetPatientPreferencesResponse.EMAIL, email);
            builder.addElement(GetPatientPreferencesResponse.MOBILE_PHONE, mobile);
            // One Preference element per switch, in screen order.
            for (Switch toggle : switches) {
                builder.startElement("Preference");
                builder.addElement("Name", toggle.getText().toString());
                builder.addElement("Enabled", String.valueOf(toggle.isChecked()));
                builder.endElement("Preference");
            }
            builder.endElement("SetPatientPreferencesRequest");
            builder.endDocument();
            body = builder.toString();
        } catch (IOException e) {
            // The IOException from the builder becomes an unchecked exception, as it does in
            // DeviceRegistrar.request.
            throw new IllegalStateException(e);
        }
        // Keeps a second request from starting; only a failure enables the button again, because
        // success finishes the activity.
        button.setEnabled(false);
        DeviceRegistrar.post("setPatientPreferences", body, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Intent result = new Intent();
                // True when the trimmed text differs from the stored value; for example, a stored
                // "abc" typed as " abc " gives false.
                result.putExtra("launch_email_verification", !email.equals(contacts.get(GetPatientPreferencesResponse.EMAIL)));
                result.putExtra("launch_mobile_verification", !mobile.equals(contacts.get(GetPatientPreferencesResponse.MOBILE_PHONE)));
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(ServerError error) {
                button.setEnabled(true);
                handleServerError(error);
            }
        });
    }
}
