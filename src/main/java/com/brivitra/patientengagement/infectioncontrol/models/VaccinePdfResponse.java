/*
 * Wraps the VaccinePdfInfo object a PDF response returns, exposed through a Lombok getter.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class VaccinePdfResponse implements Serializable {

    @SerializedName("VaccinePdfInfo")
    @Getter
    private VaccinePdfInfo vaccinePdfInfo;

}
