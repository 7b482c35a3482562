package epic.mychart.android.library.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.pushnotifications.NotificationActivity;

/**
 * The app's notifications.
 */
public final class NotificationUtil {
    static final String CHANNEL = "wp_general";
    static final String TODO_CHANNEL = "wp_tasks";

    /**
     * The extras of the {@link NotificationActivity} that a tapped push notification opens.
     */
    public static final String EXTRA_FROM = "epic.mychart.android.library.device.notificationactivity#from";
    public static final String FROM_PUSH_NOTIFICATIONS = "PushNotifications";
    public static final String EXTRA_PNID_SERVER = "epic.mychart.android.library.utilities.NotificationUtil#pnidserver";
    public static final String EXTRA_ORG_ID = "epic.mychart.android.library.utilities.NotificationUtil#orgid";
    public static final String EXTRA_DEBUG_INFO = "epic.mychart.android.library.utilities.NotificationUtil#debuginfo";

    private NotificationUtil() {
    }

    /**
     * A notification that opens the intent's screen when tapped.
     */
    public static void showNotification(Context context, String title, String text, int notificationId, Intent intent, int pendingIntentFlags) {
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE);
        notify(context, CHANNEL, R.string.app_name, notificationId, builder(context, CHANNEL, title, text).setContentIntent(pending));
    }

    /**
     * Tells the user, who has left the screen, that the video visit still waits; tapped, it opens
     * the waiting room again.
     */
    public static void showVideoCallNotification(Context context, Appointment appointment) {
        showNotification(context, context.getString(R.string.wp_video_call_notification_title),
                context.getString(R.string.wp_video_call_notification_text, appointment.getVisitType().getDisplayName(context)),
                R.id.wp_VideoCallNotification, TelehealthWaitingRoomActivity.createIntent(context, appointment), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A push notification; tapped, it opens what the server's details of the notification link to.
     *
     * @param id             the notification's number on the device
     * @param notificationId the server's id of the notification
     * @param orgId          the organization that sent it
     */
    public static void sendNotification(Context context, String title, String alert, int id, String notificationId, String orgId, int flags) {
        showNotification(context, title, alert, id, pushIntent(context, notificationId, orgId), flags);
    }

    /**
     * A push notification that carries its deep link itself, for trying links without the server.
     */
    public static void sendDebugNotification(Context context, String title, String alert, int id, String notificationId, String orgId, int flags,
                                             PushNotificationDeepLinkLoader.DeepLinkRequest debug) {
        showNotification(context, title, alert, id, pushIntent(context, notificationId, orgId).putExtra(EXTRA_DEBUG_INFO, debug), flags);
    }

    /**
     * A push notification of a task to do, posted on the tasks channel.
     */
    public static void sendToDoNotification(Context context, String title, String alert, int id, String notificationId, String orgId, int flags) {
        PendingIntent pending = PendingIntent.getActivity(context, id, pushIntent(context, notificationId, orgId), flags | PendingIntent.FLAG_IMMUTABLE);
        notify(context, TODO_CHANNEL, R.string.wp_pn_tasks_channel, id, builder(context, TODO_CHANNEL, title, alert).setContentIntent(pending));
    }

    private static Intent pushIntent(Context context, String notificationId, String orgId) {
        return new Intent(context, NotificationActivity.class)
                .putExtra(EXTRA_FROM, FROM_PUSH_NOTIFICATIONS)
                .putExtra(EXTRA_PNID_SERVER, notificationId)
                .putExtra(EXTRA_ORG_ID, orgId);
    }

    static NotificationCompat.Builder builder(Context context, String channel, String title, String text) {
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.wp_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    static void notify(Context context, String channel, int channelName, int notificationId, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(channelName), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
