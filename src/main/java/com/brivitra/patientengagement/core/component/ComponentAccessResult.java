package com.brivitra.patientengagement.core.component;

/**
 * Whether the session may open a component's feature, and if not, why.
 */
public enum ComponentAccessResult {
    /**
     * ACCESS_ALLOWED is the one value meaning yes. Each other value names the reason for no.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE
}
