package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of token that a session holds for web service calls.
 */
public enum TokenType {
    /**
     * The only kind, so every session token is of this kind.
     */
    MyChart
}
