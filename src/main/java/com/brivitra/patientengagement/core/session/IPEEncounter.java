package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A hospital or clinic visit of a patient.
 */
public interface IPEEncounter {
    /**
     * Matched by ContextProvider.find; an encounter without one never matches.
     */
    String getIdentifier();

    String getUci();

    String getWebServiceUrl(UrlType type);
}
