/*
 * Holds registry query flags and status from a response; setQueryInfo on CovidPatientStatus can
 * place it into a loaded status.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class QueryInfo implements Serializable {

    @SerializedName("CanQueryRegistry")
    @Getter
    private boolean canQueryRegistry;

    @SerializedName("CanShowQueryBanner")
    @Getter
    private boolean canShowQueryBanner;

    @SerializedName("RegistryQueryStatus")
    @Getter
    private RegistryQueryStatus registryQueryStatus;
}
