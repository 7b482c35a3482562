/*
 * Receives a call's result on the main thread, after WebService.run.
 */
package com.brivitra.patientengagement.core.webservice;

public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T result);
}
