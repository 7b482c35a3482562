package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * How far a patient is through the COVID-19 vaccine series, as the server counts the doses.
 */
public enum CovidVaccineStatus {
    /**
     * getStatusTitle shows null and Unknown alike as unknown status.
     */
    Unknown,
    NotStarted,
    InProgress,
    Completed
}
