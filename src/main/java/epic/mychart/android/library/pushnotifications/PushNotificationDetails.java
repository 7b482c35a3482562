/*
 * Gson model of one push notification's details, mapping the DeepLinkURL, FocusWPR and
 * PushNotificationID JSON keys onto public fields.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushNotificationDetails implements Serializable {

    @SerializedName("DeepLinkURL")
    public String deepLinkUrl;
    @SerializedName("FocusWPR")
    public String focusWpr;
    @SerializedName("PushNotificationID")
    public String pushNotificationId;

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }
}
