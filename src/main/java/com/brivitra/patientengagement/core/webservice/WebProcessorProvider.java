/*
 * Maps the request and answer formats to processor instances. Each call returns a new processor,
 * so whatever a response processor reads from one answer is not shared with another call.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

/**
 * Picks the processors for a request and answer format.
 */
public class WebProcessorProvider {
    private WebProcessorProvider() {
    }

    public static IWebRequestProcessor getRequestProcessor(RequestFormat format) {
        // JSON is the only value and shares its branch with default, so every format gets a JSON
        // POST processor; a null format throws NullPointerException at the switch.
        switch (format) {
            case JSON:
            default:
                return new JsonRequestProcessor();
        }
    }

    /**
     * @param context the session the answer belongs to
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> type, UserContext context) {
        // The type is the class the JSON answer is read into; every format gets the JSON response
        // processor here.
        switch (format) {
            case JSON:
            default:
                return new MyChartJsonResponseProcessor<>(type);
        }
    }
}
