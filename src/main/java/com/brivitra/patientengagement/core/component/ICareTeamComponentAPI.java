/*
 * Declares care team access checks and fragment factories at two scopes, a patient and a single
 * encounter. Each ComponentAccessResult getter pairs with the fragment getters of its scope, and
 * the encounter scope offers a second fragment getter that also takes an id.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the care team API.
 */
public interface ICareTeamComponentAPI extends IComponentAPI {

    ComponentAccessResult getPatientCareTeamAccess( PatientContext patientContext);

    ComponentAccessResult getEncounterCareTeamAccess( EncounterContext encounterContext);

    Fragment getCareTeamFragment(PatientContext patCtx, String title);

    Fragment getCareTeamFragmentForEncounter(EncounterContext encounterContext, String title);

    Fragment getEncounterCareTeamFragment(EncounterContext encounterContext, String id, String title);
}
