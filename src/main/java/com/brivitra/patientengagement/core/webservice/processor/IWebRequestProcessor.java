package com.brivitra.patientengagement.core.webservice.processor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Writes a request: opens the connection for the URL and parameters, then, once the headers are
 * set, sends whatever the parameters put in the body.
 */
public interface IWebRequestProcessor {
    HttpURLConnection openConnection(String url, Map<String, Object> parameters) throws IOException;

    /**
     * Called after the caller has set the headers. Writing a body commits the request, so no
     * header may follow.
     */
    void sendParameters(HttpURLConnection connection, Map<String, Object> parameters) throws IOException;
}
