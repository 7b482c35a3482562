/*
 * A patient record the user can open, with its ids, its web service addresses and its tokens.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A patient whose record the user can open.
 */
public interface IPEPatient extends IPEPerson {
    String getWPRID();

    String getPatientId();

    String getNowContextId();

    String getWebServiceUrl(UrlType type);

    String getToken(TokenType tokenType);
}
