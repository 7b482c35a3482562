package epic.mychart.android.library.location.fragments;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Makes the screen that turns location sharing on for a user who has not turned it on before.
 */
public final class LocationFragmentFactory {
    private LocationFragmentFactory() {
    }

    public static Fragment newInstance(UserContext userContext) {
        // True gives the screen that explains sharing, for a user who has never turned it on.
        return LocationUpdateFragment.newInstance(userContext, true);
    }
}
