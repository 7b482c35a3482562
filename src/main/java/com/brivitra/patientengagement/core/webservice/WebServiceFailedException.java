/*
 * Carries a failure kind next to the message and cause, so that listeners can branch on getType.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service call failed.
 */
public class WebServiceFailedException extends Exception {
    private final WebServiceExceptionType type;

    public WebServiceFailedException(WebServiceExceptionType type) {
        // The message defaults to the type's name, for example "ResponseParsingError", with no
        // cause.
        this(type, type.name(), null);
    }

    public WebServiceFailedException(WebServiceExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public WebServiceExceptionType getType() {
        return type;
    }
}
