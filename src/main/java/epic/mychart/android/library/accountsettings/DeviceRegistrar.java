package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.TokenUtil;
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
    /**
     * SharedPrefs key for isRegistered(). It is set to true only when an AddDevice answer reports
     * success.
     */
    private static final String REGISTERED = "DeviceRegistrar.Registered";
    /**
     * Request code for the Play services error dialog. The activity's result for that dialog comes
     * back under this code.
     */
    private static final int PLAY_SERVICES_REQUEST = 9000;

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

    /**
     * The outcome of saving this device's push settings with the server.
     */
    public interface SaveDeviceCallback {
        /**
         * Nothing could be saved: no one is logged in or the device has no push token.
         */
        void onFailSave();

        void OnServerError(ServerError serverError);

        void onSave();
    }

    private DeviceRegistrar() {
    }

    /**
     * Tells the server of the logged-in user this device's push token and whether it wants push
     * notifications.
     */
    public static void saveDevice(boolean pnEnabled, final SaveDeviceCallback callback) {
        String token = AppPreferences.getPushToken();
        // Both a logged-in user and a push token are needed. Without either, the server is never
        // contacted and only onFailSave is called.
        if (SessionStore.getUser() == null || StringUtils.isNullOrEmpty(token)) {
            callback.onFailSave();
            return;
        }
        WebService<JsonElement> service = new WebService<>(false);
        service.setUrl(MyChartManager.getUrlForWebServices() + "_2019/pushnotification/registerDevice");
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // The server expects the scheme word "MyChart" ahead of the session token.
        service.setAuthorizationHeader("MyChart " + TokenUtil.getMyChartToken());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(JsonElement.class));
        service.addParameter("DeviceID", AppPreferences.getDeviceId());
        service.addParameter("PushToken", token);
        service.addParameter("PushNotificationsEnabled", pnEnabled);
        // The local push setting changes only after the server has accepted it, so a failed save
        // leaves it as it was.
        service.setCompleteListener(result -> {
            Device.setPnEnabled(pnEnabled);
            callback.onSave();
        });
        service.setErrorListener(exception -> callback.OnServerError(new ServerError(exception)));
        service.run();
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
     * Whether a push registration reports its end through the "WPRegistrationComplete" broadcast.
     */
    public static boolean usesRegistrationBroadcast() {
        return true;
    }

    /**
     * Adds this device for biometric login of the user, who confirms it with the password; the
     * answer's Token is what a biometric login sends.
     */
    public static void addDevice(String username, String password, Device localDevice, DeviceRegistrationCallback callback) {
        // A biometric add sends the username and the device's own token but no reference key. The
        // null key drops that element from the request.
        addDevice("Biometric", username, password, localDevice.getDeviceToken(), null, callback);
    }

    /**
     * Adds this device for passcode login, confirmed with the user's password; the answer's
     * DeviceKey is what a passcode login sends.
     *
     * @param referenceKey this installation's key, which the server ties the device key to
     */
    public static void addDevice(String deviceToken, String password, String referenceKey, DeviceRegistrationCallback callback) {
        // A passcode add has no username, so the Username element is left out.
        addDevice("Passcode", null, password, deviceToken, referenceKey, callback);
    }

    private static void addDevice(String type, String username, String password, String deviceToken, String referenceKey,
                                  final DeviceRegistrationCallback callback) {
        // The pairs alternate name and value, and their order is the order of the elements.
        String body = request("AddDeviceRequest", "Type", type, "Username", username, "Password", password,
                "DeviceID", AppPreferences.getDeviceId(), "DeviceName", AppPreferences.getLocalDevice().getName(),
                "DeviceToken", deviceToken, "ReferenceKey", referenceKey);
        post("addDevice", body, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                AddDeviceResponse parsed = XmlParserUtil.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                // Only a parsed answer with the succeeded status marks the device registered. The
                // caller still gets the raw answer, even a failed or unreadable one.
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
                // A missing or unreadable Success element counts as a failure, not as a server
                // error.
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
     * Has this device registered for push notifications through
     * {@link RegistrationIntentService}, which broadcasts "WPRegistrationComplete" when done. Without Google Play services there is no push service: the callback is told, after the
     * user was shown why if showError.
     */
    public static void registerDevice(Activity activity, boolean showError, PlayServicesCallback callback) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS stops here, including one that only asks for an update.
        if (status != ConnectionResult.SUCCESS) {
            // The dialog is shown only for errors the user can resolve. The callback runs right
            // after, without waiting for the dialog.
            if (showError && availability.isUserResolvableError(status)) {
                availability.getErrorDialog(activity, status, PLAY_SERVICES_REQUEST).show();
            }
            callback.onPlayServicesNotFound();
            return;
        }
        // Push is marked enabled before the service has finished registering.
        Device.setPnEnabled(true);
        RegistrationIntentService.enqueue(activity, new Intent());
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
            // pairs must have an even length. An odd count makes pairs[i + 1] go out of bounds.
            for (int i = 0; i < pairs.length; i += 2) {
                // A null value drops the whole element, name included.
                if (pairs[i + 1] != null) {
                    builder.addElement(pairs[i], pairs[i + 1]);
                }
            }
            builder.endElement(root);
            builder.endDocument();
            return builder.toString();
        } catch (IOException e) {
            // Wrapped unchecked so callers need not handle IOException.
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
        // Matched case-insensitively, so "TRUE" counts as success.
        return "true".equalsIgnoreCase(readElement(response, "Success"));
    }

    /**
     * The text of the answer's first element of that name; null when it has none.
     */
    static String readElement(String response, String element) {
        try {
            XmlPullParser parser = XmlParserUtil.createParser(response);
            // Takes the first element of that name at any depth, comparing names
            // case-insensitively.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && element.equalsIgnoreCase(XmlParserUtil.getTagName(parser))) {
                    // nextText() throws on an element that holds child elements, and that also
                    // ends in null.
                    return parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // An unparseable answer gives null just as a missing element does, so callers cannot
            // tell the two apart.
            return null;
        }
        return null;
    }

    public static boolean isPasscodeRegistered(WebServer server) {
        return AppPreferences.isPasscodeLoginEnabled(server.getEntryName());
    }

    public static boolean isBiometricRegistered(Context context, WebServer server) {
        // The saved setting alone is not enough. Biometrics must also be usable on the device
        // right now.
        return AppPreferences.isBiometricLoginEnabled(server.getEntryName()) && BiometricUtils.isBiometricAvailable(context);
    }

    /**
     * Whether the device's location services are on; if not and prompt, offers the settings that
     * turn them on.
     */
    public static boolean checkLocationServices(final Activity activity, boolean prompt) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off.
        if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) {
            return true;
        }
        if (prompt) {
            // The dialog does not block: false is returned at once, whatever the user picks.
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
