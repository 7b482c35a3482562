/*
 * Builds ready-to-run WebService objects for the patient's COVID-19 endpoints. Each public method
 * calls one of the two private create overloads and then adds its own request parameters. create
 * picks the base URL and the token from the patient first, then the user, and for the URL finally
 * a default. It then adds "_2021", the patient index and the endpoint path, and sets the headers,
 * JSON request processing and the response processor. Each call returns a new service that the
 * caller must give listeners and run.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.infectioncontrol.models.BarcodeInfo;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionRequest;
import com.brivitra.patientengagement.infectioncontrol.models.ReconciliationResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the patient's COVID-19 web services: JSON posts to
 * {base}_2021/{PatientIndex}/covid/..., with the session's token.
 */
public class VaccineWebServiceFactory {
    /**
     * The factory has no fields, so this one shared instance serves every caller.
     */
    private static final VaccineWebServiceFactory instance = new VaccineWebServiceFactory();

    public static VaccineWebServiceFactory getInstance() {
        return instance;
    }

    /**
     * The patient's vaccine and testing status; the answer's other organizations go to
     * {@link WebService#getOrganizations()}.
     */
    public WebService<CovidPatientStatus> createCovidStatus(PatientContext patientContext, String platform,
                                                            boolean includeVaccines, boolean includeTestResults) {
        // Each status service gets its own CovidStatusProcessor, so the organizations it collects
        // belong to this service's answer alone.
        WebService<CovidPatientStatus> webService = create(patientContext, "covid/status", new CovidStatusProcessor());
        webService.addParameter("Platform", platform);
        webService.addParameter("IncludeVaccines", includeVaccines);
        webService.addParameter("IncludeTestResults", includeTestResults);
        return webService;
    }

    /**
     * The barcode images of the patient's vaccines and test results since the given dates.
     */
    public WebService<BarcodeInfo> createBarcodes(PatientContext patientContext, boolean includeLearnMoreLink,
                                                  boolean includeVaccines, String oldestVaccineDate,
                                                  boolean includeTestResults, String testResultsDate) {
        // Only the barcode call sends the learn-more flag; the record selection is shared with
        // health cards.
        WebService<BarcodeInfo> webService = create(patientContext, "covid/barcodes", BarcodeInfo.class);
        webService.addParameter("IncludeLearnMoreLink", includeLearnMoreLink);
        addRecordsSince(webService, includeVaccines, oldestVaccineDate, includeTestResults, testResultsDate);
        return webService;
    }

    /**
     * The patient's health cards for the vaccines and test results since the given dates.
     */
    public WebService<HealthCardsResponse> createHealthCards(PatientContext patientContext, boolean includeVaccinations,
                                                             String oldestVaccineDate, boolean includeTestResults,
                                                             String mostRecentTestResultDate) {
        // Health cards take the same four record-selection parameters as barcodes, but no
        // learn-more flag.
        WebService<HealthCardsResponse> webService = create(patientContext, "covid/healthcards", HealthCardsResponse.class);
        addRecordsSince(webService, includeVaccinations, oldestVaccineDate, includeTestResults, mostRecentTestResultDate);
        return webService;
    }

    /**
     * Which records a barcode or health card covers: the vaccines from one date, the test results
     * from another.
     */
    private static void addRecordsSince(WebService<?> webService, boolean includeVaccines, String oldestVaccineDate,
                                        boolean includeTestResults, String testResultsDate) {
        // All four parameters are always added, even when an include flag is false; the date
        // strings are passed through unchanged.
        webService.addParameter("IncludeVaccines", includeVaccines);
        webService.addParameter("OldestVaccineDate", oldestVaccineDate);
        webService.addParameter("IncludeTestResults", includeTestResults);
        webService.addParameter("TestResultsDate", testResultsDate);
    }

    /**
     * Asks the clinic to update the patient's vaccines (submitUpdateRequest), or starts or follows
     * a query of the registries and a sync from the linked organizations.
     *
     * @param startQuery true to start a query that is not running; false only follows one
     */
    public WebService<QueryAndSyncResponse> getQueryAndSyncService(PatientContext patientContext, boolean submitUpdateRequest,
                                                                   boolean syncH2GVaccines, boolean queryRegistry, boolean startQuery,
                                                                   List<QueryAndSyncOrganizationInfo> syncOrganizations,
                                                                   boolean hasSyncDisabledOrganizations) {
        // A null organization list still sends SyncOrganizationIDs, as an empty list.
        WebService<QueryAndSyncResponse> webService = create(patientContext, "covid/queryandsync", QueryAndSyncResponse.class);
        List<String> organizationIds = new ArrayList<>();
        if (syncOrganizations != null) {
            // Each organization adds its ID in list order, and duplicates are kept.
            for (PEOrganizationInfo organization : syncOrganizations) {
                organizationIds.add(organization.getOrganizationID());
            }
        }
        webService.addParameter("SubmitUpdateRequest", submitUpdateRequest);
        webService.addParameter("SyncH2GVaccines", syncH2GVaccines);
        webService.addParameter("QueryRegistry", queryRegistry);
        webService.addParameter("StartQuery", startQuery);
        webService.addParameter("SyncOrganizationIDs", organizationIds);
        webService.addParameter("HasSyncDisabledOrganizations", hasSyncDisabledOrganizations);
        return webService;
    }

