/*
 * Holds one patient entry as Gson fills it from the JSON keys named on its fields; every getter
 * returns its field unchanged, so a key missing from the JSON leaves null for the strings and
 * lists, 0 for the color index and false for the admitted flag.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A patient whose record the logged-in user may open, as the authentication component hands it
 * over.
 */
public class PatientAccess {
    @SerializedName("AccountID")
    private String accountID;
    @SerializedName("WPRID")
    private String wprID;
    @SerializedName("PatientID")
    private String patientID;
    @SerializedName("Name")
    private String name;
    @SerializedName("LegalName")
    private String legalName;
    @SerializedName("DisplayName")
    private String displayName;
    @SerializedName("ColorIndex")
    private int colorIndex;
    /**
     * The photo stays the string it arrived as in the JSON; nothing in this class decodes it.
     */
    @SerializedName("Photo")
    private String photoBase64;
    @SerializedName("IsAdmitted")
    private boolean admitted;
    @SerializedName("NowContextID")
    private String nowContextID;
    @SerializedName("EnabledFeatures")
    private List<String> enabledFeatures;
    @SerializedName("Tags")
    private List<String> tags;

    public String getAccountID() {
        return accountID;
    }

    public String getWPRID() {
        return wprID;
    }

    public String getPatientID() {
        return patientID;
    }

    public String getName() {
        return name;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public String getPhotoBase64() {
        return photoBase64;
    }

    public boolean isAdmitted() {
        return admitted;
    }

    public String getNowContextID() {
        return nowContextID;
    }

    /**
     * The list is returned as held, not copied, so a caller who changes it changes this object
     * too; it is null when the JSON had no EnabledFeatures.
     */
    public List<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public List<String> getTags() {
        return tags;
    }
}
