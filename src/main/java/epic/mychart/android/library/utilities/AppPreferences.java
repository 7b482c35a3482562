package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.MyChartManager;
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
    /**
     * Keys ending in a dot get an organization id appended, so each organization keeps its own
     * passcode, switches, failures, key, token and username.
     */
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
    private static final String PREFERENCES_ENABLED = "AppPreferences.PreferencesEnabled";
    private static final String VALUE = "AppPreferences.Value.";
    /**
     * The start of a value set for the session only; it outlasts a switch of patient.
     */
    private static final String SESSION_VALUE = "keep_AppPreferences.Value.";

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
        // Synchronized so that two first calls can't each make and store a different id. Once
        // stored, the id stays until the preferences are cleared.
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
        // With push notifications off, the device carries no username.
        return new Device(getDeviceId(), Build.MODEL, getPushToken(),
                Device.isPnEnabled() ? SessionStore.getPatientUsername() : null, Device.loadPnStatus());
    }

    /**
     * The token that identifies this device when it is added for secondary login: its push token
     * once it has one, else the id of this installation.
     */
    public static String getDeviceToken() {
        String token = getPushToken();
        // The push token reads as empty when none is stored, and then the installation id is used
        // instead.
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
        // Synchronized for the same reason as getDeviceId: only one key is ever made and stored.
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
        // Written under the server in use. Reads with the id of the organization picked last find
        // it only when that id is the same server's identifier.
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
        // Only the SHA-256 hex of the passcode is kept, so the given one is hashed and compared.
        // The device key is handed out only on a match.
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
        return getSecondaryLoginUsername(currentOrgId());
    }

    /**
     * The user whose passcode or biometric login the organization's is on this device; null when
     * there is none.
     */
    public static String getSecondaryLoginUsername(String orgId) {
        return SharedPrefs.getString(SECONDARY_LOGIN_USERNAME + orgId);
    }

    /**
     * The token that the organization gave this device for biometric login, which a device-token
     * login sends; null when it has none.
     */
    public static String getSecondaryLoginToken(String orgId) {
        return SharedPrefs.getString(SECONDARY_LOGIN_TOKEN + orgId);
    }

    /**
     * Checks a passcode login of the user to the organization picked last. A wrong passcode, or
     * one of another user, counts as a failure.
     *
     * @return the tries left before secondary login locks; all of them when the passcode was right
     */
    public static int tryPasscodeLogin(Context context, String username, String passcode) {
        String orgId = getOrganizationId();
        // The lock is checked first, so once locked even the right passcode counts as one more
        // failure. The username match ignores case.
        if (!isSecondaryLoginLocked(orgId) && username != null && username.equalsIgnoreCase(getSecondaryLoginUsername(orgId))
                && getDeviceKeyForPasscode(orgId, passcode) != null) {
            // A right passcode resets the count, so only failures in a row lead to a lock.
            SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
            return MAX_SECONDARY_LOGIN_FAILURES;
        }
        // Example: with 3 failures kept, a wrong passcode stores 4 and returns 1. The next stores
        // 5, returns 0 and locks. Later failures keep counting past 5, and the result stays 0.
        int failures = SharedPrefs.getInt(SECONDARY_LOGIN_FAILURES + orgId, 0) + 1;
        SharedPrefs.putInt(SECONDARY_LOGIN_FAILURES + orgId, failures);
        return Math.max(0, MAX_SECONDARY_LOGIN_FAILURES - failures);
    }

    /**
     * The user's biometric tries ran out: secondary login to the organization picked last locks,
     * when it is the user's.
     */
    public static void handleBiometricsLockout(Context context, String username) {
        String orgId = getOrganizationId();
        if (username != null && username.equalsIgnoreCase(getSecondaryLoginUsername(orgId))) {
            // Setting the count straight to the limit locks at once, whatever the failures were
            // before.
            SharedPrefs.putInt(SECONDARY_LOGIN_FAILURES + orgId, MAX_SECONDARY_LOGIN_FAILURES);
        }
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
        // A new passcode clears the failures, so saving one also unlocks secondary login.
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
        // The owner becomes whoever is logged in now, replacing any earlier user's name.
        setSecondaryLoginUsername(SessionStore.getPatientUsername());
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a kept hash is always 64 characters.
            // The text is read as UTF-8.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String currentOrgId() {
        WebServer server = SessionStore.getServer();
        // With no server in the session the id is empty, so per-organization writes land under the
        // bare key prefix.
        return server == null ? "" : server.getIdentifier();
    }

    /**
     * The organization the user picked last; empty before one is picked.
     */
    public static String getOrganizationId() {
        // This key has no class prefix. clearLoginData removes the same key.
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
        // Compared with >= rather than ==, because failures keep counting past the limit.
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
        // Runs after this login's settings are gone, so the username stays only while biometric
        // login is still on.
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
        // Failures reset whenever either login is cleared, even while the other stays on.
        SharedPrefs.remove(SECONDARY_LOGIN_FAILURES + orgId);
        if (!isSecondaryLoginEnabled(orgId)) {
            SharedPrefs.remove(SECONDARY_LOGIN_USERNAME + orgId);
        }
    }

    /**
     * Forgets the organization's secondary logins, when it leaves the user's list.
     */
    public static void clearOrgPreferences(Context context, String orgId) {
        // After the second clear neither login is enabled, so the username goes too.
        clearPasscode(context, orgId);
        clearBiometric(context, orgId);
    }

    /**
     * Whether the app offers its preferences: as the branding says, until they are turned on or
     * off.
     */
    public static boolean isEnabled() {
        // A choice stored by setFlag wins. Until one is stored, the branding's value is read on
        // every call.
        return SharedPrefs.getBoolean(PREFERENCES_ENABLED,
                MyChartManager.applicationContext.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences));
    }

    /**
     * Turns the app's preferences on or off.
     */
    public static void setFlag(boolean enabled) {
        SharedPrefs.putBoolean(PREFERENCES_ENABLED, enabled);
    }

    /**
     * Where the custom server setting points the app instead of its own organizations; null when
     * the setting is off.
     */
    public static String getEnvironment() {
        return MyChartManager.getMyChartManager().isCustomServerEnabled() ? SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl) : null;
    }

    /**
     * The username saved on this device for the organization in use; null when none is in use.
     */
    public static String getSavedUsername() {
        WebServer server = SessionStore.getServer();
        return server == null ? null : server.getSavedUsername();
    }

    /**
     * Keeps the value on the device under the key, where it outlasts the session and a restart of
     * the app; an encrypted one goes to the app's secure storage.
     */
    public static void storeValue(String key, String value, boolean encrypted) {
        // Both stores are written each time, the one not chosen with null. This way, switching a
        // key between encrypted and plain doesn't leave the old value to be read.
        SecureStorage.putString(VALUE + key, encrypted ? value : null, MyChartManager.applicationContext);
        SharedPrefs.putString(VALUE + key, encrypted ? null : value);
    }

    /**
     * Sets the value under the key for this session only; what is stored on the device stays.
     */
    public static void setValue(String key, String value) {
        SessionStore.putValue(SESSION_VALUE + key, value);
    }

    /**
     * Stores the value set for this session under the key on the device too.
     */
    public static void saveValue(String key) {
        Object value = SessionStore.getValue(SESSION_VALUE + key);
        if (value != null) {
            // Stored plain, even when the value stored before was encrypted.
            storeValue(key, (String) value, false);
        }
    }

    /**
     * The value under the key: the one set for this session, else the one stored on the device;
     * null when there is none.
     */
    public static String getValue(String key) {
        return readValue(key, false);
    }

    /**
     * @param forceRefresh read what is stored on the device, passing over a value set for the
     *                     session
     */
    public static String readValue(String key, boolean forceRefresh) {
        // The session value is read first, then secure storage, then plain preferences.
        Object value = forceRefresh ? null : SessionStore.getValue(SESSION_VALUE + key);
        if (value != null) {
            return (String) value;
        }
        String secure = SecureStorage.getString(VALUE + key, MyChartManager.applicationContext);
        return secure != null ? secure : SharedPrefs.getString(VALUE + key);
    }

    /**
     * Forgets what the app keeps on the device for the user of that account.
     */
    public static void clearUser(String accountId) {
        if (!StringUtils.isNullOrEmpty(accountId)) {
            // Only keys starting with the account id and an underscore are removed. An empty id is
            // skipped because it would leave the bare "_" prefix.
            SharedPrefs.removeStartingWith(accountId + "_");
        }
    }

    /**
     * Forgets where the user logged in last: the organization picked and the account.
     */
    public static void clearLoginData(Context context) {
        SharedPrefs.remove("PrefOrgId");
        SharedPrefs.remove(LAST_ACCOUNT);
    }

    /**
     * Ends the session on the device.
     */
    public static void clearSessionData(Context context) {
        AppLauncher.clearSession();
    }

    /**
     * Forgets every setting the app keeps on the device.
     */
    public static void clear() {
        SharedPrefs.clear();
    }

    /**
     * Forgets the settings the app keeps per organization: a server turned off is on again.
     */
    public static void clearOrgSettings(Context context, String orgId) {
        ServerSettings.setServerEnabled(orgId, true);
    }
}
