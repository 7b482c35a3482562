package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * The outcome of a COVID-19 screening questionnaire that is not scored.
 */
public enum CovidQuestionnaireScreenStatusNoScore {
    /**
     * Screened says only that the questionnaire was done; it gives no risk level.
     */
    NotScreened,
    Screened,
    ScreenedError
}
