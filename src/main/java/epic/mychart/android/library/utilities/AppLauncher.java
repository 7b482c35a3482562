package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.webapp.WebAppContextManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's flow as a whole: starting over, ending the session, leaving for other apps, and the
 * audit trail.
 */
public final class AppLauncher {
    private static final String SHOW_PREFERRED_PROVIDERS = "AppLauncher.ShowPreferredProviders";
    private static final String PREFS_NAME = "AppLauncher.SwitchOrganizationsOnboardingShown";

    private AppLauncher() {
    }

    /**
     * The setting that has the login screen open the organization list first.
     */
    public static String getShowPreferredProvidersKey() {
        return SHOW_PREFERRED_PROVIDERS;
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Whether a session is open.
     */
    public static boolean isSessionActive() {
        // The user in SessionStore is the only sign of an open session here.
        return SessionStore.getUser() != null;
    }

    /**
     * Whether screens may put their own controls (such as a history's period tabs) into the action
     * bar, as the branding says.
     */
    public static boolean isCustomActionBarEnabled() {
        return MyChartManager.applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Custom_Action_Bar);
    }

    /**
     * Login can be skipped when a session is still open.
     */
    public static boolean shouldSkipLogin() {
        return isSessionActive();
    }

    /**
     * For a screen created again from saved state: when the session it belonged to is gone, the app
     * starts over. Returns whether there was saved state.
     */
    public static boolean restoreState(Bundle savedInstanceState, Activity activity) {
        if (savedInstanceState == null) {
            return false;
        }
        // The screen is finished after the restart, and true is still returned so the caller knows
        // saved state was there.
        if (!isSessionActive()) {
            restart(activity);
            activity.finish();
        }
        return true;
    }

    /**
     * Ends the session on the device: everything the session held is forgotten.
     */
    public static void clearSession() {
        SessionStore.clearValues();
        ContextProvider.getInstance().clear();
        AppMaintenance.clear();
        // The next session's web pages start at its user's own record
        WebAppContextManager.setPatientIndex(null, -1);
    }

