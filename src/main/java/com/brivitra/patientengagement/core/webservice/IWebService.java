package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * One call to a web service: where it goes, how the request is written and the answer read, and who
 * hears of the result.
 */
public interface IWebService<T> {
    /**
     * The full URL of the call. A GET processor adds the parameters to its query.
     */
    void setUrl(String url);

    void setUserAgent(String userAgent);

    /**
     * The whole value of the Authorization header, for example "MyChart " followed by the token.
     */
    void setAuthorizationHeader(String value);

    /**
     * Any header; in WebService a second value under the same name replaces the first.
     */
    void addHeader(String name, String value);

    void setRequestProcessor(IWebRequestProcessor processor);

    void setResponseProcessor(IWebResponseProcessor<T> processor);

    /**
     * A request parameter; the request processor decides how it is sent.
     */
    void addParameter(String name, Object value);

    /**
     * Both setters return the service, so the listeners can be set in one chain before run.
     */
    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener);

    IWebService<T> setErrorListener(OnWebServiceErrorListener listener);

    /**
     * Sends the request in the background; the listeners are called on the main thread.
     */
    void run();
}
