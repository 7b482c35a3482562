/*
 * Registers one static idle-timeout listener with AppMaintenance: on timeout it clears the
 * session, and once the timeout is complete it unregisters itself.
 */
package epic.mychart.android.library.session;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.utilities.AppLauncher;

/**
 * Ends the session once the user has been idle for its timeout.
 */
public final class TimeoutManager {
    /**
     * The same instance is added and removed, so stop takes away exactly what start added.
     */
    private static final WPAPIIdleTimer.IWPOnIdleTimeoutListener endSession = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
        @Override
        public void onIdleTimeout() {
            AppLauncher.clearSession();
        }

        @Override
        public void onIdleTimeoutComplete() {
            stop();
        }
    };

    private TimeoutManager() {
    }

    public static void start() {
        // The listener is added before maintenance starts, so it is in place when the timer
        // begins.
        AppMaintenance.addIdleTimeoutListener(endSession);
        AppMaintenance.start();
    }

    public static void stop() {
        AppMaintenance.removeIdleTimeoutListener(endSession);
    }
}
