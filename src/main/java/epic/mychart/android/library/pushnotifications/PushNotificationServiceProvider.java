/*
 * Supplies the push notification details service as one lazily created instance. The default
 * implementation builds a web service but does not send it. It resolves the base URL from the user
 * or the global provider and appends a fixed path. It then sets the user agent, the authorization,
 * locale, device and website headers, the JSON processors and the notification ID parameter.
 */
package epic.mychart.android.library.pushnotifications;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class PushNotificationServiceProvider {
    private static PushNotificationService service;

    public static PushNotificationService getService() {
        // Created on the first call; every later call returns the same instance.
        if (service == null) {
            service = new DefaultPushNotificationService();
        }
        return service;
    }

    private static class DefaultPushNotificationService implements PushNotificationService {
        @Override
        public IWebService<PushNotificationResponse> getDetails(UserContext context, String pushNotificationId) {
            IWebService webService = new WebService(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String defaultUrl = null;
            // defaultUrl is always null here, so the user's Interconnect URL is used when
            // there is one, and the global provider's URL otherwise.
            if (context != null && StringUtils.isNullOrWhiteSpace(defaultUrl) && context.getUser() != null){
                defaultUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            String baseUrl = StringUtils.isNullOrWhiteSpace(defaultUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : defaultUrl;
            // The suffix is joined straight onto the base URL text before the path segment, e.g.
            // base B gives "B_2019/pushnotification/pushnotificationDetails".
            uriBuilder.encodedPath(baseUrl + "_2019").appendEncodedPath("pushnotification/pushnotificationDetails");
            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Unlike the URL step, these headers do not check context for null and need a
            // user and an organization.
            webService.setAuthorizationHeader("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor receives the context as well as the target class.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PushNotificationResponse.class, context));
            // The ID goes in as the PushNotificationID parameter; the caller must still run the
            // returned service.
            webService.addParameter("PushNotificationID", pushNotificationId);
            return webService;
        }
    }
}
