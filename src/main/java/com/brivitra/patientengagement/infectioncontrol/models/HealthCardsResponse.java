/*
 * Holds the server's health card answer as one string from the JsonWrappedHealthCards key, which
 * Lombok's @Getter exposes unparsed. fetchHealthCards returns the WebService built by the factory
 * for the caller to run.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.VaccineWebServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class HealthCardsResponse implements Serializable {

    @SerializedName("JsonWrappedHealthCards")
    @Getter
    private String jsonWrappedHealthCards;

    /**
     * Fetch the health cards for the provided patient from the server
     *
     * @return the WebService used to perform the request
     */
    public static WebService<HealthCardsResponse> fetchHealthCards(PatientContext patientContext,
                                           boolean includeVaccinations,
                                           String oldestVaccineDate,
                                           boolean includeTestResults,
                                           String mostRecentTestResultDate) {
        // Passes both include flags and both date strings straight through in the same order; the
        // raw cast ties the result to WebService<HealthCardsResponse> without a run-time check.
        return (WebService) VaccineWebServiceFactory.getInstance().createHealthCards(patientContext,
                    includeVaccinations,
                    oldestVaccineDate,
                    includeTestResults,
                    mostRecentTestResultDate);
    }
}
