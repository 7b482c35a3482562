package com.brivitra.patientengagement.infectioncontrol.listeners;

import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;

/**
 * The screen that holds a patient's COVID-19 status, which its rows ask to reload or to open the
 * vaccine questionnaire.
 */
public interface TestResultSource {
    /**
     * Opens the questionnaire in which the patient enters vaccine doses themselves.
     */
    void openVaccineQuestionnaire();

    /**
     * Shows the new status, or loads it again from the server when null.
     */
    void refresh(CovidPatientStatus newStatus);
}
