package epic.mychart.android.library.api.timer;

/**
 * The session's idle timer, as other parts of the app hear of it.
 */
public final class WPAPIIdleTimer {
    /**
     * Hears when the user has been idle for the session's timeout: first that the session is
     * ending, then that it has ended.
     */
    public interface IWPOnIdleTimeoutListener {
        void onIdleTimeout();

        void onIdleTimeoutComplete();
    }

    /**
     * The class is never instantiated; it only groups the listener type.
     */
    private WPAPIIdleTimer() {
    }
}
