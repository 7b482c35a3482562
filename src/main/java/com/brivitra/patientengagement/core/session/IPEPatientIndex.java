package com.brivitra.patientengagement.core.session;

/**
 * A patient known by its position in the session's patient list, which the web service paths use.
 */
public interface IPEPatientIndex {
    /**
     * A position in a list, so it changes when the list changes; don't keep it past that list.
     */
    int getPatientIndex();
}
