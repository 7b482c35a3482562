package epic.mychart.android.library.appsettings;

/**
 * The settings that the server gave the session at login.
 */
public final class LoginSettings {
    /**
     * Before any login, the timeout is 0: no limit.
     */
    private static LoginSettings current = new LoginSettings(0);

    private final long deviceTimeoutMinutes;

    public LoginSettings(long deviceTimeoutMinutes) {
        this.deviceTimeoutMinutes = deviceTimeoutMinutes;
    }

    public static void store(LoginSettings settings) {
        // A null resets to no limit, so get() never returns null.
        current = settings == null ? new LoginSettings(0) : settings;
    }

    public static LoginSettings get() {
        return current;
    }

    /**
     * How long the user may be idle on this device before the session ends; 0: no limit.
     */
    public long getDeviceTimeoutMinutes() {
        return deviceTimeoutMinutes;
    }
}
