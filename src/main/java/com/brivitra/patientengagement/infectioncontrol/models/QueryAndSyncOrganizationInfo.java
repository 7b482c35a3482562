/*
 * Extends PEOrganizationInfo with one HasUnreconciledVaccinations flag and carries it through both
 * Gson and an Android Parcel. The parcel layout is the parent's fields followed by one int, so
 * reading and writing must keep that order.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryAndSyncOrganizationInfo extends PEOrganizationInfo implements Serializable, Parcelable {

    public static final Parcelable.Creator<QueryAndSyncOrganizationInfo> CREATOR = new Parcelable.Creator<QueryAndSyncOrganizationInfo>() {
        @Override
        public QueryAndSyncOrganizationInfo createFromParcel(Parcel in) {
            return new QueryAndSyncOrganizationInfo(in);
        }

        @Override
        public QueryAndSyncOrganizationInfo[] newArray(int size) {
            return new QueryAndSyncOrganizationInfo[size];
        }
    };

    @SerializedName("HasUnreconciledVaccinations")
    private boolean hasUnreconciledVaccinations;

    protected QueryAndSyncOrganizationInfo(Parcel in) {
        super(in);
        // Read after super(in) so the int is taken from where writeToParcel put it; nonzero means
        // true.
        hasUnreconciledVaccinations = in.readInt() != 0;
    }

    public boolean hasUnreconciledVaccinations() {
        return hasUnreconciledVaccinations;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after the parent's fields, as 1 or 0.
        dest.writeInt(hasUnreconciledVaccinations ? 1 : 0);
    }
}
