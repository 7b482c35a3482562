/*
 * Checks how Gson maps a server answer onto PushNotificationResponse. The DeepLinkURL, FocusWPR
 * and PushNotificationID keys of the PushNotification object fill the details, and an answer
 * without that object leaves the details null.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

public class PushNotificationResponseTest {

    @Test
    public void parsesTheServersKeys() {
        PushNotificationResponse response = new Gson().fromJson(
                "{\"PushNotification\":{\"DeepLinkURL\":\"epichttp://messages?id=4\",\"FocusWPR\":\"Z12\",\"PushNotificationID\":\"77\"}}",
                PushNotificationResponse.class);
        PushNotificationDetails details = response.getPushNotification();
        assertEquals("epichttp://messages?id=4", details.getDeepLinkUrl());
        assertEquals("Z12", details.focusWpr);
        assertEquals("77", details.pushNotificationId);
    }

    @Test
    public void anAnswerWithoutTheNotificationHasNone() {
        // Unknown keys such as Other are skipped by Gson rather than failing the parse.
        assertNull(new Gson().fromJson("{\"Other\":1}", PushNotificationResponse.class).getPushNotification());
    }
}
