/*
 * Identifies a session context by the organization's identifier plus three optional person
 * identifiers, and uses that key for equality, hashing and the parcel. Subclasses add identifiers
 * by overriding the package-private hooks, and each subclass declares its own CREATOR through
 * creator() so the right type is asked for when reading back.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An organization of the session. Parcelled as identifiers and found again in the
 * {@link ContextProvider} when read back, so it only survives while that session lasts.
 */
public class OrganizationContext implements Parcelable {
    private final IPEOrganization organization;

    public OrganizationContext(IPEOrganization organization) {
        this.organization = organization;
    }

    public IPEOrganization getOrganization() {
        return organization;
    }

    /**
     * Hooks that subclasses override to add their identifiers to equality, hashing and the parcel;
     * null here, so this class compares by organization alone.
     */
    String userId() {
        return null;
    }

    String patientId() {
        return null;
    }

    String encounterId() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class check keeps a UserContext from equalling a PatientContext even when
        // their identifiers match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        OrganizationContext other = (OrganizationContext) o;
        return Objects.equals(id(organization), id(other.organization)) && Objects.equals(userId(), other.userId())
                && Objects.equals(patientId(), other.patientId()) && Objects.equals(encounterId(), other.encounterId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id(organization), userId(), patientId(), encounterId());
    }

    static String id(IPEOrganization organization) {
        return organization == null ? null : organization.getIdentifier();
    }

    static String id(IPEPerson person) {
        return person == null ? null : person.getIdentifier();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these four strings back in this same order, so the two must
        // change together.
        dest.writeString(id(organization));
        dest.writeString(userId());
        dest.writeString(patientId());
        dest.writeString(encounterId());
    }

    static <T extends OrganizationContext> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                String org = source.readString();
                String user = source.readString();
                String patient = source.readString();
                String encounter = source.readString();
                // Hands the requested type and the four identifiers to the provider, so a
                // subclass's CREATOR yields what the provider finds for that subclass.
                return ContextProvider.getInstance().find(type, org, user, patient, encounter);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Reflection builds an array of the subclass's own element type, so the unchecked
                // cast holds.
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }

    public static final Creator<OrganizationContext> CREATOR = creator(OrganizationContext.class);
}
