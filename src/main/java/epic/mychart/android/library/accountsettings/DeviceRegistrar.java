package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * This device's registration with the organization's server, for push notifications and
 * secondary login.
 */
public final class DeviceRegistrar {
    private static final String REGISTERED = "DeviceRegistrar.Registered";
    private static final int PLAY_SERVICES_REQUEST = 9000;

    /**
     * Sent (locally) when a push registration ends, with a boolean extra saying whether it worked.
     */
    public static final String ACTION_REGISTRATION_COMPLETE = "WPRegistrationComplete";
    public static final String EXTRA_REGISTRATION_RESULT = "WPRegistrationCompleteResult";

    /**
     * Told when the device has no Google Play services, so it can't get push notifications.
     */
    public interface PlayServicesCallback {
        void onPlayServicesNotFound();
    }

    /**
     * Gets the server's raw answer to adding a device.
     */
    public interface DeviceRegistrationCallback {
        void onResponse(String response);

        void onError(ServerError error);
    }

    public interface RemoveDeviceCallback {
        void onServerError(ServerError error);

        /**
         * The server kept the device (or, for all devices, every one of them).
         */
        void onRemoveFailed();

        void onRemoved();
    }

    public interface SaveDeviceCallback {
        void onSave();

        void onFailSave();

        void OnServerError(ServerError error);
    }

    private DeviceRegistrar() {
    }

    /**
     * Whether the server knows this device.
     */
    public static boolean isRegistered() {
        return SharedPrefs.getBoolean(REGISTERED, false);
    }

    /**
     * A user who logged in through single sign-on has no password to confirm.
     */
    public static boolean canSkipPasswordVerification() {
        return SessionStore.isLoggedInWithSaml();
    }

    /**
     * Whether a push registration reports its end through {@link #ACTION_REGISTRATION_COMPLETE}.
     */
    public static boolean usesRegistrationBroadcast() {
        return true;
    }

    /**
     * Adds this device for biometric login of the user, who confirms it with the password; the
     * answer's Token is what a biometric login sends.
     */
    public static void addDevice(String username, String password, Device localDevice, DeviceRegistrationCallback callback) {
        addDevice("Biometric", username, password, localDevice.getDeviceToken(), null, callback);
    }

    /**
     * Adds this device for passcode login, confirmed with the user's password; the answer's
     * DeviceKey is what a passcode login sends.
     *
     * @param referenceKey this installation's key, which the server ties the device key to
     */
    public static void addDevice(String deviceToken, String password, String referenceKey, DeviceRegistrationCallback callback) {
        addDevice("Passcode", null, password, deviceToken, referenceKey, callback);
    }

