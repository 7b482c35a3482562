package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's care team services.
 */
public interface CareTeamService {

    /**
     * The patient's outpatient care team or, for an encounter context, the encounter's treatment
     * team.
     */
    IWebService<CareTeamResponse> getCareTeam(PatientContext patientContext);

    /**
     * Hides the provider from the patient's care team, or shows the provider again.
     */
    IWebService<ProviderStatusResponse> updateProviderStatus(PatientContext patientContext, String providerId, ProviderCareTeamStatus status);

    /**
     * The provider's bio with the role in the encounter, from servers with TREATMENT_TEAM_2019.
     */
    IWebService<ProviderBioResponse> getProviderBioV2(EncounterContext encounterContext, String patientIdentifier, String patientId, String providerId);

    /**
     * The provider's bio, from older servers: without the encounter.
     */
    IWebService<ProviderBioResponse> getProviderBio(EncounterContext encounterContext, String patientIdentifier, String patientId, String providerId);

    /**
     * A care team: the outpatient providers of the patient, or the treatment team of an encounter.
     */
    class CareTeamResponse {
        /**
         * The server fills Providers for a patient's care team and TreatmentTeam for an encounter.
         * Either list may be absent.
         */
        @SerializedName("Providers")
        private List<OutpatientProvider> providers;
        @SerializedName("TreatmentTeam")
        private List<EncounterSpecificProviderBioDetails> treatmentTeam;

        public List<OutpatientProvider> getProviders() {
            // An absent list gives a new empty list on every call, so anything added to it is
            // lost. A present list is returned as parsed, not copied.
            return providers == null ? new ArrayList<>() : providers;
        }

        public List<EncounterSpecificProviderBioDetails> getTreatmentTeam() {
            return treatmentTeam == null ? new ArrayList<>() : treatmentTeam;
        }
    }

    /**
     * The server's acknowledgement of a status update; the app reads nothing from it.
     */
    class ProviderStatusResponse {
    }

    class ProviderBioResponse {
        @SerializedName("Details")
        private EncounterSpecificProviderBioDetails details;

        public EncounterSpecificProviderBioDetails getDetails() {
            // This is null when the server sends no Details.
            return details;
        }
    }
}
