package epic.mychart.android.library.utilities;

import android.content.Context;

import java.util.UUID;

/**
 * What the app keeps on the device between sessions: its device id and each organization's
 * secondary-login (passcode and biometric) settings.
 */
public final class AppPreferences {
    private static final String DEVICE_ID = "AppPreferences.DeviceId";
    private static final String LAST_ACCOUNT = "AppPreferences.LastAccount";
    private static final String PASSCODE = "AppPreferences.Passcode.";
    private static final String PASSCODE_ENABLED = "AppPreferences.PasscodeEnabled.";
    private static final String BIOMETRIC_ENABLED = "AppPreferences.BiometricEnabled.";
    private static final String SECONDARY_LOGIN_FAILURES = "AppPreferences.SecondaryLoginFailures.";
    private static final String PUSH_TOKEN = "AppPreferences.PushToken";

    /**
     * Failed secondary logins after which secondary login is locked until the next password login.
     */
    static final int MAX_SECONDARY_LOGIN_FAILURES = 5;

    private AppPreferences() {
    }

    /**
     * The id that this installation gives itself once and sends with its requests.
     */
    public static synchronized String getDeviceId() {
        String id = SharedPrefs.getString(DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPrefs.putString(DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The organization the user picked last; empty before one is picked.
     */
    public static String getOrganizationId() {
        return SharedPrefs.getString("PrefOrgId", "");
    }

    /**
     * The token that push notifications reach this device with; empty when it has none.
     */
    public static String getPushToken() {
        return SharedPrefs.getString(PUSH_TOKEN, "");
    }

    public static void setPushToken(String token) {
        SharedPrefs.putString(PUSH_TOKEN, token);
    }

    public static void setLastAccount(String accountId, String organizationId) {
        SharedPrefs.putString(LAST_ACCOUNT, accountId);
    }

    public static boolean isPasscodeLoginEnabled(String orgId) {
        return SharedPrefs.getBoolean(PASSCODE_ENABLED + orgId, false);
    }

    public static boolean isBiometricLoginEnabled(String orgId) {
        return SharedPrefs.getBoolean(BIOMETRIC_ENABLED + orgId, false);
    }

    /**
     * Whether the organization has a passcode or biometric login set up on this device.
     */
    public static boolean isSecondaryLoginEnabled(String orgId) {
        return isPasscodeLoginEnabled(orgId) || isBiometricLoginEnabled(orgId);
    }

    /**
     * Whether too many secondary logins in a row failed.
     */
    public static boolean isSecondaryLoginLocked(String orgId) {
        return SharedPrefs.getInt(SECONDARY_LOGIN_FAILURES + orgId, 0) >= MAX_SECONDARY_LOGIN_FAILURES;
    }

    /**
     * Passcode login stays on only while a passcode is stored for the organization.
     */
    public static void updatePasscodeSettings(Context context, String orgId) {
        if (isPasscodeLoginEnabled(orgId) && SharedPrefs.getString(PASSCODE + orgId) == null) {
            SharedPrefs.putBoolean(PASSCODE_ENABLED + orgId, false);
        }
    }

    /**
     * Biometric login stays on only while the device can still check a biometric.
     */
    public static void updateBiometricSettings(Context context, String orgId) {
        if (isBiometricLoginEnabled(orgId)
                && !com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils.isBiometricAvailable(context)) {
            SharedPrefs.putBoolean(BIOMETRIC_ENABLED + orgId, false);
        }
    }

    public static void clearPasscode(Context context, String orgId) {
        SharedPrefs.remove(PASSCODE + orgId);
        SharedPrefs.remove(PASSCODE_ENABLED + orgId);
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
    }

    public static void clearBiometric(Context context, String orgId) {
        SharedPrefs.remove(BIOMETRIC_ENABLED + orgId);
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
    }

    /**
     * Forgets the organization's secondary logins, when it leaves the user's list.
     */
    public static void clearOrgPreferences(Context context, String orgId) {
        clearPasscode(context, orgId);
        clearBiometric(context, orgId);
    }

    /**
     * Forgets the settings the app keeps per organization: a server turned off is on again.
     */
    public static void clearOrgSettings(Context context, String orgId) {
        ServerSettings.setServerEnabled(orgId, true);
    }
}
