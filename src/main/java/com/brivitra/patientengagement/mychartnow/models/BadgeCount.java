package com.brivitra.patientengagement.mychartnow.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to GetBadgeCount: how many items of an encounter activity are new.
 */
public class BadgeCount {
    /**
     * Gson leaves the count at 0 when the answer has no Count.
     */
    @SerializedName("Count")
    private int count;

    public int getCount() {
        return count;
    }
}
