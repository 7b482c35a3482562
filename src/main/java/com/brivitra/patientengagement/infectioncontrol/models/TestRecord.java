package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.Date;

/**
 * One COVID-19 test result as the status screen shows it.
 */
public class TestRecord {
    /**
     * Must not be null, because every getter reads from it.
     */
    private final CovidTestResult result;

    public TestRecord(CovidTestResult result) {
        this.result = result;
    }

    public CovidTestResult getTestResult() {
        return result;
    }

    public String getOrderingProvider() {
        // Returns an empty string in place of null, so the value never needs a null check before
        // it is shown.
        return result.getOrderingProviderName() == null ? "" : result.getOrderingProviderName();
    }

    public Date getResultDate() {
        return result.getResultDate();
    }

    /**
     * Whether the result says more than its date: when it was collected or resulted, or by which lab.
     */
    public boolean hasAddendumInformation() {
        return result.hasAnyTimeInfo();
    }

    /**
     * The organization the result comes from, or null when the server did not say.
     */
    public PEOrganizationInfo getOrganization() {
        return result.getOrganizationInfo();
    }
}
