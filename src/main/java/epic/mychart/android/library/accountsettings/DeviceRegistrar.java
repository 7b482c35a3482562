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
import com.google.gson.JsonElement;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.TokenUtil;

/**
 * This device's registration with the organization's server, for push notifications and
 * secondary login.
 */
public final class DeviceRegistrar {
    private static final String REGISTERED = "DeviceRegistrar.Registered";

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
        if (SessionStore.getUser() == null || StringUtils.isNullOrEmpty(token)) {
            callback.onFailSave();
            return;
        }
        WebService<JsonElement> service = new WebService<>(false);
        service.setUrl(MyChartManager.getUrlForWebServices() + "_2019/pushnotification/registerDevice");
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setAuthorizationHeader("MyChart " + TokenUtil.getMyChartToken());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(JsonElement.class));
        service.addParameter("DeviceID", AppPreferences.getDeviceId());
        service.addParameter("PushToken", token);
        service.addParameter("PushNotificationsEnabled", pnEnabled);
        service.setCompleteListener(result -> callback.onSave());
        service.setErrorListener(exception -> callback.OnServerError(new ServerError(exception)));
        service.run();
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
