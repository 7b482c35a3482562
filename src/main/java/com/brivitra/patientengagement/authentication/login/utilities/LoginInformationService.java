/*
 * Fetches two pieces of login setup over the network and hands each result to listeners supplied
 * by the caller. loadLoginConfiguration sends a GET request and parses the XML reply into a
 * LoginConfigurationFile. loadLoginInformation sends a request through the JSON request processor,
 * carrying the supported application names and optional website-name and locale headers, and maps
 * the reply onto GetLoginInformationResponse. Both static entry points build their request through
 * a lazily created shared instance, attach listeners, then call run. A null parsed result is
 * reported as a failure rather than passed on as a success.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.util.Xml;

import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for loading the login configuration file and the /getLoginInformation response.
 */
public class LoginInformationService {
    /**
     * Created on the first getInstance call. The request builders are instance methods, so the
     * static entry points reach them through this object.
     */
    private static LoginInformationService instance;
    LoginInformationService(){}

    private static LoginInformationService getInstance(){
        if(instance == null){
            instance = new LoginInformationService();
        }
        return instance;
    }

    /**
     * Builds the list sent as the SupportedApplications parameter. It holds two fixed application
     * names, plus the app version when the application component API is registered and reports a
     * non-empty version. The list therefore has three entries in that case and two otherwise, and
     * a new list is built on every call.
     */
    public static List<String> getSupportedApplications(){
        List<String> result = new ArrayList<>();
        result.add("MYCHART");
        result.add("MYCHART ANDROID");
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String appVersion = null;
        if(componentAPI != null)
        {
            appVersion = componentAPI.getAppVersion();
        }
        if(!StringUtils.isNullOrEmpty(appVersion))
        {
            result.add(appVersion);
        }
        return result;
    }

    /**
     * onFailure takes no argument, so to callers a network error looks the same as an unparseable
     * or null configuration.
     */
    public interface LoginConfigurationListener {
        void onSuccess(LoginConfigurationFile loginConfigurationFile);
        void onFailure();
    }

    /**
     * Load a LoginConfigurationFile.
     *
     * @param url The URL of the login configuration file
     * @param listener The listener which gets fired when we either succeed or fail to load the login configuration file
     */
    public static void loadLoginConfiguration(String url, final LoginConfigurationListener listener){
        WebService<LoginConfigurationFile> request = getInstance().buildConfigurationRequest(url);
        request.setCompleteListener(new OnWebServiceCompleteListener<LoginConfigurationFile>() {
            @Override
            public void onWebServiceComplete(LoginConfigurationFile loginConfigurationFile) {
                // The parser returns null on XML or IO errors, so a null here means a parse
                // failure and is routed to onFailure.
                if(loginConfigurationFile == null){
                    listener.onFailure();
                }else{
                    listener.onSuccess(loginConfigurationFile);
                }
            }
        });
        request.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // The exception is dropped; the listener only learns that loading failed.
                listener.onFailure();
            }
        });
        request.run();
    }

    /**
     * Load the /getLoginInformation response and return it to the caller.
     *
     * @param baseURL The URL for the /getLoginInformation endpoint, before adding "_2021/getLoginInformation"
     * @param websiteName The website's name, sent as the X-Epic-WebsiteName header when not empty
     * @param completeListener The listener that gets called when the web service completes successfully.
     * @param errorListener The listener that gets called when the web service fails.
     */
    public static void loadLoginInformation(String baseURL, String websiteName,
                                            OnWebServiceCompleteListener<GetLoginInformationResponse> completeListener,
                                            OnWebServiceErrorListener errorListener){
        WebService<GetLoginInformationResponse> request = getInstance().buildLoginInformationRequest(baseURL);
        request.setCompleteListener(new OnWebServiceCompleteListener<GetLoginInformationResponse>() {
            @Override
            public void onWebServiceComplete(GetLoginInformationResponse getLoginInformationResponse) {
                // A null parse result is turned into a ResponseParsingError, so callers handle
                // every failure through errorListener alone and completeListener only ever gets a
                // non-null response.
                if(getLoginInformationResponse == null){
                    errorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
                }
                else{
                    completeListener.onWebServiceComplete(getLoginInformationResponse);
                }
            }
        });
        request.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                errorListener.onWebServiceError(e);
            }
        });
        request.addParameter("SupportedApplications", getSupportedApplications());
        // A null or empty website name omits the header entirely.
        if(!StringUtils.isNullOrEmpty(websiteName))
        {
            request.addHeader("X-Epic-WebsiteName", websiteName);
        }
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // The locale header is sent only when the component API that supplies the language tag is
        // registered.
        if(myChartRefComponentAPI != null) {
            request.addHeader("X-Epic-Locale", myChartRefComponentAPI.getLanguageTag(true));
        }
        request.run();
    }

    /**
     * The url is used exactly as given; the response is parsed by LoginConfigurationParser.
     */
    WebService<LoginConfigurationFile> buildConfigurationRequest(String url){
        WebService<LoginConfigurationFile> request = new WebService<>(true);
        request.setUrl(url);
        request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        request.setRequestProcessor(new GetRequestProcessor());
        request.setResponseProcessor(new LoginConfigurationParser());
        return request;
    }

    WebService<GetLoginInformationResponse> buildLoginInformationRequest(String baseURL){
        WebService<GetLoginInformationResponse> request = new WebService<>(true);
        // The suffix is appended with no separator handling. For example, a base of "abc/" becomes
        // "abc/_2021/getLoginInformation", while "abc" becomes "abc_2021/getLoginInformation".
        baseURL += "_2021/getLoginInformation";
        request.setUrl(baseURL);
        request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        request.setRequestProcessor(new JsonRequestProcessor());
        request.setResponseProcessor(new MyChartJsonResponseProcessor<>(GetLoginInformationResponse.class));
        return request;
    }

    /**
     * An inner, non-static class, so it is created from an instance, as buildConfigurationRequest
     * does.
     */
    class LoginConfigurationParser implements IWebResponseProcessor<LoginConfigurationFile> {
        @Override
        public LoginConfigurationFile processResponse(InputStream inputStream, Map<String, List<String>> map) throws WebServiceFailedException {
            LoginConfigurationFile loginConfigurationFile = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are reported as written, including
                // any prefix.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the stream itself.
                parser.setInput(inputStream, null);
                // Skips the prolog and whitespace to the root start tag, so parseXML begins
                // positioned on the root element. It throws XmlPullParserException if the first
                // significant content is not a tag.
                parser.nextTag();

                loginConfigurationFile = new LoginConfigurationFile();
                loginConfigurationFile.parseXML(parser);
            } catch(XmlPullParserException e){
                e.printStackTrace();
                return null;
            } catch(IOException e){
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both success and failure, so the stream is always closed here. A close
                // error is only printed and does not change the returned value.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return loginConfigurationFile;
        }
        @Override
        public String getContentType() {
            return null;
        }
    }
}
