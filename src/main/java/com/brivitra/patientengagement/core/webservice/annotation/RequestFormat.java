/*
 * Request formats; WebProcessorProvider turns JSON into a JSON POST request.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

public enum RequestFormat {
    JSON
}
