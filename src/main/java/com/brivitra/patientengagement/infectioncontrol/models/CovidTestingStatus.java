package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * The server's COVID-19 testing status of a patient or of one test result.
 */
public enum CovidTestingStatus {
    /**
     * CovidStatusFormatter shows null and Unknown alike as unknown status.
     */
    Unknown,
    Pending,
    NotDetected,
    Detected
}
