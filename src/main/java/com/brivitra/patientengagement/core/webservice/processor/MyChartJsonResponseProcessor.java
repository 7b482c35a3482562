/*
 * Turns a web service's response body into an object of the class given at construction. Gson
 * reads the stream as UTF-8 JSON, and a malformed body becomes a WebServiceFailedException of type
 * ResponseParsingError that carries the parser's message and cause.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON answer into the given class with Gson.
 */
public class MyChartJsonResponseProcessor<T> implements IWebResponseProcessor<T> {
    private final Class<T> type;

    public MyChartJsonResponseProcessor(Class<T> type) {
        this.type = type;
    }

    @Override
    public T processResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException {
        try {
            // The headers are not read, and the reader is not closed here.
            return new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e.getMessage(), e);
        }
    }

    @Override
    public String getContentType() {
        // The content type that this processor expects from the server.
        return "application/json";
    }
}
