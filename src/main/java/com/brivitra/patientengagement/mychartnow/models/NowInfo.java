package com.brivitra.patientengagement.mychartnow.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to GetCurrentContext: the patient's current encounter, or none.
 */
public class NowInfo {
    @SerializedName("Encounter")
    private NowEncounter encounter;

    /**
     * Null when the patient is in no encounter now.
     */
    public NowEncounter getEncounter() {
        return encounter;
    }
}
