/*
 * Makes one HTTP call from the URL, headers, parameters and processors set before run. run hands
 * execute to a shared thread pool and posts either the result or the failure to the main looper.
 * execute lets the request processor open the connection, then applies the headers and an Accept
 * header from the response processor. The request processor then sends the body, the status is
 * checked, and the response processor reads the stream. With no request processor set the call is
 * a GET with its parameters in the query string.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP call: the request processor writes it, the response processor reads the answer, and the
 * listeners hear of the result on the main thread. An error status or a failed connection reaches
 * the error listener.
 */
public class WebService<T> implements IWebService<T> {
    /**
     * One cached pool is shared by every instance; it creates threads as needed and reuses idle
     * ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final boolean isPublic;
    /**
     * Keeps insertion order, and setting a name again replaces its value; null values are skipped
     * when the request is made.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Insertion order carries into the query string or JSON body, and a repeated name replaces the
     * earlier value.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private String url;
    private IWebRequestProcessor requestProcessor = new GetRequestProcessor();
    /**
     * With none set, no Accept header is sent and execute returns null.
     */
    private IWebResponseProcessor<T> responseProcessor;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;

    /**
     * @param isPublic true for a service that is called without a login session
     */
    public WebService(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
    }

    @Override
    public void setAuthorizationHeader(String value) {
        headers.put("Authorization", value);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void setRequestProcessor(IWebRequestProcessor processor) {
        requestProcessor = processor;
    }

    @Override
    public void setResponseProcessor(IWebResponseProcessor<T> processor) {
        responseProcessor = processor;
    }

    @Override
    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    @Override
    public IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener) {
        completeListener = listener;
        return this;
    }

    @Override
    public IWebService<T> setErrorListener(OnWebServiceErrorListener listener) {
        errorListener = listener;
        return this;
    }

    @Override
    public void run() {
        // The handler is bound to the main looper rather than the calling thread, so run may be
        // called from any thread.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                T result = execute();
                // The listener field is read when the post runs, so a listener set on the main
                // thread after run but before the answer is still called.
                main.post(() -> {
                    if (completeListener != null) {
                        completeListener.onWebServiceComplete(result);
                    }
                });
            } catch (WebServiceFailedException e) {
                main.post(() -> {
                    if (errorListener != null) {
                        errorListener.onWebServiceError(e);
                    }
                });
            }
        });
    }

    /**
     * The organizations besides the one asked whose data the answer holds, as its response
     * processor read them; empty before the answer.
     */
    public List<PEOrganizationInfo> getOrganizations() {
        // Delegates to the response processor, which reports what the last answer it read held;
        // empty when none is set.
        return responseProcessor == null ? Collections.emptyList() : responseProcessor.getOrganizations();
    }

    /**
     * Makes the call on the current thread and returns what the response processor read.
     */
    public T execute() throws WebServiceFailedException {
        // Declared outside the try so that finally can disconnect it on every path.
        HttpURLConnection connection = null;
        try {
            connection = requestProcessor.openConnection(url, parameters);
            // Headers must be set before sendParameters, because writing the body connects and
            // fixes the headers.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Set after the custom headers, so it replaces an Accept added through addHeader.
            if (responseProcessor != null && responseProcessor.getContentType() != null) {
                connection.setRequestProperty("Accept", responseProcessor.getContentType());
            }
            requestProcessor.sendParameters(connection, parameters);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, fails with the message "HTTP 404 from"
            // and the URL; being a WebServiceFailedException it passes the catch below unchanged,
            // as does one thrown by processResponse.
            if (status < 200 || status >= 300) {
                throw new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, "HTTP " + status + " from " + url, null);
            }
            // The stream is closed before finally disconnects the connection.
            try (InputStream in = connection.getInputStream()) {
                return responseProcessor == null ? null : responseProcessor.processResponse(in, connection.getHeaderFields());
            }
        } catch (IOException | RuntimeException e) {
            // I/O failures such as an unreachable host, and runtime errors from the processors,
            // become WebUnknownError with the original as cause; a null message becomes the text
            // "null".
            throw new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, String.valueOf(e.getMessage()), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
