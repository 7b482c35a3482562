/*
 * Holds a reconciliation answer: the new CovidPatientStatus and a ReconStatus, each through a
 * Lombok getter.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class ReconciliationResult {
    @SerializedName("NewCovidStatus")
    @Getter
    private CovidPatientStatus newCovidStatus;

    @SerializedName("ReconStatus")
    @Getter
    private ReconStatus reconStatus;
}
