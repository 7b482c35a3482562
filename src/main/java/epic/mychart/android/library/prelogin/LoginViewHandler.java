package epic.mychart.android.library.prelogin;

import android.content.Context;

/**
 * Switches an organization's login page between its ways of logging in: the password form, or
 * this device's biometric login or passcode when one is set up for the organization.
 */
public class LoginViewHandler {
    /**
     * The ways of logging in that a page can show.
     */
    public enum LoginViewType {
        PASSWORD,
        PASSCODE,
        BIOMETRIC
    }

    /**
     * A login page whose way of logging in can be switched.
     */
    public interface ViewHolder {
        void showLoginViewType(LoginViewType type);
    }

    public void showLoginView(ViewHolder holder, LoginViewType type) {
        // With no holder, nothing is shown.
        if (holder != null) {
            holder.showLoginViewType(type);
        }
    }

    /**
     * Shows the organization's first way of logging in: biometric login while it is on, else the
     * passcode while it is set up, else the password.
     */
    public void showFirstLoginView(ViewHolder holder, WebServer server, Context context) {
        // The server must not be null. Biometric login wins over the passcode, and the passcode
        // wins over the password.
        showLoginView(holder, server.isBiometricLoginAvailable(context) ? LoginViewType.BIOMETRIC
                : server.isPasscodeLoginAvailable() ? LoginViewType.PASSCODE : LoginViewType.PASSWORD);
    }

    /**
     * Shows the password form again, as after a passcode or biometric login that did not work.
     */
    public void resetLoginView(ViewHolder holder, WebServer server) {
        // Always the password form, whatever the server offers.
        showLoginView(holder, LoginViewType.PASSWORD);
    }
}