    private static void addDevice(String type, String username, String password, String deviceToken, String referenceKey,
                                  final DeviceRegistrationCallback callback) {
        String body = request("AddDeviceRequest", "Type", type, "Username", username, "Password", password,
                "DeviceID", AppPreferences.getDeviceId(), "DeviceName", AppPreferences.getLocalDevice().getName(),
                "DeviceToken", deviceToken, "ReferenceKey", referenceKey);
        post("addDevice", body, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                AddDeviceResponse parsed = XmlParserUtil.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                if (parsed != null && parsed.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    SharedPrefs.putBoolean(REGISTERED, true);
                }
                callback.onResponse(response);
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Removes one of the user's devices from the server, so it can no longer log in with a passcode
     * or biometrics or get push notifications.
     */
    public static void removeDevice(String deviceId, String userId, RemoveDeviceCallback callback) {
        post("removeDevice", request("RemoveDeviceRequest", "DeviceID", deviceId, "UserID", userId), removeCallback(callback));
    }

    /**
     * Removes each of the user's devices, this one too.
     */
    public static void removeAllDevices(RemoveDeviceCallback callback) {
        post("removeAllDevices", request("RemoveAllDevicesRequest"), removeCallback(callback));
    }

    private static ResultCallback<String> removeCallback(final RemoveDeviceCallback callback) {
        return new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (isSuccess(response)) {
                    callback.onRemoved();
                } else {
                    callback.onRemoveFailed();
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onServerError(error);
            }
        };
    }

    /**
     * Saves the device on the server with push notifications on or off; this device then counts
     * as registered for the user while they are on.
     */
    public static CustomAsyncTask<String> saveDevice(final Device device, final boolean pnEnabled, final SaveDeviceCallback callback) {
        String body = request("SaveDeviceRequest", "DeviceID", device.getId(), "DeviceName", device.getName(),
                "DeviceToken", device.getDeviceToken(), "PnStatus", pnEnabled ? "ON" : "OFF",
                "SecondaryDeviceToken", device.equals(AppPreferences.getLocalDevice()) ? AppPreferences.getSecondaryDeviceToken() : null);
        return post("saveDevice", body, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (!isSuccess(response)) {
                    callback.onFailSave();
                    return;
                }
                if (device.equals(AppPreferences.getLocalDevice())) {
                    Device.storePnStatus(pnEnabled ? Device.PnStatus.ON : Device.PnStatus.OFF);
                    AppPreferences.setDeviceUsername(pnEnabled ? SessionStore.getPatientUsername() : null);
                }
                device.setPnStatus(pnEnabled ? Device.PnStatus.ON : Device.PnStatus.OFF);
                callback.onSave();
            }

            @Override
            public void onFailure(ServerError error) {
                callback.OnServerError(error);
            }
        });
    }

    /**
     * Registers this device for push notifications under the push service's token (and a second
     * service's, if any).
     */
    public static AsyncTask<Void, Void, Object> register(String primaryToken, String secondaryToken, SaveDeviceCallback callback) {
        AppPreferences.setDeviceToken(primaryToken);
        AppPreferences.setSecondaryDeviceToken(secondaryToken);
        return saveDevice(AppPreferences.getLocalDevice(), true, callback);
    }

    /**
     * Turns push notifications on for this device with the token that the push service gave it,
     * and broadcasts {@link #ACTION_REGISTRATION_COMPLETE}. Without Google Play services there is
     * no push service: the callback is told, after the user was shown why if showError.
     */
    public static void registerDevice(Activity activity, boolean showError, PlayServicesCallback callback) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (showError && availability.isUserResolvableError(status)) {
                availability.getErrorDialog(activity, status, PLAY_SERVICES_REQUEST).show();
            }
            callback.onPlayServicesNotFound();
            return;
        }
        final Context context = activity.getApplicationContext();
        final String token = AppPreferences.getLocalDevice().getDeviceToken();
        if (StringUtils.isNullOrEmpty(token)) {
            broadcastRegistrationResult(context, false);
            return;
        }
        register(token, null, new SaveDeviceCallback() {
            @Override
            public void onSave() {
                broadcastRegistrationResult(context, true);
            }

            @Override
            public void onFailSave() {
                broadcastRegistrationResult(context, false);
            }

            @Override
            public void OnServerError(ServerError error) {
                broadcastRegistrationResult(context, false);
            }
        });
    }

    private static void broadcastRegistrationResult(Context context, boolean success) {
        Intent intent = new Intent(ACTION_REGISTRATION_COMPLETE);
        intent.putExtra(EXTRA_REGISTRATION_RESULT, success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An XML request of the root element with the name-value pairs as its elements (null values
     * left out).
     */
    static String request(String root, String... pairs) {
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            builder.startDocument();
            builder.startElement(root);
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    builder.addElement(pairs[i], pairs[i + 1]);
                }
            }
            builder.endElement(root);
            builder.endDocument();
            return builder.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the request to the user's account service of that name.
     */
    static CustomAsyncTask<String> post(String service, String body, ResultCallback<String> callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        task.executeRequest(service, body, -1);
        return task;
    }

    /**
     * Whether the answer's Success element is true.
     */
    static boolean isSuccess(String response) {
        return "true".equalsIgnoreCase(readElement(response, "Success"));
    }

    /**
     * The text of the answer's first element of that name; null when it has none.
     */
    static String readElement(String response, String element) {
        try {
            XmlPullParser parser = XmlParserUtil.createParser(response);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && element.equalsIgnoreCase(XmlParserUtil.getTagName(parser))) {
                    return parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return null;
    }

    public static boolean isPasscodeRegistered(WebServer server) {
        return AppPreferences.isPasscodeLoginEnabled(server.getEntryName());
    }

    public static boolean isBiometricRegistered(Context context, WebServer server) {
        return AppPreferences.isBiometricLoginEnabled(server.getEntryName()) && BiometricUtils.isBiometricAvailable(context);
    }

    /**
     * Whether the device's location services are on; if not and prompt, offers the settings that
     * turn them on.
     */
    public static boolean checkLocationServices(final Activity activity, boolean prompt) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) {
            return true;
        }
        if (prompt) {
            AlertDialogHelper.showConfirmDialog(activity, 0, R.string.wp_location_services_off, R.string.wp_location_open_settings, 0,
                    new AlertDialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick(android.content.DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onNegativeClick(android.content.DialogInterface dialog, int which) {
                        }

                        @Override
                        public void onDismiss(android.content.DialogInterface dialog) {
                        }
                    });
        }
        return false;
    }
}
