package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.sources.LoginMethodSource;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What an organization's server says about its login screen: the banner, the other ways of
 * logging in, and the links offered there.
 */
public class GetLoginInformationResponse {
    /**
     * Gson fills these fields, and any field the server leaves out stays null.
     */
    @SerializedName("Banner")
    private Banner banner;
    @SerializedName("Methods")
    private List<LoginMethodSource> methods;
    @SerializedName("Features")
    private List<LoginFeature> features;
    @SerializedName("SupportFeatures")
    private List<LoginFeature> supportFeatures;

    /**
     * The banner, or null when the organization shows none.
     */
    public Banner getBanner() {
        return banner;
    }

    /**
     * Never null: a list the server left out comes back as a new empty list each call, so adding
     * to that list changes nothing kept here.
     */
    public List<LoginMethodSource> getMethods() {
        return methods == null ? new ArrayList<>() : methods;
    }

    public List<LoginFeature> getFeatures() {
        return features == null ? new ArrayList<>() : features;
    }

    public List<LoginFeature> getSupportFeatures() {
        return supportFeatures == null ? new ArrayList<>() : supportFeatures;
    }
}
