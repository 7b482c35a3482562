package epic.mychart.android.library.utilities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.dialogs.AlertDialogHelper.ConfirmDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality to make it easier to work with Android permissions.
 */
public final class PermissionUtil {

    /**
     * Requests the given permissions. If a rationale title or message is provided, and a rationale should be shown
     * for any of the permissions, then a dialog with the specified message is shown prior to making the request.
     * @param activity The activity on which to request the permissions.
     * @param permissions The native permissions to request.
     * @param rationaleTitleRes The resource ID of the title of the rationale dialog to show before making the
     *                          permission request.
     * @param rationaleMessageRes The resource ID of the rationale message.
     * @param dpber Whether an error message should be shown if a permission is denied.
     * @param deniedTitleRes The resource ID of the title of the error message to show if one of the permissions is
     *                       denied.
     * @param deniedMessageRes The resource ID of the message to show in the dialog when one of the permissions is
     *                         denied.
     * @param positiveLabelRes The resource ID of the positive button for all dialogs.
     * @param negativeLabelRes The resource ID of the negative button for all dialogs.
     * @param callback The callback to call when the user has responded to the permission request.
     */
    public static void requestPermissionsWithRationale(final MyChartActivity activity,
                                                       final String[] permissions,
                                                       int rationaleTitleRes, int rationaleMessageRes,
                                                       final DeniedPermissionBehaviorEnum dpber,
                                                       final int deniedTitleRes, final int deniedMessageRes,
                                                       final int positiveLabelRes, final int negativeLabelRes,
                                                       final PermissionCallback callback) {
        // Filter out the permissions that don't need to be requested.
        final String[] permissionsList;
        // Only permissions not yet granted are passed on, so the native prompt never asks again
        // for one the user already allowed.
        List<String> requestPermissionsList = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                requestPermissionsList.add(permission);
            }
        }
        // An empty or fully granted input reports success at once, with no dialog and no native
        // request.
        if (requestPermissionsList.size() == 0) {
            callback.onGranted();
            return;
        }
        else {
            // The rationale check below still looks at the full input array, but only this
            // filtered array is requested.
            permissionsList =
                    requestPermissionsList.toArray(new String[requestPermissionsList.size()]);
        }

        // Create callback with expected behavior
        DetailedPermissionCallback requestCallback = new DetailedPermissionCallback() {
            @Override
            public void onDismissed() {
                callback.onDismissed();
            }

            @Override
            public void onDenied() {
                // A denied-error dialog needs at least one of its title or message ids set; with
                // both at zero, the denial goes straight to the caller.
                boolean shouldShowError = (deniedTitleRes != 0 || deniedMessageRes != 0) &&
                        dpber == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR;
                if (shouldShowError) {
                    showSettingsDialog(activity, deniedTitleRes, deniedMessageRes, positiveLabelRes,
                            negativeLabelRes, false, callback);
                }
                else {
                    callback.onDenied();
                }
            }

            @Override
            public void onPermanentlyDenied() {
                // A permanent denial shows the dialog under both SHOW_IF_NEVER_ASK_AGAIN and
                // ALWAYS_SHOW_ERROR, and that dialog offers the app settings screen instead of a
                // retry.
                boolean shouldShowError = (deniedTitleRes != 0 || deniedMessageRes != 0) &&
                        (dpber == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR ||
                                dpber == DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN);
                if (shouldShowError) {
                    showSettingsDialog(activity, deniedTitleRes, deniedMessageRes, positiveLabelRes,
                            negativeLabelRes, true, callback);
                }
                else {
                    // Without the dialog, a permanent denial reaches the caller as a plain
                    // onDenied, so callers cannot tell the two kinds of denial apart.
                    callback.onDenied();
                }
            }

            @Override
            public void onGranted() {
                callback.onGranted();
            }

            // The settings dialog calls onRetry on the caller's callback, never on this wrapper,
            // so this body is never reached from this class.
            @Override
            public void onRetry() {
            }
        };

        // The rationale dialog shows only if a title or message id is set and the platform says a
        // rationale is due for at least one input permission.
        if ((rationaleTitleRes != 0 || rationaleMessageRes != 0) &&
                shouldShowRationale(activity, permissions)) {
            AlertDialogHelper.showConfirmDialog(activity, rationaleTitleRes,
                    rationaleMessageRes, positiveLabelRes, negativeLabelRes,
                    new ConfirmDialogListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    activity.requestPermissionsWithCallback(permissionsList, requestCallback);
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    // Declining the rationale counts as a denial, and no native request is made.
                    callback.onDenied();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The rationale dialog may also report onDismiss after a button press, so
                    // callers should allow onDismissed to follow onDenied.
                    callback.onDismissed();
                }
            });
        }
        else {
            activity.requestPermissionsWithCallback(permissionsList, requestCallback);
        }
    }

    /**
     * Requests the given permissions. If a rationale title or message is provided, and a rationale should be shown
     * for any of the permissions, then a dialog with the specified message is shown prior to making the request.
     * @param activity The activity on which to request the permissions.
     * @param permissions The native permissions to request.
     * @param rationaleTitleRes The resource ID of the title of the rationale dialog to show before making the
     *                          permission request.
     * @param rationaleMessageRes The resource ID of the message to show in the dialog that prompts the user for the specified permission request.
     * @param dpber Whether an error message should be shown if a permission is denied.
     * @param deniedTitleRes The resource ID of the title of the error message to show if one of the permissions is
     *                       denied.
     * @param deniedMessageRes The resource ID of the message to show in the dialog when one of the permissions is
     *                         denied.
     * @param callback The callback to call when the user has responded to the permission request.
     */
    public static void requestPermissionsWithMessages(final MyChartActivity activity,
                                                      final String[] permissions, int rationaleTitleRes,
                                                      int rationaleMessageRes,
                                                      final DeniedPermissionBehaviorEnum dpber,
                                                      final int deniedTitleRes,
                                                      final int deniedMessageRes,
                                                      final PermissionCallback callback) {
        // Fills in the default button labels for every dialog this request may show.
        requestPermissionsWithRationale(activity, permissions, rationaleTitleRes, rationaleMessageRes,
                dpber, deniedTitleRes, deniedMessageRes, R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, callback);
    }

    /**
     * Requests the given permissions without showing a rationale.
     * @param activity The activity on which to request the permissions.
     * @param permissions The native permissions to request.
     * @param dpber Whether an error message should be shown if a permission is denied.
     * @param deniedTitleRes The resource ID of the title of the error message to show if one of the permissions is
     *                       denied.
     * @param deniedMessageRes The resource ID of the message to show in the dialog when one of the permissions is
     *                         denied.
     * @param callback The callback to call when the user has responded to the permission request.
     */
    public static void requestPermissions(final MyChartActivity activity,
                                          final String[] permissions,
                                          final DeniedPermissionBehaviorEnum dpber, final int deniedTitleRes,
                                          final int deniedMessageRes,
                                          final PermissionCallback callback) {
        // Zero for both rationale ids turns the rationale dialog off.
        requestPermissionsWithMessages(activity, permissions, 0, 0,
                dpber, deniedTitleRes, deniedMessageRes, callback);
    }

    /**
     * Gets whether the given permission has been granted.
     * @param context The current context.
     * @param permission The permission to check.
     * @return Whether the given permission is granted.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // ContextCompat gives the same check on every API level the library supports.
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rules for showing an error message when the user denies a permission.
     */
    public enum DeniedPermissionBehaviorEnum {
        /**
         * Never show an error message when the permission is denied.
         * NOTE: When using this enum, remember to use the "onDenied" part of PermissionCallback, otherwise
         * you are risking your integration missing the callback call.
         */
        NEVER_SHOW_ERROR,

        /**
         * Show an error message when the permission is denied only if the user checked the "never ask this again"
         * checkbox while denying the permission.
         */
        SHOW_IF_NEVER_ASK_AGAIN,

        /**
         * Always show an error message when the permission is denied.
         */
        ALWAYS_SHOW_ERROR;
    }

    /**
     * Callers get one outcome per user response, and onDismissed may follow it once no dialog is
     * left open.
     */
    public interface PermissionCallback {
        /**
         * Called when the user has denied a permission.
         */
        void onDenied();

        /**
         * Called when there is no UI left open or in the process of being shown.
         */
        void onDismissed();

        /**
         * Called when all permissions have been granted by the user.
         */
        void onGranted();

        /**
         * Called when the user wants to retry setting permissions.
         */
        void onRetry();
    }

    /**
     * Used only inside this class, so the request code can tell a permanent denial apart from a
     * plain one.
     */
    public interface DetailedPermissionCallback extends PermissionCallback {
        /**
         * Called when the user has selected the "never ask this again" checkbox and denied a permission.
         */
        void onPermanentlyDenied();
    }


    /**
     * The following section contains code to allow requesting web page permissions to the native permissions' dialogs.
     */

    // Maps web resource types to their native permission.
    private static Map<String, String> webToAndroidPermissions = createWebPermissionMap();

    /**
     * Only audio and video capture are mapped; any other web resource type looks up as null.
     */
    private static Map<String, String> createWebPermissionMap() {
        Map<String, String> webToAndroidPermissions = new HashMap<>();
        webToAndroidPermissions.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO);
        webToAndroidPermissions.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA);
        return webToAndroidPermissions;
    }

    /**
     * Requests permissions on the given activity that map to the given web permissions.
     */
    public static void requestNeverRequestedPermissions(final MyChartActivity activity,
                                                        String[] webPermissions,
                                                        final PermissionCallback callback) {
        List<String> androidPermissions = new ArrayList<>();
        // Map the web permissions to native permissions.
        for (String webPermission : webPermissions) {
            // A web resource type with no mapping is skipped here.
            String androidPermission = webToAndroidPermissions.get(webPermission);
            if (androidPermission != null) {
                androidPermissions.add(androidPermission);
            }
        }

        // Create messages for request
        int titleRes = R.string.wp_permissions_never_requested_error_title;
        int messageRes;
        // The message depends on which of the two mapped permissions were asked for, and names
        // both when both are present.
        if (androidPermissions.contains(Manifest.permission.RECORD_AUDIO) &&
                androidPermissions.contains(Manifest.permission.CAMERA)) {
            messageRes = R.string.wp_permissions_never_requested_camera_and_microphone_message;
        }
        else if (androidPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            messageRes = R.string.wp_permissions_never_requested_microphone_message;
        }
        else if (androidPermissions.contains(Manifest.permission.CAMERA)) {
            messageRes = R.string.wp_permissions_never_requested_camera_message;
        }
        else {
            // When neither permission is present, both ids are zero, so a permanent denial reaches
            // the caller as onDenied with no dialog.
            messageRes = 0;
            titleRes = 0;
        }

        // No rationale is shown, and the error dialog appears only after the user chose never to
        // be asked again.
        requestPermissionsWithMessages(activity,
                androidPermissions.toArray(new String[androidPermissions.size()]), 0, 0,
                DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, titleRes, messageRes, callback);
    }

    /**
     * Grants the parts of the web permission request whose native permissions are already granted. If there are
     * none, the request is denied.
     * @param activity The activity on which to perform the permission request.
     * @param permissionRequest The permission request.
     */
    public static void grantWebPermissionRequest(final MyChartActivity activity,
                                                 PermissionRequest permissionRequest) {
        // The web request itself is always answered here, either by grant or by deny, so the page
        // is never left waiting.
        final String[] desiredWebPermissions = permissionRequest.getResources();

        // Only grant the permissions whose native permissions have already been granted.
        String[] grantedPermissions = getGrantedPermissions(activity, desiredWebPermissions);

        // A partial grant passes on only the resource types whose native permission is already
        // held.
        if (grantedPermissions.length > 0) {
            // The granted strings are the original web resource types, not the native permission
            // names.
            permissionRequest.grant(grantedPermissions);
        }
        else {
            permissionRequest.deny();
        }
    }

    private static String[] getGrantedPermissions(MyChartActivity activity,
                                                  String[] permissions) {
        List<String> grantedPermissions = new ArrayList<>();

        // Each web type is checked through its native mapping; an unmapped type looks up as null and is not granted.
        for (String permission : permissions) {
            String androidPermission = webToAndroidPermissions.get(permission);
            if (androidPermission != null && isPermissionGranted(activity, androidPermission)) {
                grantedPermissions.add(permission);
            }
        }

        return grantedPermissions.toArray(new String[grantedPermissions.size()]);
    }

    /**
     * Shows a dialog with a message that tells the user they can retry the permission request, or navigate to
     * the app's permission settings.
     */
    private static void showSettingsDialog(final Context context, int titleRes, int messageRes,
                                           int positiveLabelRes, int negativeLabelRes,
                                           final boolean openSettings, final PermissionCallback callback) {
        // Only the positive button's action differs between the retry dialog and the open-settings
        // dialog.
        AlertDialogHelper.showConfirmDialog(context, titleRes, messageRes, positiveLabelRes, negativeLabelRes, new ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                if (openSettings) {
                    // The caller hears onDismissed before the app leaves for system settings,
                    // since the user's answer arrives outside this flow.
                    callback.onDismissed();
                    // The result of the settings screen is not reported back, so the caller has to
                    // recheck permissions when it resumes.
                    context.startActivity(createAppSettingsIntent(context));
                }
                else {
                    // Will simply retry the request.
                    callback.onRetry();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                callback.onDenied();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismissed();
            }
        });
    }

    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The scheme must be "package", with the app's own package name, for the details screen of
        // this app to open.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Returns true as soon as any one permission needs a rationale; an empty array gives false.
     */
    private static boolean shouldShowRationale(MyChartActivity activity, String[] permissions) {
        for (String permission : permissions) {
            // The platform returns false both before the first request and after "never ask
            // again", so only a prior plain denial shows the rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }
}
