package com.brivitra.patientengagement.core.session;

/**
 * A patient's record during a hospital stay, seen from the bedside.
 */
public class BedsideContext extends EncounterContext {
    public BedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        super(organization, user, patient, encounter);
    }

    /**
     * Parceling rebuilds a BedsideContext, not its parent class, through this creator.
     */
    public static final Creator<BedsideContext> CREATOR = creator(BedsideContext.class);
}
