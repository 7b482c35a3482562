package com.brivitra.patientengagement.authentication.restrictedaccess;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a login with a restricted-access token: the session's ticket and the
 * one record it opens.
 */
class RestrictedAccessLoginResponse {
    /**
     * Any other status, null included, counts as a refused login.
     */
    static final String SUCCESS = "Success";

    @SerializedName("Status")
    String status;
    @SerializedName("Ticket")
    String ticket;
    @SerializedName("Username")
    String username;
    @SerializedName("PatientID")
    String patientId;
    /**
     * 0 when the server sends none, as with ColorIndex.
     */
    @SerializedName("PatientIndex")
    int patientIndex;
    @SerializedName("Name")
    String name;
    @SerializedName("ColorIndex")
    int colorIndex;
    /**
     * The names of the app's SupportedFeature values that the session may use.
     */
    @SerializedName("SupportedFeatures")
    List<String> supportedFeatures = new ArrayList<>();
    /**
     * Both lists start empty, so a response without them gives empty lists, not null.
     */
    @SerializedName("EnabledFeatures")
    List<String> enabledFeatures = new ArrayList<>();
}
