/*
 * Builds the care team web service calls as configured WebService objects, which the caller still
 * has to run. Each public method starts from one shared builder that picks the base URL, puts the
 * version and patient index in the path, and sets the session headers and JSON processing; the
 * method then adds its own parameters. A single implementation without fields is created once and
 * handed out by getInstance.
 */
package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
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

/**
 * Gives the care team service, which calls the patient's server as the logged-in user.
 */
public class CareTeamServiceFactory {
    /**
     * Created when the class loads; the implementation has no fields, so one instance serves every
     * caller.
     */
    private static final CareTeamService instance = new DefaultCareTeamService();

    /**
     * Private so the class is only used through the shared instance.
     */
    private CareTeamServiceFactory() {
    }

    public static CareTeamService getInstance() {
        return instance;
    }

    private static class DefaultCareTeamService implements CareTeamService {
        @Override
        public IWebService<CareTeamResponse> getCareTeam(PatientContext patientContext) {
            // Always built for the _2019 version; only an encounter context that actually has an
            // encounter adds its CSN, so a plain patient context, or an encounter context with no
            // encounter, asks without one.
            WebService<CareTeamResponse> service = create(patientContext, "_2019", "CareTeam/GetCareTeam", CareTeamResponse.class);
            if (patientContext instanceof EncounterContext && ((EncounterContext) patientContext).getEncounter() != null) {
                service.addParameter("EncounterCSN", ((EncounterContext) patientContext).getEncounter().getIdentifier());
            }
            return service;
        }

        @Override
        public IWebService<ProviderStatusResponse> updateProviderStatus(PatientContext patientContext, String providerId, ProviderCareTeamStatus status) {
            WebService<ProviderStatusResponse> service = create(patientContext, "_2019", "CareTeam/UpdateProviderStatus", ProviderStatusResponse.class);
            service.addParameter("ProviderID", providerId);
            // Sent as the constant's name, "NoStatus" or "Hidden"; a null status throws here.
            service.addParameter("Status", status.name());
            return service;
        }

        @Override
        public IWebService<ProviderBioResponse> getProviderBioV2(EncounterContext encounterContext, String patientIdentifier, String patientId, String providerId) {
            // The 2019 version adds the patient identifier and, when the context has an encounter,
            // its CSN and UCI on top of the shared patient and provider ids.
            WebService<ProviderBioResponse> service = bioService(encounterContext, "_2019", patientId, providerId);
            service.addParameter("PatientIdentifier", patientIdentifier);
            if (encounterContext.getEncounter() != null) {
                service.addParameter("EncounterCSN", encounterContext.getEncounter().getIdentifier());
                service.addParameter("EncounterUCI", encounterContext.getEncounter().getUci());
            }
            return service;
        }

        @Override
        public IWebService<ProviderBioResponse> getProviderBio(EncounterContext encounterContext, String patientIdentifier, String patientId, String providerId) {
            // The 2017 version sends only the shared patient and provider ids.
            return bioService(encounterContext, "_2017", patientId, providerId);
        }

        private static WebService<ProviderBioResponse> bioService(EncounterContext encounterContext, String version, String patientId, String providerId) {
            WebService<ProviderBioResponse> service = create(encounterContext, version, "CareTeam/GetProviderBio", ProviderBioResponse.class);
            service.addParameter("PatientID", patientId);
            service.addParameter("ProviderID", providerId);
            return service;
        }

        /**
         * A JSON call to the service path of the patient's server (its URL, or else the user's,
         * or else the default one) below the version suffix, with the user's session headers.
         */
        private static <T> WebService<T> create(PatientContext patientContext, String version, String path, Class<T> responseType) {
            // A patient that gives null or an empty URL falls back to the user's URL, and then to
            // UrlProvider's default; a restricted-access patient gives its server URL plus "api".
            String baseUrl = patientContext.getPatient() == null ? null : patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The version is joined straight onto the base, then the index if the patient has one:
            // a base ending in "api" with version "_2019" and index 2 becomes
            // "api_2019/2/CareTeam/GetCareTeam", and without an index
            // "api_2019/CareTeam/GetCareTeam".
            String patientIndex = patientContext.getPatient() instanceof IPEPatientIndex ? ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/" : "";
            WebService<T> service = new WebService<>(false);
            service.setUrl(baseUrl + version + "/" + patientIndex + path);
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The user's session token goes into the Authorization header after a fixed scheme
            // word; the user is read unconditionally from here on, so a null user throws.
            service.setAuthorizationHeader("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            // The organization is also read unconditionally, so a context without one throws here.
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON response is parsed into the requested response class, with the patient
            // context passed along to the processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseType, patientContext));
            return service;
        }
    }
}
