package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * What the patient does with a dose that another source reported: add it to the record or not.
 */
public enum PatientReconAction {
    Accept,
    /**
     * Discard leaves the reported dose out of the patient's record.
     */
    Discard
}
