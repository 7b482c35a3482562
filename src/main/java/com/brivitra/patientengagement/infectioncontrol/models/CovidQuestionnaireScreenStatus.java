package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * The outcome of a scored COVID-19 screening questionnaire.
 */
public enum CovidQuestionnaireScreenStatus {
    /**
     * No scored questionnaire result exists for the patient.
     */
    NotScreened,
    ScreenedLowRisk,
    ScreenedHighRisk
}
