/*
 * Declares education access checks and fragments for patient and encounter scopes, plus a web view
 * fragment built from explicit arguments. Both getEducationAccess and getPatientEducationAccess
 * take a PatientContext.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the education API.
 */
public interface IEducationComponentAPI extends IComponentAPI {

    ComponentAccessResult getEducationAccess(PatientContext patientContext);

    ComponentAccessResult getPatientEducationAccess(PatientContext patientContext);

    ComponentAccessResult getEncounterEducationAccess(EncounterContext encounterContext);

    Fragment getPatientEducationFragment(PatientContext patientContext, String title);

    Fragment getEncounterEducationFragment(EncounterContext encounterContext, String title);

    /**
     * Several String parameters sit next to each other (title, requestNumber, url, researchStudy,
     * organizationId), so mixing up their order still compiles.
     */
    MyChartWebViewFragment getEducationWebFragment(PatientContext patientContext, String title, String requestNumber, String url, String researchStudy, boolean launchLearningLibrary, MyChartWebViewFragment.ButtonStyle navButtonStyle, String organizationId);
}
