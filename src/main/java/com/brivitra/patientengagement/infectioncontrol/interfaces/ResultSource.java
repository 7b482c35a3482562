package com.brivitra.patientengagement.infectioncontrol.interfaces;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

/**
 * The screen behind a test result's subtext, which can tell the user where a result comes from.
 */
public interface ResultSource {
    /**
     * Shows the organization that a result comes from.
     */
    void showResultSource(PEOrganizationInfo organization);
}
