/*
 * Declares the one request that fetches a push notification's details by ID. Its response parses
 * into PushNotificationResponse.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface PushNotificationService {

    @WebRequest
    IWebService<PushNotificationResponse> getDetails(@Context UserContext context, String pushNotificationId);
}
