package com.brivitra.patientengagement.careteam.enums;

/**
 * Whether the patient has hidden a provider from their care team.
 */
public enum ProviderCareTeamStatus {
    /**
     * updateProviderStatus sends these names to the server unchanged, so renaming a constant
     * changes what the server receives.
     */
    NoStatus,
    Hidden
}
