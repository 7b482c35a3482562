/*
 * Sends the parameters as one JSON object in a POST body: openConnection sets the method and
 * content type, and sendParameters writes the body once the caller has set its headers.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A POST request whose body is one JSON object holding the parameters.
 */
public class JsonRequestProcessor implements IWebRequestProcessor {
    @Override
    public HttpURLConnection openConnection(String url, Map<String, Object> parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Needed before getOutputStream can be used for the body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    @Override
    public void sendParameters(HttpURLConnection connection, Map<String, Object> parameters) throws IOException {
        // Closing the stream ends the body before the caller reads the response code.
        try (OutputStream out = connection.getOutputStream()) {
            // Gson writes the map's entries in its iteration order, for example {"a":1,"b":"x"},
            // encoded as UTF-8 to match the charset given in Content-Type.
            out.write(new Gson().toJson(parameters).getBytes(StandardCharsets.UTF_8));
        }
    }
}
