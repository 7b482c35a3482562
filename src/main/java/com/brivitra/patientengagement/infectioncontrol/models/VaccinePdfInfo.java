/*
 * Describes the vaccine PDF document. Field initializers give an empty ID and
 * DocumentNotGenerated, which stay when Gson finds the keys absent, since the class has a
 * no-argument constructor.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VaccinePdfInfo implements Serializable {

    @SerializedName("DocumentID")
    private String documentId = "";

    @SerializedName("DocumentStatus")
    private CovidPDFDocumentStatus documentStatus = CovidPDFDocumentStatus.DocumentNotGenerated;

    public String getDocumentId() {
        return documentId;
    }

    public CovidPDFDocumentStatus getDocumentStatus() {
        return documentStatus;
    }
}
