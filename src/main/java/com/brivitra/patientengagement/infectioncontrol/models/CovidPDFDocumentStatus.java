package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * The state of the patient's COVID-19 vaccine record document on the server.
 */
public enum CovidPDFDocumentStatus {
    /**
     * No document exists on the server yet.
     */
    DocumentNotGenerated,
    DocumentGenerating,
    DocumentGenerated
}
