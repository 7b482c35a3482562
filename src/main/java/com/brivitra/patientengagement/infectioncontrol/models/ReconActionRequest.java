/*
 * Pairs a URI with an action for Gson to write under the URI and Action keys; the constructor sets
 * both and nothing changes them.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReconActionRequest implements Serializable {

    public ReconActionRequest(String uri, PatientReconAction action) {
        this.uri = uri;
        this.action = action;
    }

    @SerializedName("URI")
    private String uri;

    @SerializedName("Action")
    private PatientReconAction action;
}
