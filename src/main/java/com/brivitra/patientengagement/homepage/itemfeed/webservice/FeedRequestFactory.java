/*
 * A single shared instance builds the web services that the home page and its feed call. Every
 * request goes through build. It picks a base address and a token, preferring the patient's over
 * the user's, and adds the user agent, authorization, locale, device and website headers, plus
 * JSON processing. contextFor picks the user or patient context from the person whose home page it
 * is. Action requests report their outcome to the registered action listeners, so a listener hears
 * only about actions that finish while it is registered.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the home page's web requests, below the "_2019" services of the record they are for.
 */
public class FeedRequestFactory {

    /**
     * Hears how the actions sent to the server went, on the main thread.
     */
    public interface ActionListener {
        void onActionComplete(ActionRequest request);

        void onActionFailed(ActionRequest request, WebServiceFailedException exception);
    }

    private static final FeedRequestFactory instance = new FeedRequestFactory();

    /**
     * Shared by all action requests; each completion or failure goes to the listeners registered
     * at that moment.
     */
    private final List<ActionListener> actionListeners = new ArrayList<>();

    public static FeedRequestFactory getInstance() {
        return instance;
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    /**
     * The request for the person's home page: quick links, menus and feed.
     */
    public IWebService<HomePageResponse> buildHomePageService(IPEPerson owner) {
        return build(contextFor(owner), "homepage/GetHomePage", HomePageResponse.class);
    }

    /**
     * A runnable that sends the action to the server in the background; the action listeners hear
     * how it went.
     */
    public Runnable buildActionRunnable(UserContext userContext, final ActionRequest request) {
        // The request is built and its parameters set now, but nothing is sent until the returned
        // runnable runs.
        IWebService<JsonElement> service = build(userContext, "homepage/feed/action", JsonElement.class);
        service.addParameter("TopicId", request.getTopicId());
        service.addParameter("OrganizationId", request.getOrganizationId());
        service.addParameter("ActionId", request.getActionId());
        service.addParameter("ItemId", request.getItemId());
        service.addParameter("AuditId", request.getAuditId());
        service.addParameter("AuditExtras", request.getAuditExtras());
        service.setCompleteListener(result -> {
            // Looping over a copy lets a listener remove itself, or add another, from inside its
            // callback without changing the list being looped over.
            for (ActionListener listener : new ArrayList<>(actionListeners)) {
                listener.onActionComplete(request);
            }
        });
        service.setErrorListener(exception -> {
            for (ActionListener listener : new ArrayList<>(actionListeners)) {
                listener.onActionFailed(request, exception);
            }
        });
        return service::run;
    }

    /**
     * A post to an action's launch URI, which is relative to the services of the owner's record.
     */
    public <T> IWebService<T> buildLaunchUriService(IPEPerson owner, String launchUri, Class<T> type) {
        // The launch URI is appended as a path after the services prefix and the patient index, so
        // it has to be relative.
        return build(contextFor(owner), launchUri, type);
    }

    /**
     * The context that requests for the owner's home page are made in: the session's first user,
     * looking at the owner's record when the owner is a patient.
     */
    public UserContext contextFor(IPEPerson owner) {
        ContextProvider provider = ContextProvider.getInstance();
        ContextProvider.OrganizationSession session = provider.getSession();
        // Relies on the session having at least one user; the first user is the one used.
        UserContext userContext = provider.getUserContext(session.getOrganization(), session.getUsers().get(0));
        if (owner instanceof IPEPatient) {
            // For a patient owner, the patient context keeps the first user and the organization
            // but points at the owner's record. build then prefers that record's address and
            // token.
            return provider.getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) owner);
        }
        return userContext;
    }

    private <T> IWebService<T> build(UserContext context, String path, Class<T> type) {
        IWebService<T> webService = new WebService<>(false);
        IPEPatient patient = context instanceof PatientContext ? ((PatientContext) context).getPatient() : null;
        // The base address falls back from the patient's to the user's and then to the app
        // default. Each step is taken only when the previous address is null or empty.
        String baseUrl = patient == null ? null : patient.getWebServiceUrl(UrlType.Interconnect);
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
        }
        // Only a patient with an index adds a segment. Base "B", index 2 and path
        // "homepage/GetHomePage" give "B_2019/2/homepage/GetHomePage"; without an index the result
        // is "B_2019/homepage/GetHomePage". The base is joined as it is, with no slash added.
        String index = patient instanceof IPEPatientIndex ? ((IPEPatientIndex) patient).getPatientIndex() + "/" : "";
        webService.setUrl(baseUrl + "_2019/" + index + path);
        // The token falls back the same way, from the patient's token to the user's.
        String token = patient == null ? null : patient.getToken(TokenType.MyChart);
        if (StringUtils.isNullOrEmpty(token)) {
            token = context.getUser().getToken(TokenType.MyChart);
        }
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        webService.setAuthorizationHeader("MyChart " + token);
        webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
        webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
        webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response processor is given the target type and the context, so replies are parsed
        // as that type.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, type, context));
        return webService;
    }
}
