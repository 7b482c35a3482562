/*
 * Carries one display flag read from the HideQuickAccess key; isQuickAccessHidden returns it,
 * false when the key is absent.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CovidDisplayOptions implements Serializable {
    @SerializedName("HideQuickAccess")
    private boolean hideQuickAccess;

    public boolean isQuickAccessHidden() {
        return hideQuickAccess;
    }
}
