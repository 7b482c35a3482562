package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One feature that the organization offers during an encounter, with the text that presents it.
 */
public class Feature {
    @SerializedName("Type")
    private MyChartNowFeatureType type;

    @SerializedName("Text")
    private String text;

    /**
     * The feature's type, or null when the server names one that the app does not know.
     */
    public MyChartNowFeatureType getType() {
        return type;
    }

    /**
     * The organization's text for the feature, or the app's own when the organization gave none.
     */
    public String getFeatureText(Context context, PatientContext patientContext) {
        // The organization's non-empty text wins. With no type there is no default, so the text
        // comes back as it is, even when null or empty.
        if (!StringUtils.isNullOrEmpty(text) || type == null) {
            return text;
        }
        return context.getString(type.getDefaultText());
    }
}
