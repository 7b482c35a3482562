/*
 * Builds, but does not run, the two web service requests the component makes: the current-context
 * fetch and the badge count. Each one gets its URL, authorization header, locale, device and
 * website-name headers, JSON processors and request parameters. The base URL comes from the most
 * specific context that has one, falling back to the provider default. A suffix is then appended
 * to that base, followed by a path that carries the patient index. The holder creates a
 * DefaultWebServiceFactory on the first getInstance and hands back that same factory afterwards.
 */
package com.brivitra.patientengagement.mychartnow;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public class MyChartNowWebServiceHolder {

    private static MyChartNowWebServiceFactory instance;

    public static MyChartNowWebServiceFactory getInstance() {
        if (instance == null) {
            instance = new DefaultWebServiceFactory();
        }
        return instance;
    }

    private static class DefaultWebServiceFactory implements MyChartNowWebServiceFactory {

        @Override
        public IWebService<NowInfo> getCurrentContextService(PatientContext patientContext, boolean includeNonOriginalFeatures) {

            IWebService<NowInfo> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            // Base URL fallback order is patient, then user, then the UrlProvider default; a null
            // or empty URL counts as missing at each step.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The suffix is joined to the base itself before the path is added. Example: base
            // api/svc with patient index 5 gives api/svc_2018/5/Now/GetCurrentContext, because
            // Uri.Builder inserts the separating slash.
            builder.encodedPath(baseUrl + "_2018");
            String urlString = "{PatientIndex}/Now/GetCurrentContext";
            // The placeholder is filled only for patients that implement IPEPatientIndex;
            // otherwise the literal {PatientIndex} stays in the path.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                urlString = urlString.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            builder.appendEncodedPath(urlString);
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The token here is taken from the user only, while the badge request below prefers
            // the patient's token.
            webService.setAuthorizationHeader("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON response is parsed into NowInfo, and the patient context is handed to the
            // response processor.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NowInfo.class, patientContext));
            // Sent as a request parameter; fetchNowInfo always passes true.
            webService.addParameter("IncludeNonOriginalFeatures", includeNonOriginalFeatures);

            return webService;
        }

        @Override
        public IWebService<BadgeCount> getBadgeCountService(String name, EncounterContext encounterContext, String encounterContactSerial, String encounterUci) {
            IWebService<BadgeCount> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    // The badge request looks for a URL on the encounter first, then the patient,
                    // then the user, and finally the provider default.
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // Same base resolution as above but with the _2019 suffix and the GetBadgeCount path.
            builder.encodedPath(baseUrl + "_2019");
            String urlString = "{PatientIndex}/Now/GetBadgeCount";
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                urlString = urlString.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());
            }
            builder.appendEncodedPath(urlString);
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The patient's token is preferred; the user's token is used when the patient's is
            // null or empty.
            String token = encounterContext.getPatient().getToken(TokenType.MyChart);
            if (StringUtils.isNullOrEmpty(token)) {
                token = encounterContext.getUser().getToken(TokenType.MyChart);
            }
            webService.setAuthorizationHeader("MyChart " + token);
            webService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, BadgeCount.class, encounterContext));
            // The request names the badge and identifies the encounter by the contact serial and
            // UCI values passed in.
            webService.addParameter("Name", name);
            webService.addParameter("NowEncounterCSN", encounterContactSerial);
            webService.addParameter("NowEncounterUCI", encounterUci);

            return webService;
        }
    }
}
