/*
 * Wraps the QueryAndSyncInfo object a sync response returns, exposed through a Lombok getter.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class QueryAndSyncResponse implements Serializable {
    @SerializedName("QueryAndSyncInfo")
    @Getter
    private QueryAndSyncInfo queryAndSyncInfo;
}
