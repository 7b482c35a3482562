/*
 * Drives push notifications through the Firebase listener service, NotificationActivity and the
 * registration service under Robolectric, with a TestSession stub server. A payload is handed to
 * onMessageReceived, the single posted notification is read from the shadow NotificationManager,
 * and a tap is imitated by starting NotificationActivity with the intent saved in its content
 * PendingIntent. Both the static pending deep link and the PendingDeepLink singleton outlive a
 * test, so they are cleared before each one.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.webapp.Parameter;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void nothingPending() {
        DeepLinkManager.pendingDeepLink = null;
        PendingDeepLink.getInstance().clearUrl();
    }

    private Notification receive(String payload) {
        // A fresh service handles each message; the payload travels as a JSON string under the
        // payload data key, and exactly one notification must result.
        CustomFcmListenerService service = Robolectric.buildService(CustomFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("portal@fcm").addData("payload", payload).build());
        ArrayList<Notification> posted = new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private ActivityController<NotificationActivity> tap(Notification notification) {
        return Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            SharedPrefs.putString("PrefOrgId", "ORG1");
            Robolectric.buildService(CustomFcmListenerService.class).create().get().onNewToken("token-1");
            // A new token schedules the registration job rather than registering at once.
            assertEquals(RegistrationIntentService.JOB_ID, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

            // Registration reports its outcome as a local broadcast with a boolean result extra,
            // which is caught here.
            AtomicReference<Boolean> registered = new AtomicReference<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    registered.set(intent.getBooleanExtra("WPRegistrationCompleteResult", false));
                }
            }, new IntentFilter("WPRegistrationComplete"));
            RegistrationIntentService registration = Robolectric.buildService(RegistrationIntentService.class).create().get();
            // The job's work runs directly, with the token in the extra the listener uses.
            registration.onHandleWork(new Intent().putExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN, "token-1"));
            // Waits until the broadcast has arrived and reported true; the reference stays null
            // until then.
            assertTrue(TestSession.await(registered::get));

            // The stub server stores devices per user, and alice's first device must hold the new
            // token.
            JsonObject devices = session.server.getData().get("push").getAsJsonObject().getAsJsonObject("devices").getAsJsonObject("alice");
            JsonObject device = devices.entrySet().iterator().next().getValue().getAsJsonObject();
            assertEquals("token-1", device.get("PushToken").getAsString());
        }
    }

    @Test
    public void aTappedNotificationOpensTheLinkThatTheServerGives() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // The payload gives only a notification id, yet the tap must open the messages screen
            // with MSG-17, a value that only the server's answer supplies.
            Notification notification = receive("{\"alert\":\"You have a new message\",\"customerID\":\"C-ORG1\",\"notificationID\":\"PN-1\"}");
            assertEquals("You have a new message", notification.extras.getString(Notification.EXTRA_TEXT));
            tap(notification);
            AtomicReference<Intent> opened = new AtomicReference<>();
            // Started intents are taken off until one is for MessagesActivity, since other screens
            // may start first; the lambda gives null until then.
            TestSession.await(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent().getClassName().equals(MessagesActivity.class.getName())) {
                    opened.set(next);
                }
                return opened.get();
            });
            ArrayList<Parameter> query = opened.get().getParcelableArrayListExtra("queryparameters");
            assertEquals("MSG-17", query.get(0).getValue());
        }
    }

    @Test
    public void anotherOrganizationsNotificationOffersToLogOutAndIsKeptForAfterLogin() throws IOException {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // Posts a notification for ORG2 directly while ORG1 is logged in, under id 3, so it
            // can be found below.
            NotificationUtil.sendNotification(app, "Portal", "A result is ready", 3, "PN-9", "ORG2", 0);
            ActivityController<NotificationActivity> screen = tap(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.wp_pn_wrong_org_logout_android), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The wrong-organization alert shows, and the screen stays open waiting for the
            // answer.
            assertFalse(screen.get().isFinishing());
            // Confirming the alert stores ORG2 in PendingDeepLink, marks a pending deep link for
            // after the next login, and finishes the screen; the click's effects run on the main
            // looper.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("ORG2", PendingDeepLink.getInstance().getUrl());
            assertTrue(DeepLinkManager.hasPendingDeepLink());
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void companionTasksAreAnnouncedAndPostedAsTasks() {
        AtomicReference<Intent> announced = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.set(intent);
            }
        }, new IntentFilter(CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION));
        Notification notification = receive("{\"alert\":\"Take your reading\",\"customerID\":\"C-ORG1\",\"notificationSource\":\"VirtualCare#Tasks\"}");
        // A source of VirtualCare#Tasks puts the notification on the wp_tasks channel, titles it
        // with the app name, and sends the companion broadcast once the looper runs.
        assertEquals("wp_tasks", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowLooper.idleMainLooper();
        assertTrue(announced.get() != null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // After the notifications are cleared, a payload without an alert posts nothing.
        manager.cancelAll();
        Robolectric.buildService(CustomFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("portal@fcm").addData("payload", "{\"customerID\":\"C-ORG1\"}").build());
        assertEquals(0, shadowOf(manager).size());
    }
}
