package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * This device's push notification settings.
 */
public final class Device {
    private static final String PN_STATUS = "Device.PnStatus";
    private static final String PN_ENABLED = "Device.PnEnabled";

    /**
     * Whether the user wants push notifications on this device; UNKNOWN until the app has set it.
     */
    public enum PnStatus {
        UNKNOWN,
        ON,
        OFF
    }

    private Device() {
    }

    public static PnStatus loadPnStatus() {
        return PnStatus.valueOf(SharedPrefs.getString(PN_STATUS, PnStatus.UNKNOWN.name()));
    }

    public static void storePnStatus(PnStatus status) {
        SharedPrefs.putString(PN_STATUS, status.name());
    }

    /**
     * Whether the server was last told to send push notifications to this device.
     */
    public static boolean isPnEnabled() {
        return SharedPrefs.getBoolean(PN_ENABLED, false);
    }

    public static void setPnEnabled(boolean enabled) {
        SharedPrefs.putBoolean(PN_ENABLED, enabled);
    }
}
