package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * The logged-in user.
 */
public interface IPEUser extends IPEPerson {
    String getDeviceId();

    String getAppId();

    String getLocale();

    String getUsername();

    /**
     * The user's own patient record, or null when the user is not a patient.
     */
    IPEPatient getPatient();

    String getWebServiceUrl(UrlType type);

    /**
     * Tokens are kept per TokenType. getToken reads one type, and updateToken sets a new ticket
     * for the type it is given.
     */
    String getToken(TokenType tokenType);

    void updateToken(String ticket, TokenType tokenType);

    boolean isInMaintenanceMode();

    boolean canAccessCovidStatus();
}
