package epic.mychart.android.library.prelogin;

/**
 * Switches an organization's login page between its ways of logging in: the password form, or
 * this device's passcode when one is set up for the organization.
 */
public class LoginViewHandler {
    /**
     * The ways of logging in that a page can show.
     */
    public enum LoginViewType {
        PASSWORD,
        PASSCODE
    }

    /**
     * A login page whose way of logging in can be switched.
     */
    public interface ViewHolder {
        void showLoginViewType(LoginViewType type);
    }

    public void showLoginView(ViewHolder holder, LoginViewType type) {
        if (holder != null) {
            holder.showLoginViewType(type);
        }
    }

    /**
     * Shows the organization's first way of logging in again: the passcode while it is set up, else
     * the password.
     */
    public void resetLoginView(ViewHolder holder, WebServer server) {
        showLoginView(holder, server.isPasscodeLoginAvailable() ? LoginViewType.PASSCODE : LoginViewType.PASSWORD);
    }
}
