package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * What the branding of a build says about the build itself.
 */
public final class BrandingHelper {
    private BrandingHelper() {
    }

    /**
     * Whether the branding gives the build a date after which it may no longer be used.
     */
    public static boolean hasExpiration() {
        // A setting that holds only white space counts as no expiration, so the branding can leave
        // it blank.
        return !StringUtils.isNullOrWhiteSpace(getExpiration());
    }

    /**
     * The build's last day, in one of the services' date formats ("MM/dd/yyyy" or ISO 8601).
     */
    public static String getExpiration() {
        return MyChartManager.applicationContext.getString(R.string.Branding_Expiration_Date);
    }
}
