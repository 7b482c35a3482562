/*
 * Declares medications access checks for a patient and for an encounter, and a fragment factory
 * for the encounter scope.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the medications API.
 */
public  interface IMedicationsComponentAPI extends IComponentAPI {

    ComponentAccessResult getMedicationsAccess(PatientContext patientContext);

    Fragment getEncounterMedicationsFragment(EncounterContext encounterContext, String title);

    ComponentAccessResult getEncounterMedicationsAccess(EncounterContext encounterContext);
}
