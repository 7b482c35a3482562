/*
 * Puts every parameter into the URL when the connection is opened, so sendParameters has nothing
 * left to write.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A GET request with the parameters in the query string; a list parameter is repeated once per
 * item.
 */
public class GetRequestProcessor implements IWebRequestProcessor {
    @Override
    public HttpURLConnection openConnection(String url, Map<String, Object> parameters) throws IOException {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() instanceof Iterable) {
                for (Object item : (Iterable<?>) parameter.getValue()) {
                    builder.appendQueryParameter(parameter.getKey(), String.valueOf(item));
                }
            } else {
                // String.valueOf turns a null value into the text "null".
                builder.appendQueryParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connection.setRequestMethod("GET");
        return connection;
    }

    @Override
    public void sendParameters(HttpURLConnection connection, Map<String, Object> parameters) {
    }
}
