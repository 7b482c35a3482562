package com.brivitra.patientengagement.core.webservice;

/**
 * WebService.execute itself only raises WebUnknownError.
 */
public enum WebServiceExceptionType {
    /**
     * The server could not be reached or answered with an error status.
     */
    WebUnknownError,
    /**
     * The answer arrived but could not be read.
     */
    ResponseParsingError
}
