/*
 * Settings screen that shows the preference list and passes changes to the custom server settings
 * on to the screens before login. While the activity exists it listens to the default shared
 * preferences; each change to one of those keys refreshes the phonebook and then sends a local
 * broadcast. Other keys are ignored.
 */
package epic.mychart.android.library.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.PhonebookLoader;

/**
 * The app's settings: whether to use a custom server, and its address (a server, or a phonebook
 * ending in ".xml"). The screens before login hear each change.
 */
public class PreferencesFragmentActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Local broadcast actions: one for the custom-server switch, carrying
     * EXTRA_CUSTOM_SERVER_STATUS, and one for a changed server address.
     */
    public static final String ACTION_CUSTOM_SERVER_STATUS_CHANGED = "MyChart.Preferences.CustomServerStatusChanged";
    public static final String ACTION_INTERNAL_PHONEBOOK_CHANGED = "MyChart.Preferences.InternalPhonebookChanged";
    public static final String EXTRA_CUSTOM_SERVER_STATUS = "MyChart.Preferences.CustomServerStatus";

    /**
     * The settings list.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.wp_preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_preferences_title);
        // Added only on a fresh start; after recreation the fragment manager restores the
        // fragment, so adding it again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
        // Registered here and unregistered in onDestroy, so the listener lasts exactly as long as
        // the activity.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        if (MyChartManager.PREF_KEY_CUSTOM_SERVER_ENABLED.equals(key)) {
            // The phonebook is refreshed before the broadcast goes out, and the new switch value
            // is sent with it, read as false when the key is missing.
            PhonebookLoader.refresh();
            broadcasts.sendBroadcast(new Intent(ACTION_CUSTOM_SERVER_STATUS_CHANGED)
                    .putExtra(EXTRA_CUSTOM_SERVER_STATUS, preferences.getBoolean(key, false)));
        } else if (MyChartManager.sPrefKeyCustomServerUrl.equals(key)) {
            // A changed address sends only the action, with no extra.
            PhonebookLoader.refresh();
            broadcasts.sendBroadcast(new Intent(ACTION_INTERNAL_PHONEBOOK_CHANGED));
        }
    }
}
