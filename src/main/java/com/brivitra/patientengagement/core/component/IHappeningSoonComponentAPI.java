/*
 * Declares the happening soon access check and fragment factory, both scoped to a single
 * EncounterContext.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Interface for interacting with the happening soon API.
 */
public interface IHappeningSoonComponentAPI extends IComponentAPI {

    ComponentAccessResult getHappeningSoonAccess(EncounterContext encounterContext);

    Fragment getHappeningSoonFragment(EncounterContext encounterContext);
}
