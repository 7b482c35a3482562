package com.brivitra.patientengagement.mychartnow.models;

import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The encounter that the patient is in now, with the features that the organization offers for it.
 */
public class NowEncounter implements IPEEncounter {
    /**
     * The server's JSON keys are fixed by these annotations; the fields can be renamed, the keys
     * cannot.
     */
    @SerializedName("CSN")
    private String contactSerial;

    @SerializedName("UCI")
    private String uci;

    @SerializedName("Features")
    private List<Feature> features;

    /**
     * The encounter's contact serial number.
     */
    @Override
    public String getIdentifier() {
        return contactSerial;
    }

    @Override
    public String getUci() {
        return uci;
    }

    /**
     * The encounter is kept on the patient's own server, so it has no URL of its own and callers
     * use the patient's.
     */
    @Override
    public String getWebServiceUrl(UrlType type) {
        return null;
    }

    public List<Feature> getFeatures() {
        // Never null. When the answer has no Features, a new empty list is returned and not kept,
        // so adding to it changes nothing.
        return features == null ? new ArrayList<>() : features;
    }
}
