package epic.mychart.android.library.googlefit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Fit data that the app asks the user to share.
 */
public enum GoogleFitScope {
    BODY("https://www.googleapis.com/auth/fitness.body.read"),
    HEART_RATE("https://www.googleapis.com/auth/fitness.heart_rate.read"),
    BLOOD_PRESSURE("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BLOOD_GLUCOSE("https://www.googleapis.com/auth/fitness.blood_glucose.read");

    private final String scope;

    GoogleFitScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * The scopes the organization's server can take readings of: blood pressure only where it
     * keeps readings of two rows.
     */
    public static List<GoogleFitScope> getEnabledScopes() {
        // A new list each time, in declaration order. The multi-row check is made at the time of
        // the call.
        List<GoogleFitScope> scopes = new ArrayList<>();
        for (GoogleFitScope scope : values()) {
            // Blood-pressure data needs both of its values kept, so it is asked for only when each
            // value has its own row.
            if (scope != BLOOD_PRESSURE || GoogleFitApi.isMultiRow()) {
                scopes.add(scope);
            }
        }
        return scopes;
    }
}
