/*
 * Holds the registry query and sync flags of a status or sync response, each exposed through a
 * Lombok getter; canQueryOrSync combines the two ability flags.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

/**
 * Query and sync state returned by the server.
 */

public class QueryAndSyncInfo implements Serializable {
    /**
     * Lombok names boolean getters with an is prefix, so this reads as isCanQueryRegistry().
     */
    @SerializedName("CanQueryRegistry")
    @Getter
    private boolean canQueryRegistry;


    @SerializedName("CanShowUpdateBanner")
    @Getter
    private boolean canShowUpdateBanner;

    @SerializedName("CanSyncH2GVaccines")
    @Getter
    private boolean canSyncH2gVaccines;

    @SerializedName("QueryAndSyncStatus")
    @Getter
    private RegistryQueryStatus queryAndSyncStatus;

    @Getter
    @SerializedName("QueryAndSyncTimedOut")
    private boolean queryAndSyncTimedOut;

    @SerializedName("LastQueriedOrganizations")
    @Getter
    private List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations;

    @SerializedName("LastQueryHadUnsupportedOrgs")
    @Getter
    private boolean lastQueryHadUnsupportedOrgs;

    @SerializedName("LastQueryIncludedRegistries")
    @Getter
    private boolean lastQueryIncludedRegistries;

    public boolean canQueryOrSync() {
        // True when either flag is set; with CanQueryRegistry false and CanSyncH2GVaccines true it
        // returns true, and only both false gives false.
        return canQueryRegistry || canSyncH2gVaccines;
    }
}
