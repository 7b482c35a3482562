/*
 * Wraps the QueryInfo object a query response returns, exposed through a Lombok getter.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class QueryInfoResponse implements Serializable {
    @SerializedName("QueryInfo")
    @Getter
    private QueryInfo queryInfo;
}
