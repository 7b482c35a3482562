/*
 * A patient context that also holds one visit, which can be null; its id joins the ids a context
 * keeps.
 */
package com.brivitra.patientengagement.core.session;

/**
 * A patient's record during one of their visits.
 */
public class EncounterContext extends PatientContext {
    private final IPEEncounter encounter;

    public EncounterContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        super(organization, user, patient);
        this.encounter = encounter;
    }

    public IPEEncounter getEncounter() {
        return encounter;
    }

    /**
     * The organization whose server holds the visit.
     */
    public IPEOrganization getEncounterSession() {
        // The visit is read from the same organization as the patient's record.
        return getOrganization();
    }

    @Override
    String encounterId() {
        // A null encounter gives a null id.
        return encounter == null ? null : encounter.getIdentifier();
    }

    public static final Creator<EncounterContext> CREATOR = creator(EncounterContext.class);
}
