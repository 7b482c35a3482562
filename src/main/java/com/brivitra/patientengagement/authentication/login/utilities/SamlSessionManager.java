package com.brivitra.patientengagement.authentication.login.utilities;

/**
 * The session of a login made through the organization's single sign-on.
 */
public final class SamlSessionManager {
    /**
     * Volatile, so a value set on one thread is seen by the next read on any other.
     */
    private static volatile String externalLogoutUrl;

    private SamlSessionManager() {
    }

    /**
     * Where to end the single sign-on session when the user logs out, or null.
     */
    public static String getExternalLogoutUrl() {
        return externalLogoutUrl;
    }

    public static void setExternalLogoutUrl(String url) {
        externalLogoutUrl = url;
    }

    /**
     * Logging out then ends only the app's own session.
     */
    public static void clearExternalLogoutUrl() {
        externalLogoutUrl = null;
    }
}
