/*
 * Holds one administered vaccine as Gson reads it from the server's JSON, each field bound to its
 * key by @SerializedName. No setters are declared, so values come from deserialization; a missing
 * boolean key leaves false and a missing DoseNumber leaves 0. CovidPatientStatus scans a list of
 * these through canBeReconciled, isReconciled and isHealthWalletSupported to answer its has* and
 * count helpers.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class AdministeredVaccine implements Serializable {

    @SerializedName("CanBeReconciled")
    private boolean canBeReconciled;

    @SerializedName("AdministrationDate")
    private String administrationDate;

    @SerializedName("DoseNumber")
    private int doseNumber;

    @SerializedName("GivenBy")
    private String givenBy;

    @SerializedName("IsHealthWalletSupported")
    private boolean healthWalletSupported;

    @SerializedName("IsReconciled")
    private boolean reconciled;

    @SerializedName("Location")
    private String location;

    @SerializedName("LotNumber")
    private String lotNumber;

    @SerializedName("Manufacturer")
    private String manufacturer;

    @SerializedName("Name")
    private String name;

    @SerializedName("URI")
    private String uri;

    @SerializedName("HasJustBeenAdded")
    private boolean justAdded;

    @SerializedName("HasJustBeenDiscarded")
    private boolean justDiscarded;

    @SerializedName("HasPendingReconciliation")
    private boolean hasPendingReconciliation;

    /**
     * Read by CovidPatientStatus.hasReconcilableVaccine, which returns true at the first vaccine
     * where this is true.
     */
    public boolean canBeReconciled() {
        return canBeReconciled;
    }

    /**
     * The date is stored as the server's text and converted by DateUtil.parseDate on every call;
     * no parsed value is cached.
     */
    public Date getAdministrationDate() {
        return DateUtil.parseDate(administrationDate);
    }

    public int getDoseNumber() {
        return doseNumber;
    }

    public String getGivenBy() {
        return givenBy;
    }

    public boolean isHealthWalletSupported() {
        return healthWalletSupported;
    }

    /**
     * Read by hasUnreconciledVaccines and, together with isHealthWalletSupported, by
     * countReconciledHealthWalletVaccines in CovidPatientStatus.
     */
    public boolean isReconciled() {
        return reconciled;
    }

    public String getLocation() {
        return location;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public boolean isJustAdded() {
        return justAdded;
    }

    public boolean isJustDiscarded() {
        return justDiscarded;
    }

    public boolean hasPendingReconciliation() {
        return hasPendingReconciliation;
    }
}
