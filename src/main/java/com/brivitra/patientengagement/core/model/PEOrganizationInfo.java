/*
 * Holds an organization as Gson reads it from JSON field names, and lets it move between
 * components either as a Parcelable or by Java serialization. The link type is kept as the
 * server's raw int rather than as the enum; the nested enum's values give names to those ints. The
 * parcel constructor reads the five fields in the order writeToParcel writes them.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An organization that a record's data comes from: the user's own or one linked to it.
 */
public class PEOrganizationInfo implements IOrganizationInfo, Parcelable, Serializable {
    /**
     * The server's values for how an organization is linked.
     */
    public enum OrganizationLinkType {
        Local(0),
        H2G(1),
        Dxr(2);

        /**
         * The int the server sends in LinkType, for example 2 for Dxr. Compare
         * getOrganizationLinkType against this value.
         */
        private final int value;

        OrganizationLinkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("OrganizationID")
    private String organizationID;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("IsExternal")
    private boolean isExternal;
    @SerializedName("LogoUrl")
    private String logoUrl;
    /**
     * Kept as a raw int, so a server value with no matching OrganizationLinkType is stored as it
     * is rather than failing to parse.
     */
    @SerializedName("LinkType")
    private int organizationLinkType;

    /**
     * Gives Gson a no-argument constructor to create the instance before it fills the fields.
     */
    public PEOrganizationInfo() {
    }

    public PEOrganizationInfo(String organizationID, String organizationName, boolean isExternal, String logoUrl, int organizationLinkType) {
        this.organizationID = organizationID;
        this.organizationName = organizationName;
        this.isExternal = isExternal;
        this.logoUrl = logoUrl;
        this.organizationLinkType = organizationLinkType;
    }

    protected PEOrganizationInfo(Parcel in) {
        organizationID = in.readString();
        organizationName = in.readString();
        // Booleans travel as ints, nonzero meaning true, to match writeToParcel.
        isExternal = in.readInt() != 0;
        logoUrl = in.readString();
        organizationLinkType = in.readInt();
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationID);
        dest.writeString(organizationName);
        dest.writeInt(isExternal ? 1 : 0);
        dest.writeString(logoUrl);
        dest.writeInt(organizationLinkType);
    }

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel source) {
            return new PEOrganizationInfo(source);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };
}
