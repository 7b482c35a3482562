/*
 * Gson wrapper for the details response. The PushNotification JSON key maps onto a
 * PushNotificationDetails, which Gson leaves null when the key is absent.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushNotificationResponse {

    @SerializedName("PushNotification")
    private PushNotificationDetails pushNotification;

    public PushNotificationResponse() {}

    public PushNotificationDetails getPushNotification() {
        return pushNotification;
    }

    public PushNotificationResponse(PushNotificationDetails PushNotificationDetails) {
        this.pushNotification = PushNotificationDetails;
    }
}
