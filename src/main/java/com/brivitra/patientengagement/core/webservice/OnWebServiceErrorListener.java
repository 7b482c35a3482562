/*
 * Receives a failed call's exception on the main thread, after WebService.run.
 */
package com.brivitra.patientengagement.core.webservice;

public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException exception);
}
