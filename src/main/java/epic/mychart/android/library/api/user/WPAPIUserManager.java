package epic.mychart.android.library.api.user;

import epic.mychart.android.library.utilities.SessionStore;

/**
 * The logged-in user, as the host app sees it.
 */
public final class WPAPIUserManager {
    /**
     * How far the user has logged in.
     */
    public enum AuthenticationStatus {
        NOT_AUTHENTICATED,
        FULLY_AUTHENTICATED
    }

    private WPAPIUserManager() {
    }

    /**
     * A user is authenticated from the moment login has stored their session until logout.
     */
    public static AuthenticationStatus getAuthenticationStatus() {
        // Only the stored user decides, so there are just two answers and no partial state.
        return SessionStore.getUser() == null ? AuthenticationStatus.NOT_AUTHENTICATED : AuthenticationStatus.FULLY_AUTHENTICATED;
    }
}