    /**
     * Ends the session on the server and on the device, then starts over at the first screen.
     *
     * @param timedOut the session ended by itself, so the server has already let it go
     * @param closeApp close the app instead of starting over
     */
    public static void logout(Context context, boolean timedOut, boolean closeApp) {
        // The server is told only when the session did not time out and is still open. Its answer
        // is ignored, so the device session ends whether or not the request succeeds. The user
        // index is read here, before clearSession runs.
        if (!timedOut && isSessionActive()) {
            CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(ServerError error) {
                }
            });
            task.executeRequest("logout", "", SessionStore.getLocalUserIndex());
        }
        clearSession();
        if (closeApp) {
            // With closeApp and a context that is not an Activity, nothing closes and nothing
            // restarts; only the session is cleared.
            if (context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
        } else {
            restart(context);
        }
    }

    public static void restart(Context context) {
        // Keeps both the session and the stored settings.
        restart(context, true, false);
    }

    /**
     * Starts the app over at its first screen.
     *
     * @param keepSession whether the session stays open
     * @param reset       whether the app's stored settings go too
     */
    public static void restart(Context context, boolean keepSession, boolean reset) {
        if (!keepSession) {
            clearSession();
        }
        if (reset) {
            SharedPrefs.clear();
        }
        // With no launch intent for the package, nothing is started, though the session and
        // settings may already have been cleared.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK drops every screen of the old task, so Back cannot
            // return to them. NEW_TASK also lets a context that is not an Activity start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the app's page in the device's app store, or on the web when there is no store.
     */
    public static void openAppStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The store app serves market: links. A device without one throws
            // ActivityNotFoundException and gets the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Opens a link that the app does not show itself in whichever app handles it.
     *
     * @param name     what the link is, for the user if nothing can open it
     * @param newTask  open it in a task of its own
     * @param flags    more intent flags
     * @param type     the kind of feature the link belongs to
     */
    public static void launchUri(Activity activity, Uri uri, String name, boolean newTask, int flags, CustomFeature.WPFeatureType type) {
        launch(activity, new Intent(Intent.ACTION_VIEW, uri), name, newTask, flags, type);
    }

    /**
     * Starts the intent in whichever app handles it, as {@link #launchUri} does for a link; a null
     * name tells the user of no app by the intent's data.
     */
    public static void launch(Activity activity, Intent intent, String name, boolean newTask, int flags, CustomFeature.WPFeatureType type) {
        // The flags are added to the caller's own intent, which keeps them afterwards.
        intent.addFlags(flags | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String what = name != null ? name : String.valueOf(intent.getData());
            Toast.makeText(activity, activity.getString(R.string.wp_generic_no_app_for_link, what), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The names of the choices, in their order.
     */
    public static List<String> getCategoryNames(List<Category> categories) {
        List<String> names = new ArrayList<>(categories.size());
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }

    /**
     * Records that the user opened a document of the document center.
     */
    public static void trackDocumentOpened(String fileName) {
        logAudit(new AuditLogItem(AuditLogItem.LogType.DocumentCenter, AuditLogItem.CommandActionType.Get, "opened document " + fileName, true));
    }

    /**
     * Records that the user saved a document of the document center on the device.
     */
    public static void trackDocumentDownloaded(String fileName) {
        logAudit(new AuditLogItem(AuditLogItem.LogType.DocumentCenter, AuditLogItem.CommandActionType.Get, "downloaded document " + fileName, true));
    }

    /**
     * Shows the address in the device's maps app, for the directions that the user asked for
     * (what for, the audit text says) by tapping the view.
     */
    public static void launchMaps(Context context, String address, String auditText, View tappedView) {
        // "geo:0,0?q=" asks the maps app to search for the address, and Uri.encode keeps spaces
        // and commas from breaking the URI. The audit entry is written only after the maps app has
        // started.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.wp_generic_no_app_for_link, address), Toast.LENGTH_SHORT).show();
            return;
        }
        logAudit(new AuditLogItem(AuditLogItem.LogType.Directions, AuditLogItem.CommandActionType.Get, "directions " + auditText));
    }

    /**
     * Opens the phone app with the number ready to call.
     */
    public static void launchPhoneDialer(Context context, String phoneNumber) {
        // Uri.encode keeps "#" and "+" in the number from being read as URI parts. ACTION_DIAL
        // only fills in the number, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.wp_generic_no_app_for_link, phoneNumber), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the text in the view, or hides the view when there is no text.
     */
    public static void setTextOrHide(TextView view, CharSequence text) {
        // Text made only of spaces counts as none.
        if (text == null || text.toString().trim().isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the item in the session's audit log and sends it to the organization.
     */
    public static void logAudit(AuditLogItem item) {
        AuditLog log = SessionStore.getAuditLog();
        // Without a session audit log, the item is neither kept nor sent.
        if (log == null) {
            return;
        }
        log.add(item);
        // The patient's id goes only with patient-specific items; all others send an empty
        // PatientID.
        String patient = item.isPatientSpecific() ? SessionStore.getCurrentAccountId() : "";
        String body = XmlParserUtil.openRootTag("AuditLogItem", CustomAsyncTask.Namespace.MyChart_2010_Service)
                + XmlParserUtil.element("Type", item.getType().name())
                + XmlParserUtil.element("Action", item.getAction().name())
                + XmlParserUtil.element("Message", item.getMessage())
                + XmlParserUtil.element("PatientID", patient)
                + XmlParserUtil.closeTag("AuditLogItem");
        // Sent without waiting. A failure is ignored, and the item stays in the local log either
        // way.
        new CustomAsyncTask<String>(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(ServerError error) {
            }
        }).executeRequest("auditLog", body, SessionStore.getLocalUserIndex());
    }

    /**
     * The number with exactly the decimals given, in the app's language.
     */
    public static String formatNumber(double value, int decimals) {
        // Grouping follows the locale: 1234.5 with 2 decimals gives "1,234.50" in English.
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtil.getCurrentLocale());
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /**
     * The number with at most the decimals given, without zeros at its end: 98.60 gives "98.6".
     */
    public static String formatNumberWithoutTrailingZeros(double value, int decimals) {
        // BigDecimal.valueOf goes by the double's shortest decimal text, so 2.675 with 2 decimals
        // rounds up to 2.68. Negative decimals count as 0.
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).stripTrailingZeros();
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtil.getCurrentLocale());
        // stripTrailingZeros can leave a negative scale: 1200 becomes 1.2E+3 with scale -2. The
        // floor at 0 makes it print as "1,200".
        format.setMinimumFractionDigits(Math.max(0, rounded.scale()));
        format.setMaximumFractionDigits(Math.max(0, rounded.scale()));
        return format.format(rounded);
    }
}
