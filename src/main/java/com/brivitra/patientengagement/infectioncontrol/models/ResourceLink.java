/*
 * A named link from the server, holding the Name and URL keys as read-only text; either is null
 * when its key is absent.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResourceLink implements Serializable {

    @SerializedName("Name")
    private String name;

    @SerializedName("URL")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
