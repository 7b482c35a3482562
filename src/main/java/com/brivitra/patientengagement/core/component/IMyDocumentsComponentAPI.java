/*
 * Declares my documents access checks and fragments for a patient and for an encounter. The
 * encounter fragment also takes a subject and an isProxy flag, and both fragment getters need an
 * Android Context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the my documents API.
 */
public interface IMyDocumentsComponentAPI extends IComponentAPI {

    ComponentAccessResult getMyDocumentsAccess(PatientContext patientContext);

    Fragment getMyDocumentsFragment(PatientContext patientContext, Context context);

    Fragment getEncounterDocumentsFragment(EncounterContext encounterContext, Context context, String subject, boolean isProxy);

    ComponentAccessResult getEncounterDocumentsAccess(EncounterContext encounterContext);
}
