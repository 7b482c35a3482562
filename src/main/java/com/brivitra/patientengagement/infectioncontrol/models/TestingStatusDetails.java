package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The testing part of a patient's COVID-19 status: the status, the organization it comes from and
 * the results behind it, most recent first as the server sends them.
 */
public class TestingStatusDetails {
    private final CovidTestingStatus testingStatus;
    private final PEOrganizationInfo organization;
    private final List<TestRecord> testRecords = new ArrayList<>();

    public TestingStatusDetails(CovidPatientStatus status) {
        // A missing status reads as Unknown, so the field is never null.
        testingStatus = status.getTestingStatus() == null ? CovidTestingStatus.Unknown : status.getTestingStatus();
        // With no organization from the server, an organization with an empty name is used.
        // getOrganization therefore never returns null, and setOrg hides its line.
        organization = status.getOrganizationInfo() == null
                ? new PEOrganizationInfo(null, "", false, null, PEOrganizationInfo.OrganizationLinkType.Local.getValue())
                : status.getOrganizationInfo();
        // Without results from the server the list stays empty; it is never null.
        if (status.getSupportingTestResults() != null) {
            for (CovidTestResult result : status.getSupportingTestResults()) {
                testRecords.add(new TestRecord(result));
            }
        }
    }

    public CovidTestingStatus getTestingStatus() {
        return testingStatus;
    }

    /**
     * Never null: an organization without a name when the server sent none.
     */
    public PEOrganizationInfo getOrganization() {
        return organization;
    }

    /**
     * Returns the list itself, so changes that callers make to it show here too.
     */
    public List<TestRecord> getTestRecords() {
        return testRecords;
    }
}
