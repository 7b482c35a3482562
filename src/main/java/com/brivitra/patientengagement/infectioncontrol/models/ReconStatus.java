package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * Whether the server carried out a patient's reconciliation action.
 */
public enum ReconStatus {
    Success,
    /**
     * Failed: the server did not carry out the patient's action.
     */
    Failed
}
