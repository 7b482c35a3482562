/*
 * Receives Firebase push messages and new registration tokens. A new token is handed to
 * RegistrationIntentService as queued work. For a message, the "payload" string is parsed as JSON,
 * and the message is dropped if it lacks an alert, a customer ID or any usable title. Each message
 * that gets that far takes a sequence number kept in shared preferences. The notification source
 * then picks the route: VirtualCare or CareCompanion sources first get a local
 * RECEIVED_COMPANION_NOTIFICATION broadcast, CareCompanion and Tasks sources become to-do
 * notifications, and all others become ordinary notifications. Debug deep-link data is attached
 * only when the application component is missing or offline.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFcmListenerService extends FirebaseMessagingService {

    //Receiver extras.
    public static String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";
    /**
     * Extra key that onNewToken uses to pass the token and that RegistrationIntentService checks
     * for.
     */
    public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";
    /**
     * Called when a message is received.
     * @param message the message data.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message or null data map is ignored without error.
        if (message != null && message.getData() != null) {
            processRemoteMessage(message.getData());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token travels as an intent extra, and the registration work runs later on the job's
        // background thread.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra(RECEIVED_FIREBASE_TOKEN, s);
        RegistrationIntentService.enqueue(this, intent);
    }

    /**
     * Processes remote message event from remote notification.
     * @param remoteMessageData the remote message (a map of strings).
     */
    public void processRemoteMessage(Map<String, String> remoteMessageData) {
        if (remoteMessageData == null) {
            return;
        }

        JSONObject data; //Make the parse attempt.
        String payload = remoteMessageData.get("payload"); //Not running without it.
        // A null, empty or whitespace-only payload ends processing before any parse.
        if (StringUtils.isNullOrWhiteSpace(payload)) {
            return;
        }
        try {
            // Malformed JSON throws JSONException, which is caught below, so nothing is shown.
            data = getJsonObjectPayload(payload);

            // Without an alert or a customer ID there is nothing to show.
            if (data.isNull("alert") || data.isNull("customerID")) {
                return;
            }

            String alert = data.getString("alert");
            // getOrgId keeps the text after the last '-', e.g. "abc-123" gives "123". The isNull
            // check above ensures the ID passed in is not null.
            String OrgId = getOrgId(data.getString("customerID"));

            String messageTitle;
            if (data.isNull("messageTitle")) {
                // With no messageTitle the application name is used; if that is empty too, the
                // message is dropped.
                messageTitle = MyChartManager.getApplicationName(this);
                if (StringUtils.isNullOrEmpty(messageTitle)) {
                    return;
                }
            } else {
                messageTitle = data.getString("messageTitle");
            }
            // notificationID is optional and defaults to an empty string.
            String notificationId = "";
            if (!data.isNull("notificationID")) {
                notificationId = data.getString("notificationID");
            }
            // The number is taken before routing, so every message that reaches here consumes one,
            // even if posting it later throws.
            final int pushNotificationId = nextPushNotificationId();
            String notificationSource = "";
            if (!data.isNull("notificationSource")) {
                notificationSource = data.getString("notificationSource");
            }
            boolean isCareCompanionPush = StringUtils.areEqual(notificationSource, "CareCompanion");
            // The main category is the text before the first '#', e.g. "VirtualCare#Tasks" gives
            // "VirtualCare"; an empty source gives an empty category.
            String notificationSourceMainCategory = notificationSource.split("#")[0];
            if (StringUtils.areEqual(notificationSourceMainCategory, "VirtualCare") ||
                    isCareCompanionPush) {
                // Companion listeners are told before any notification is posted, whichever kind
                // is posted.
                Intent intent = new Intent(RECEIVED_COMPANION_NOTIFICATION);
                sendBroadcastToLocalBroadcastManager(intent);

                // Tasks sources and CareCompanion pushes become to-do notifications, which never
                // carry debug data.
                if (StringUtil.containsToken(notificationSource, "#", "Tasks", false) ||
                        isCareCompanionPush) {
                    sendToDoNotification(messageTitle, alert, pushNotificationId, notificationId, OrgId);
                } else {
                    sendNotification(messageTitle, alert, pushNotificationId, notificationId, OrgId, getDebugRequest(data));
                }
            } else {
                sendNotification(messageTitle, alert, pushNotificationId, notificationId, OrgId, getDebugRequest(data));
            }
        } catch (JSONException e) {
            // Parse and lookup errors are only logged, and the message is then dropped.
            Log.e("JSONException", e.toString());
        }
        catch (Exception e) {
            Log.e("PayloadException", e.toString());
        }
    }

    private PushNotificationDeepLinkLoader.DeepLinkRequest getDebugRequest(JSONObject data) {
        // The component is looked up on each call. When it is present and online, null is returned
        // without reading any debug keys.
        IApplicationComponentAPI application = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (application == null || application.isOffline()) {
            try {
                if (!data.isNull("DEBUG_url")) {
                    String debugDeepLinkUrl = data.getString("DEBUG_url");
                    // getString throws if DEBUG_focusWPR is absent; that is caught below, and null
                    // is returned.
                    String debugWpr= data.getString("DEBUG_focusWPR");
                    // The failure flag defaults to "0", and only the exact string "1" turns it on.
                    String debugFailed = "0";
                    if (!data.isNull("DEBUG_simulateFailedDetalisService")) {
                        debugFailed = data.getString("DEBUG_simulateFailedDetalisService");
                    }
                    return new PushNotificationDeepLinkLoader.DeepLinkRequest(debugDeepLinkUrl, debugWpr,
                            "1".equals(debugFailed));
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.toString());
            }
        }
        return null;
    }

    /**
     * Helper method to synchronously handle posting updates to the pushNotificationId
     * @return the current received push notification ID
     */
    private static synchronized int nextPushNotificationId() {
        // The read and the increment happen under the class lock, so concurrent callers of this
        // method get distinct numbers. The value returned is the one before the increment,
        // starting at 0: the first call returns 0 and stores 1.
        int pushNotificationId = SharedPrefs.getInt("FirebaseMessagingService#PushNotificationID", 0);
        SharedPrefs.putInt("FirebaseMessagingService#PushNotificationID", pushNotificationId + 1);
        return pushNotificationId;
    }

    /**
     * Provides JsonObject for payload.
     * @param jsonString the payload string to parse.
     */
    public JSONObject getJsonObjectPayload(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * Broadcast notification.
     * @param intent to send
     * @return sent status
     */
    public boolean sendBroadcastToLocalBroadcastManager(Intent intent) {
        // The broadcast stays inside this app's process; the result is true only if some
        // registered receiver matched the intent.
        return LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void sendNotification(String messageTitle, String alert, int pushNotificationId, String notificationId, String orgId) {
        // Posts an ordinary notification with no debug data.
        sendNotification(messageTitle, alert, pushNotificationId, notificationId, orgId, null);
    }

    public void sendToDoNotification(String messageTitle, String alert, int pushNotificationId, String notificationId, String orgId) {
        // The same fixed int value is passed on all three notification paths.
        NotificationUtil.sendToDoNotification(this, messageTitle, alert, pushNotificationId, notificationId, orgId, 1073741824);
    }

    public void sendNotification(String messageTitle, String alert, int pushNotificationId, String notificationId, String orgId,
                                 PushNotificationDeepLinkLoader.DeepLinkRequest debugRequest) {
        // A debug request switches to the debug notification, which carries the deep-link request
        // along.
        if (debugRequest != null) {
            NotificationUtil.sendDebugNotification(this, messageTitle, alert, pushNotificationId, notificationId, orgId,
                    1073741824, debugRequest);
        } else {
            NotificationUtil.sendNotification(this, messageTitle, alert, pushNotificationId, notificationId, orgId,
                    1073741824);
        }
    }

    /**
     * Returns the part of the customer ID after its last '-', or an empty string if there is none.
     *
     * @param customerId the customer identifier to trim.
     * @return the orgId portion of customerId
     */
    public static String getOrgId(String customerId) {
        String comStr = "";
        int breakIndex = customerId.lastIndexOf('-');
        // With no '-' the result is empty, e.g. "abc" gives "". A trailing '-' also gives an empty
        // result, e.g. "abc-" gives "".
        if (breakIndex >= 0) {
            comStr = customerId.substring(breakIndex + 1);
            if (StringUtils.isNullOrWhiteSpace(comStr)) {
                comStr = "";
            }
        }
        return comStr;
    }
}
