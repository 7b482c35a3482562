package epic.mychart.android.library.webapp;

/**
 * When the web pages of the portal stand in for the app's own screens.
 */
public final class WebAppRestrictions {
    private WebAppRestrictions() {
    }

    /**
     * A user without a record of their own (a proxy only) is restricted to the web pages.
     */
    public static boolean isRestricted(boolean hasActiveUser) {
        // Restricted exactly when there is no active user.
        return !hasActiveUser;
    }
}
