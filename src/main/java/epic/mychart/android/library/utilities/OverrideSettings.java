package epic.mychart.android.library.utilities;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * What a build allows to be changed at run time.
 */
public final class OverrideSettings {
    private OverrideSettings() {
    }

    /**
     * Whether the build forbids pointing the app at another server than its own.
     */
    public static boolean isServerOverrideDisabled() {
        return MyChartManager.applicationContext.getResources().getBoolean(R.bool.Branding_Disable_Server_Override);
    }
}
