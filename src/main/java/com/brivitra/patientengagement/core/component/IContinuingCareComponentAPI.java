/*
 * Declares continuing care access checks for an encounter and for a patient. It has a fragment
 * factory at encounter scope only, and that getter also needs an Android Context and a title.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the continuing care API.
 */
public interface IContinuingCareComponentAPI extends IComponentAPI {

    public ComponentAccessResult getContinuingCareAccess(EncounterContext encwitContext);

    public Fragment getContinuingCareFragment(EncounterContext encCtx, Context context, String title);

    ComponentAccessResult getPatientContinuingCareAccess(PatientContext patientContext);
}
