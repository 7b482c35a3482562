package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.prelogin.WebServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
    private static final String DEVICE_TOKEN = "AppPreferences.DeviceToken";
    private static final String REFERENCE_KEY = "AppPreferences.ReferenceKey";
    private static final String DEVICE_KEY = "AppPreferences.DeviceKey.";
    private static final String SECONDARY_LOGIN_TOKEN = "AppPreferences.SecondaryLoginToken.";
    private static final String SECONDARY_LOGIN_USERNAME = "AppPreferences.SecondaryLoginUsername.";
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
     * This device as the server knows it: its push token and, while the server sends it push
     * notifications, the logged-in user it sends them for.
     */
    public static Device getLocalDevice() {
        return new Device(getDeviceId(), Build.MODEL, getPushToken(),
                Device.isPnEnabled() ? SessionStore.getPatientUsername() : null, Device.loadPnStatus());
    }

    /**
     * The token that identifies this device when it is added for secondary login: its push token
     * once it has one, else the id of this installation.
     */
    public static String getDeviceToken() {
        String token = getPushToken();
        return token.isEmpty() ? getDeviceId() : token;
    }

    /**
     * Records the token that this device was added for secondary login with.
     */
    public static void setDeviceToken(String token) {
        SharedPrefs.putString(DEVICE_TOKEN, token);
    }

    /**
     * The key that this installation makes once and gives when adding itself for passcode login.
     */
    public static synchronized String getReferenceKey() {
        String key = SharedPrefs.getString(REFERENCE_KEY);
        if (key == null) {
            key = UUID.randomUUID().toString();
            SharedPrefs.putString(REFERENCE_KEY, key);
        }
        return key;
    }

    /**
     * The key that the current organization gave this device for passcode login.
     */
    public static void setDeviceKey(String deviceKey) {
        SharedPrefs.putString(DEVICE_KEY + currentOrgId(), deviceKey);
    }

    /**
     * The secret a passcode login to the organization sends; null when none was set up.
     */
    public static String getDeviceKey(String orgId) {
        return SharedPrefs.getString(DEVICE_KEY + orgId);
    }

    /**
     * The secret that a passcode login to the organization sends, when the passcode is the one
     * kept; else null.
     */
    public static String getDeviceKeyForPasscode(String orgId, String passcode) {
        String kept = SharedPrefs.getString(PASSCODE + orgId);
        return kept != null && kept.equals(hash(passcode)) ? getDeviceKey(orgId) : null;
    }

    /**
     * The token that the current organization gave this device for biometric login.
     */
    public static void setSecondaryLoginToken(String token) {
        SharedPrefs.putString(SECONDARY_LOGIN_TOKEN + currentOrgId(), token);
    }

    /**
     * The user whose passcode or biometric login the current organization's is on this device.
     */
    public static void setSecondaryLoginUsername(String username) {
        SharedPrefs.putString(SECONDARY_LOGIN_USERNAME + currentOrgId(), username);
    }

    public static String getSecondaryLoginUsername() {
        return SharedPrefs.getString(SECONDARY_LOGIN_USERNAME + currentOrgId());
    }

    /**
     * Turns biometric login to the current organization on, for the logged-in user.
     */
    public static void enableBiometricLogin(Context context) {
        SharedPrefs.putBoolean(BIOMETRIC_ENABLED + currentOrgId(), true);
    }

    /**
     * Keeps the passcode (as its SHA-256) for passcode login to the current organization, which
     * belongs to the logged-in user from now on.
     */
    public static void savePasscode(Context context, String passcode) {
        String orgId = currentOrgId();
        SharedPrefs.putString(PASSCODE + orgId, hash(passcode));
        SharedPrefs.putBoolean(PASSCODE_ENABLED + orgId, true);
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
        setSecondaryLoginUsername(SessionStore.getPatientUsername());
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String currentOrgId() {
        WebServer server = SessionStore.getServer();
        return server == null ? "" : server.getIdentifier();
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
        SharedPrefs.remove(DEVICE_KEY + orgId);
        clearSecondaryLoginUser(orgId);
    }

    public static void clearBiometric(Context context, String orgId) {
        SharedPrefs.remove(BIOMETRIC_ENABLED + orgId);
        SharedPrefs.remove(SECONDARY_LOGIN_TOKEN + orgId);
        clearSecondaryLoginUser(orgId);
    }

    /**
     * Once neither secondary login is left, forgets whose they were and their failures.
     */
    private static void clearSecondaryLoginUser(String orgId) {
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
        if (!isSecondaryLoginEnabled(orgId)) {
            SharedPrefs.remove(SECONDARY_LOGIN_USERNAME + orgId);
        }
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
