package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A provider of the patient's treatment team, as the provider is during one encounter: the role
 * there and, once the bio is loaded, the specialty and biography.
 */
public class EncounterSpecificProviderBioDetails implements Parcelable {
    @SerializedName("ProviderID")
    private String providerID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Role")
    private String role;
    @SerializedName("Specialty")
    private String specialty;
    @SerializedName("Biography")
    private String biography;
    @SerializedName("IsFeatured")
    private boolean isFeatured;

    /**
     * Reads the fields in the order writeToParcel writes them. A parcel carries no field names, so
     * the two methods must change together.
     */
    protected EncounterSpecificProviderBioDetails(Parcel in) {
        providerID = in.readString();
        name = in.readString();
        role = in.readString();
        specialty = in.readString();
        biography = in.readString();
        // The flag travels as an int: 1 for true, 0 for false.
        isFeatured = in.readInt() != 0;
    }

    public String getProviderID() {
        return providerID;
    }

    public String getName() {
        return name;
    }

    /**
     * The provider's role during the encounter, such as attending physician; null when unknown.
     */
    public String getRole() {
        return role;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getBiography() {
        return biography;
    }

    /**
     * Whether the organization puts the provider first in the encounter's team.
     */
    public boolean isFeatured() {
        return isFeatured;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the one the Parcel constructor reads back. A field added here must be
        // added at the same place there.
        dest.writeString(providerID);
        dest.writeString(name);
        dest.writeString(role);
        dest.writeString(specialty);
        dest.writeString(biography);
        dest.writeInt(isFeatured ? 1 : 0);
    }

    public static final Creator<EncounterSpecificProviderBioDetails> CREATOR = new Creator<EncounterSpecificProviderBioDetails>() {
        @Override
        public EncounterSpecificProviderBioDetails createFromParcel(Parcel source) {
            // Reading a parcel reaches the protected constructor only through this creator.
            return new EncounterSpecificProviderBioDetails(source);
        }

        @Override
        public EncounterSpecificProviderBioDetails[] newArray(int size) {
            return new EncounterSpecificProviderBioDetails[size];
        }
    };
}
