package epic.mychart.android.library.maintenance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appsettings.LoginSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The upkeep of the logged-in session while the app runs: whether the organization's server is
 * in maintenance, and how long the user has been idle. Once the user has been idle for the
 * device timeout of the login settings, the idle listeners hear of it, and the timer starts over.
 */
public final class AppMaintenance {
    /**
     * What the server told at login about its maintenance.
     */
    public static final class MaintenanceInfo {
        private final boolean readOnly;

        /**
         * @param readOnly the server takes no changes while in maintenance
         */
        public MaintenanceInfo(boolean readOnly) {
            this.readOnly = readOnly;
        }
    }

    /**
     * Idleness is checked every 15 s, so a timeout fires up to 15 s late. A 15-minute timeout
     * fires between 15:00 and 15:15 idle.
     */
    private static final long CHECK_INTERVAL_MS = 15_000;
    /**
     * The check runs on the main thread. The static fields carry no lock.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<WPAPIIdleTimer.IWPOnIdleTimeoutListener> listeners = new ArrayList<>();
    private static MaintenanceInfo info = new MaintenanceInfo(false);
    private static long lastActivity = SystemClock.elapsedRealtime();
    private static boolean running;
    private static boolean suspended;

    private static final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Covers a check already queued or running when stop was called.
            if (!running) {
                return;
            }
            // Read on each check, so a changed setting applies at the next one. Zero or less turns
            // the timeout off.
            long timeoutMinutes = LoginSettings.get().getDeviceTimeoutMinutes();
            // While suspended, idle time still grows but never fires. recordUserActivity lifts the
            // suspension and restarts the timer.
            if (!suspended && timeoutMinutes > 0 && SystemClock.elapsedRealtime() - lastActivity >= timeoutMinutes * 60_000) {
                // Copies, so a listener may add or remove listeners while being told.
                for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : new ArrayList<>(listeners)) {
                    listener.onIdleTimeout();
                }
                // Every listener hears onIdleTimeout before any hears onIdleTimeoutComplete.
                for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : new ArrayList<>(listeners)) {
                    listener.onIdleTimeoutComplete();
                }
                // Starts over, so listeners are not told again until another full timeout passes.
                lastActivity = SystemClock.elapsedRealtime();
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private AppMaintenance() {
    }

    public static void setMaintenanceInfo(MaintenanceInfo maintenanceInfo) {
        // Null means not in maintenance.
        info = maintenanceInfo == null ? new MaintenanceInfo(false) : maintenanceInfo;
    }

    /**
     * Whether the organization's server is in maintenance.
     */
    public static boolean isActive() {
        return info.readOnly;
    }

    /**
     * Starts timing the user's idleness.
     */
    public static void start() {
        recordUserActivity();
        running = true;
        // Removed first, so calling start twice never runs two check loops.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    public static void stop() {
        running = false;
        handler.removeCallbacks(check);
    }

    /**
     * The user did something: the idle time starts over.
     */
    public static void recordUserActivity() {
        lastActivity = SystemClock.elapsedRealtime();
        suspended = false;
    }

    /**
     * The user left for an external browser on the app's behalf: time there does not count as
     * idle until the user is back.
     */
    public static void suspendRefresh() {
        suspended = true;
    }

    /**
     * The app's state was refreshed: idleness starts over.
     */
    public static void refresh() {
        recordUserActivity();
    }

    /**
     * Back to a fresh start, as at login.
     */
    public static void reset() {
        recordUserActivity();
    }

    /**
     * Stops and forgets everything, as at logout.
     */
    public static void clear() {
        // The last activity time is kept, but start resets it.
        stop();
        listeners.clear();
        info = new MaintenanceInfo(false);
        suspended = false;
    }

    public static void addIdleTimeoutListener(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        // A listener already added, by equals, is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeIdleTimeoutListener(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        listeners.remove(listener);
    }
}