    /**
     * Asks the clinic to update the patient's vaccines (submitUpdateRequest), or starts or follows
     * a query of the registries, for servers without H2G sync.
     */
    public WebService<QueryInfoResponse> getRegistryQueryService(PatientContext patientContext, boolean submitUpdateRequest) {
        // Only the submit flag is sent; the other options of the query-and-sync call have no
        // counterpart here.
        WebService<QueryInfoResponse> webService = create(patientContext, "covid/registryquery", QueryInfoResponse.class);
        webService.addParameter("SubmitUpdateRequest", submitUpdateRequest);
        return webService;
    }

    /**
     * Adds a reported dose to the patient's record or discards it; the answer holds the new status.
     */
    public WebService<ReconciliationResult> createReconciliationAction(PatientContext patientContext, ReconActionRequest request) {
        // The whole request object goes under a single "Request" parameter for the JSON request
        // processor to serialize.
        WebService<ReconciliationResult> webService = create(patientContext, "covid/reconcile", ReconciliationResult.class);
        webService.addParameter("Request", request);
        return webService;
    }

    /**
     * Services that need no extra data from the answer get the provider's generic JSON processor
     * for the result class, bound to this patient context.
     */
    private <T> WebService<T> create(PatientContext patientContext, String path, Class<T> type) {
        return create(patientContext, path, WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, type, patientContext));
    }

    private <T> WebService<T> create(PatientContext patientContext, String path, IWebResponseProcessor<T> processor) {
        WebService<T> webService = new WebService<>(false);
        // The patient's own URL and token win over the user's, as a restricted-access session
        // holds only the patient's.
        String baseUrl = patientContext.getPatient() == null ? null : patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
        // The URL is resolved in order: the patient's, then the user's when the patient's is null
        // or empty, then the default below.
        if (StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null) {
            baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
        }
        // The index is 0 when there is no patient or the patient does not implement
        // IPEPatientIndex, since instanceof is false for null.
        int patientIndex = patientContext.getPatient() instanceof IPEPatientIndex
                ? ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() : 0;
        // "_2021" joins the last segment of the base rather than forming a new one. For example,
        // base B with index 3 and "covid/status" gives B_2021/3/covid/status. appendEncodedPath
        // keeps the slash, so the path stays two segments.
        webService.setUrl(Uri.parse(baseUrl + "_2021").buildUpon().appendPath(String.valueOf(patientIndex))
                .appendEncodedPath(path).build().toString());
        // The patient's token is used first, and the user's token only when the patient's is null
        // or empty.
        String token = patientContext.getPatient() == null ? null : patientContext.getPatient().getToken(TokenType.MyChart);
        if (StringUtils.isNullOrEmpty(token)) {
            token = patientContext.getUser().getToken(TokenType.MyChart);
        }
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // The header value is the scheme name, a space, then the resolved token.
        webService.setAuthorizationHeader("MyChart " + token);
        webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
        webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
        webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
        // Requests are encoded as JSON; the response processor was chosen by the calling overload.
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        webService.setResponseProcessor(processor);
        return webService;
    }

    /**
     * Reads the status, and the organizations besides the patient's own that its data comes from
     * (the answer's "Organizations").
     */
    private static class CovidStatusProcessor implements IWebResponseProcessor<CovidPatientStatus> {
        /**
         * Starts empty so that a caller asking before any answer gets an empty list, never null.
         */
        private List<PEOrganizationInfo> organizations = Collections.emptyList();

        @Override
        public CovidPatientStatus processResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException {
            try {
                // The whole answer is read as one JSON object; a top-level value that is not an
                // object throws IllegalStateException, which the catch below handles.
                JsonObject answer = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonObject();
                Gson gson = new Gson();
                List<PEOrganizationInfo> found = new ArrayList<>();
                // An answer without "Organizations" yields an empty list.
                if (answer.has("Organizations")) {
                    for (JsonElement organization : answer.getAsJsonArray("Organizations")) {
                        found.add(gson.fromJson(organization, PEOrganizationInfo.class));
                    }
                }
                // The field is replaced only after every entry has parsed, so a failure partway
                // keeps the earlier list.
                organizations = found;
                // The same parsed object is converted again into the status itself.
                return gson.fromJson(answer, CovidPatientStatus.class);
            } catch (JsonParseException | IllegalStateException e) {
                // Parse failures reach the caller as a WebServiceFailedException of type
                // ResponseParsingError, with the original exception as its cause.
                throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e.getMessage(), e);
            }
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public List<PEOrganizationInfo> getOrganizations() {
            return organizations;
        }
    }
}
