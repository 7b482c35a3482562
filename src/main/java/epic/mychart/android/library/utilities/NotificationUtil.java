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
