package epic.mychart.android.library.accountsettings;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * This device's registration with the organization's server, for push notifications and
 * secondary login.
 */
public final class DeviceRegistrar {
    private static final String REGISTERED = "DeviceRegistrar.Registered";

    private DeviceRegistrar() {
    }

    /**
     * Whether the server knows this device.
     */
    public static boolean isRegistered() {
        return SharedPrefs.getBoolean(REGISTERED, false);
    }

    public static boolean isPasscodeRegistered(WebServer server) {
        return AppPreferences.isPasscodeLoginEnabled(server.getEntryName());
    }

    public static boolean isBiometricRegistered(Context context, WebServer server) {
        return AppPreferences.isBiometricLoginEnabled(server.getEntryName()) && BiometricUtils.isBiometricAvailable(context);
    }
}
