package epic.mychart.android.library.springboard;

import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Activity for launching deep links.
 * When DeepLinkHomeActivity is finished, it will be launching a new activity.
 * It happens regardless of whether the deep link is successfully executed or not.
 */

public class DeepLinkHomeActivity extends TitledMyChartActivity {
    /**
     * Set once a deep link executes successfully; it is saved and restored across recreation so
     * the link is not parsed again.
     */
    private boolean launched = false;
    private DeepLink pendingDeepLink;
    /**
     * Holds the local user index read in onCreate, not a screen orientation; it is used to switch
     * back to that user before the main activity opens.
     */
    private int originalOrientation;

    public static String LAUNCH_DEEP_LINK_KEY = "DeepLinkMainActivity_launchDeepLink";
    private static String LAUNCHED_STATE_KEY = "DeepLinkMainActivity_launched";

    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_view;
    }

    @Override
    protected void onPreContentSetup() {
        // This is intentionally blank
    }

    @Override
    protected void onPostContentSetup() {
        // This is intentionally blank
    }

    @Override
    protected boolean restoreRetainedState(Object option) {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putBoolean(LAUNCHED_STATE_KEY, launched);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        launched = savedInstanceState.getBoolean(LAUNCHED_STATE_KEY);
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onPostDestroyCleanup() {
        // This is intentionally blank
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // This is intentionally blank
    }

    /**
     * Remembers the current local user and reads the deep link to launch from the intent.
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before any deep link runs, since executing one may switch the local user.
        originalOrientation = SessionStore.getLocalUserIndex();

        Intent intent = getIntent();
        // Skipped after a restore with launched set, so a recreated activity leaves
        // pendingDeepLink null and falls through to the main activity in onResume.
        if (intent != null && !launched) {
            pendingDeepLink = DeepLink.fromDeepLink((IDeepLink) intent.getSerializableExtra(LAUNCH_DEEP_LINK_KEY));
        }
    }

    /**
     * Executes the pending deep link; otherwise restores the local user, launches the main activity and finishes
     */
    @Override
    public void onResume() {
        super.onResume();

        if (pendingDeepLink != null) {
            WPAPIDeepLinkExecuteResult result = DeepLinkManager.executeParsedDeepLink(this, pendingDeepLink);
            // Cleared before the result check so the link runs at most once, even if onResume
            // fires again.
            pendingDeepLink = null;
            if (result == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                launched = true;
                // On success the deep link's own screen is showing; this activity stays alive and
                // finishes on a later resume.
                return;
            }
        }

        // Read before switching users so the main activity is opened for the patient that was
        // current when this activity resumed.
        PatientAccess patient = SessionStore.getCurrentPatientAccess();
        SessionStore.switchLocalUser(this, originalOrientation);

        // After a successful deep link the home page overlay is suppressed; on failure or with no
        // link the default overlay logic applies.
        Intent launchIntent = MyChartManager.getMainActivityIntentInternal(this, launched ? IHomePageComponentAPI.HomepageOverlayType.NONE : IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, patient);
        startActivity(launchIntent);

        finish();
    }
}
