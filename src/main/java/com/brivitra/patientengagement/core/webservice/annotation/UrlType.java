package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of web service base URL.
 */
public enum UrlType {
    /**
     * The key under which UrlProvider holds the server URL that isExternalUrl always allows.
     */
    Interconnect
}
