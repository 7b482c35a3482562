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

/**
 * The app's notifications.
 */
public final class NotificationUtil {
    static final String CHANNEL = "wp_general";

    private NotificationUtil() {
    }

    /**
     * A notification that opens the intent's screen when tapped.
     */
    public static void showNotification(Context context, String title, String text, int notificationId, Intent intent, int pendingIntentFlags) {
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE);
        notify(context, notificationId, builder(context, title, text).setContentIntent(pending));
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

    static NotificationCompat.Builder builder(Context context, String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.wp_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    static void notify(Context context, int notificationId, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
