package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a successful answer into its result.
 */
public interface IWebResponseProcessor<T> {
    /**
     * Called only for a 2xx status; the caller closes the stream afterwards. An exception thrown
     * here reaches the error listener with its own type.
     */
    T processResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException;

    /**
     * The content type asked for in the Accept header, or null for any.
     */
    String getContentType();

    /**
     * The organizations besides the one asked whose data the last answer read holds; none unless
     * the processor reads them.
     */
    default List<PEOrganizationInfo> getOrganizations() {
        return Collections.emptyList();
    }
}
