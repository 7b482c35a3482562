package com.brivitra.patientengagement.core.model;

/**
 * An organization that a record's data comes from.
 */
public interface IOrganizationInfo {
    /**
     * How the organization is linked to the user's own, a value of
     * {@link PEOrganizationInfo.OrganizationLinkType}.
     */
    int getOrganizationLinkType();
}
