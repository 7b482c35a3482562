package com.brivitra.patientengagement.careteam;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.CareTeamFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * Component entry point for the care team: the patient's outpatient care team, and the treatment
 * team of an encounter with its providers' bios. Fragments are only handed out when access is
 * allowed; otherwise the getters return null.
 */
public class CareTeamComponentAPI implements ICareTeamComponentAPI {
    /**
     * These must equal the server's security point names exactly, because hasSecurityPoint
     * compares whole strings.
     */
    private static final String CARE_TEAM_SECURITY_POINT = "CARETEAM";
    private static final String TREATMENT_TEAM_SECURITY_POINT = "TREATMENTTEAM";

    @Override
    public ComponentAccessResult getPatientCareTeamAccess(PatientContext patientContext) {
        // A missing context or patient is reported as NOT_AUTHENTICATED before any security check.
        if (patientContext == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return patientContext.getPatient().hasSecurityPoint(CARE_TEAM_SECURITY_POINT) ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }

    /**
     * Also needs a server that has the treatment team.
     */
    @Override
    public ComponentAccessResult getEncounterCareTeamAccess(EncounterContext encounterContext) {
        // The checks run in order: authentication, then server feature, then security. A server
        // without TREATMENT_TEAM gives MISSING_SERVER_UPDATE even when the patient has the
        // security point.
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!encounterContext.getOrganization().isFeatureSupported(SupportedFeature.TREATMENT_TEAM)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return encounterContext.getPatient().hasSecurityPoint(TREATMENT_TEAM_SECURITY_POINT) ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }

    @Override
    public Fragment getCareTeamFragment(PatientContext patCtx, String title) {
        // Callers must handle null. It is returned for every result other than ACCESS_ALLOWED.
        return getPatientCareTeamAccess(patCtx) == ComponentAccessResult.ACCESS_ALLOWED ? CareTeamFragment.newInstance(patCtx, title) : null;
    }

    @Override
    public Fragment getCareTeamFragmentForEncounter(EncounterContext encounterContext, String title) {
        return getEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED ? CareTeamFragment.newInstance(encounterContext, title) : null;
    }

    /**
     * The bio of the provider of the encounter's treatment team with the id; the title is the
     * provider's name until the bio is loaded.
     */
    @Override
    public Fragment getEncounterCareTeamFragment(EncounterContext encounterContext, String id, String title) {
        // A bio is allowed under exactly the same rules as the encounter's treatment team.
        return getEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED ? ProviderBioFragment.newInstanceWithId(encounterContext, id, title, false) : null;
    }
}
