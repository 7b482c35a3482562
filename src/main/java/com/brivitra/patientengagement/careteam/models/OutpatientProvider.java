/*
 * Holds one outpatient care team provider as Gson reads it from JSON field names, and carries it
 * between Android components as a Parcelable. The same object serves the appointment component as
 * an IAppointmentProvider and the messaging component as an IMessageProvider, so both see the same
 * id, name, photo and organization. A provider may hold a nested providerDetails record of the
 * same type, and getProviderDetails falls back to this object when there is none. The parcel
 * constructor must read the fields in the same order that writeToParcel writes them, with the
 * nested record last.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A provider of the patient's outpatient care team, whom the patient can make appointments with,
 * message, and hide from or show again in the care team.
 */
public class OutpatientProvider implements Parcelable, IAppointmentComponentAPI.IAppointmentProvider, IMessagingComponentAPI.IMessageProvider {
    /**
     * Returned by getProviderID and, for the appointment and messaging interfaces, by getId.
     */
    @SerializedName("ProviderID")
    private String providerID;
    @SerializedName("IsIdEncrypted")
    private boolean isIdEncrypted;
    @SerializedName("Name")
    private String name;
    @SerializedName("Specialty")
    private String specialty;
    @SerializedName("PhotoUrl")
    private String photoUrl;
    @SerializedName("Organization")
    private PEOrganizationInfo organization;
    @SerializedName("IsActive")
    private boolean isActive;
    @SerializedName("IsPcp")
    private boolean isPcp;
    @SerializedName("PcpType")
    private String pcpType;
    /**
     * Kept as the server's raw string, and getOutOfContactEndDate parses it on every call rather
     * than once.
     */
    @SerializedName("OutOfContactEndDate")
    private String outOfContactEndDate;
    @SerializedName("CanMessage")
    private boolean canMessage;
    @SerializedName("UsesWebMessaging")
    private boolean usesWebMessaging;
    /**
     * Null when the JSON has no status, and getCareTeamStatus reads a null status as NoStatus.
     */
    @SerializedName("CareTeamStatus")
    private ProviderCareTeamStatus careTeamStatus;
    /**
     * A record of this same type, which may hold another, so parceling follows the chain down.
     */
    @SerializedName("ProviderDetails")
    private OutpatientProvider providerDetails;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as ints,
     * with nonzero meaning true.
     */
    protected OutpatientProvider(Parcel in) {
        providerID = in.readString();
        isIdEncrypted = in.readInt() != 0;
        name = in.readString();
        specialty = in.readString();
        photoUrl = in.readString();
        organization = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
        isActive = in.readInt() != 0;
        isPcp = in.readInt() != 0;
        pcpType = in.readString();
        outOfContactEndDate = in.readString();
        canMessage = in.readInt() != 0;
        usesWebMessaging = in.readInt() != 0;
        // The cast holds because writeToParcel writes only a ProviderCareTeamStatus or null in
        // this slot, and a null reads back as null.
        careTeamStatus = (ProviderCareTeamStatus) in.readSerializable();
        // Uses this class's loader because the nested record is again an OutpatientProvider. A
        // null that was written reads back as null, which getProviderDetails then replaces with
        // this.
        providerDetails = in.readParcelable(OutpatientProvider.class.getClassLoader());
    }

    public String getProviderID() {
        return providerID;
    }

    @Override
    public String getId() {
        return providerID;
    }

    @Override
    public boolean isIdEncrypted() {
        return isIdEncrypted;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSpecialty() {
        return specialty;
    }

    @Override
    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        return organization;
    }

    /**
     * Messaging gets the same organization object that appointments get.
     */
    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        return organization;
    }

    /**
     * Whether the provider still sees patients, so that appointments can be made.
     */
    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean isPcp() {
        return isPcp;
    }

    @Override
    public String getPcpType() {
        return pcpType;
    }

    @Override
    public Date getOutOfContactEndDate() {
        // Parses the stored ISO string on each call. What an absent or unparseable string yields
        // depends on DateUtil.parseIsoDate.
        return DateUtil.parseIsoDate(outOfContactEndDate);
    }

    public boolean canMessage() {
        return canMessage;
    }

    /**
     * Whether messages to the provider are written in the portal's web pages rather than the
     * app's own screens.
     */
    public boolean usesWebMessaging() {
        return usesWebMessaging;
    }

    /**
     * The provider as a recipient of the patient's messages.
     */
    public IMessagingComponentAPI.IMessageProvider getMessageRecipient() {
        // Returns this same instance, since the provider already implements IMessageProvider.
        return this;
    }

    public ProviderCareTeamStatus getCareTeamStatus() {
        // Never returns null, so callers such as ProviderDetailView can compare the status with ==
        // without a null check.
        return careTeamStatus == null ? ProviderCareTeamStatus.NoStatus : careTeamStatus;
    }

    public void setCareTeamStatus(ProviderCareTeamStatus careTeamStatus) {
        // Stores the value as given, null included. getCareTeamStatus reports a null as NoStatus,
        // while writeToParcel writes the raw null.
        this.careTeamStatus = careTeamStatus;
    }

    /**
     * The record that appointments are made with: the fuller one that the server gives for a
     * provider listed under a department, or else the provider's own.
     */
    public OutpatientProvider getProviderDetails() {
        // For example, when the JSON has ProviderDetails, that nested record is returned, so
        // ProviderDetailView checks the nested record's isActive; without one, this provider's own
        // flag decides.
        return providerDetails == null ? this : providerDetails;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerID);
        dest.writeInt(isIdEncrypted ? 1 : 0);
        dest.writeString(name);
        dest.writeString(specialty);
        dest.writeString(photoUrl);
        dest.writeParcelable(organization, flags);
        dest.writeInt(isActive ? 1 : 0);
        dest.writeInt(isPcp ? 1 : 0);
        dest.writeString(pcpType);
        dest.writeString(outOfContactEndDate);
        dest.writeInt(canMessage ? 1 : 0);
        dest.writeInt(usesWebMessaging ? 1 : 0);
        // Written as a Serializable so that both null and any enum constant survive the round
        // trip.
        dest.writeSerializable(careTeamStatus);
        // Written last to match the constructor's read order, and the nested record's own
        // writeToParcel runs recursively.
        dest.writeParcelable(providerDetails, flags);
    }

    public static final Creator<OutpatientProvider> CREATOR = new Creator<OutpatientProvider>() {
        @Override
        public OutpatientProvider createFromParcel(Parcel source) {
            return new OutpatientProvider(source);
        }

        @Override
        public OutpatientProvider[] newArray(int size) {
            return new OutpatientProvider[size];
        }
    };
}
