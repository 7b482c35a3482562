/*
 * Adds a patient to the organization and user of UserContext; the patient's identifier joins
 * equality, hashing and the parcel through patientId.
 */
package com.brivitra.patientengagement.core.session;

/**
 * The user looking at one patient's record.
 */
public class PatientContext extends UserContext {
    private final IPEPatient patient;

    public PatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        super(organization, user);
        this.patient = patient;
    }

    public IPEPatient getPatient() {
        return patient;
    }

    @Override
    String patientId() {
        return id(patient);
    }

    public static final Creator<PatientContext> CREATOR = creator(PatientContext.class);
}
