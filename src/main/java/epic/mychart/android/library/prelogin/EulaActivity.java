/*
 * Shows the license layout and wires its accept and decline buttons. Only accepting writes the
 * preference that isEulaAccepted reads, so after a decline or back press the agreement stays
 * unaccepted and is shown again.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * The license agreement, shown before first use: accepting it is remembered and ends with
 * RESULT_OK, declining (or going back) with RESULT_CANCELED.
 */
public class EulaActivity extends AppCompatActivity {
    private static final String KEY_ACCEPTED = "Preference_EULAAccepted_01";

    public static boolean isEulaAccepted(Context context) {
        // False until the accept button has been pressed once, because the stored flag defaults to
        // false.
        return SharedPrefs.getBoolean(KEY_ACCEPTED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_eula);
        setTitle(R.string.wp_eula_title);
        findViewById(R.id.wp_eula_accept).setOnClickListener(v -> {
            // The flag is saved before finish, so the caller already finds acceptance stored when
            // it gets RESULT_OK.
            SharedPrefs.putBoolean(KEY_ACCEPTED, true);
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.wp_eula_decline).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
