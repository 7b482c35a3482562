package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.api.general.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * What the session allows of appointments.
 */
public final class AppointmentService {
    private AppointmentService() {
    }

    /**
     * Whether the current person may schedule appointments: the scheduling screen's access rules
     * (server support, security points, features switched off) for the person shown.
     */
    public static boolean isSchedulingAvailable() {
        // Only ACCESS_ALLOWED counts as available; every other access result, whatever its reason,
        // makes this false.
        return WPAPIActivity.accessResultForActivity(new WPAPIActivityIdentifier.Scheduling(), SessionStore.getCurrentPerson())
                == WPAccessResult.ACCESS_ALLOWED;
    }
}
