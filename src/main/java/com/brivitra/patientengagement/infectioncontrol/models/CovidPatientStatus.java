/*
 * Models the patient's COVID status response as Gson fills it: vaccine and testing status,
 * administered vaccines, test results, screening answers, organizations and registry query and
 * sync state. fetch builds the WebService that requests it; CovidStatusViewModel runs that
 * service, adds the service's organization list through setOtherOrganizations and publishes the
 * result. Some getters turn a null into a fixed enum value, and the has* and count helpers scan
 * the vaccine or test result lists, answering false or 0 when a list is null. The query, sync and
 * PDF setters replace those parts on an object already loaded.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.VaccineWebServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CovidPatientStatus implements Serializable {
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;

    @SerializedName("TestingStatus")
    private CovidTestingStatus testingStatus;

    @SerializedName("VaccineStatus")
    private CovidVaccineStatus vaccineStatus;

    @SerializedName("AdministeredVaccines")
    private List<AdministeredVaccine> administeredVaccines;

    @SerializedName("SupportingTestResults")
    private List<CovidTestResult> supportingTestResults;

    @SerializedName("VaccinationHealthCardAvailable")
    private boolean vaccinationHealthCardAvailable;

    @SerializedName("TestResultHealthCardAvailable")
    private boolean testResultHealthCardAvailable;

    @SerializedName("HealthWalletLink")
    private ResourceLink healthWalletLink;

    @SerializedName("ResourceLinks")
    private List<ResourceLink> resourceLinks;

    @SerializedName("ShowVaccineGreenLight")
    private boolean showVaccineGreenLight;

    @SerializedName("CanDownloadPDF")
    private boolean canDownloadPdf;

    @SerializedName("EmergencyPhoneNumber")
    private String emergencyPhoneNumber;

    /**
     * Kept as text; getNextVaccineDueDate converts it with DateUtil.parseDate on each call.
     */
    @SerializedName("NextVaccineDueDate")
    private String nextVaccineDueDate;

    /**
     * Read through getVaccinationHealthCardBanner, which turns a null here into NoBanner.
     */
    @SerializedName("VaccinationHealthCardBanner")
    private HealthCardUnavailableBannerType vaccinationHealthCardBanner;

    @SerializedName("TestResultHealthCardBanner")
    private HealthCardUnavailableBannerType testResultHealthCardBanner;

    /**
     * Both dose counts are plain ints taken as sent; nothing here checks that administered stays
     * within required, and a missing key leaves 0.
     */
    @SerializedName("VaccineDosesRequired")
    private int vaccineDosesRequired;

    @SerializedName("VaccineDosesAdministered")
    private int vaccineDosesAdministered;

    @SerializedName("PatientDisplayName")
    private String patientDisplayName;

    /**
     * Kept as text and converted by getPatientDob on each call.
     */
    @SerializedName("PatientDOB")
    private String patientDob;

    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo vaccineStatusOrganizationInfo;

    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    @SerializedName("QueryInfo")
    private QueryInfo queryInfo;

    @SerializedName("QueryAndSyncInfo")
    private QueryAndSyncInfo queryAndSyncInfo;

    @SerializedName("CanReconcileDirectly")
    private boolean canReconcileDirectly;

    @SerializedName("HasPendingPatientUpdate")
    private boolean hasPendingPatientUpdate;

    @SerializedName("HasVaccineSyncDisabledOrganizations")
    private boolean hasVaccineSyncDisabledOrganizations;

    /**
     * Entries in this list carry the extra HasUnreconciledVaccinations flag of
     * QueryAndSyncOrganizationInfo.
     */
    @SerializedName("VaccineSyncEnabledOrganizations")
    private List<QueryAndSyncOrganizationInfo> vaccineSyncEnabledOrganizations;

    // Custom Property Not on Response
    private List<PEOrganizationInfo> otherOrganizations;

    @SerializedName("PreviousScreeningSubmissions")
    private List<PreviousScreeningSubmission> previousScreeningSubmissions;

    @SerializedName("ScreeningAnswerHoursAgo")
    private int screeningAnswerHoursAgo;

    @SerializedName("HasMoreResults")
    private boolean hasMoreResults;

    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;

    /**
     * A null here is reported as ScreenedError by getNonScoredScreeningStatus.
     */
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;

    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;

    /**
     * hasScreeningLink tests this value for content.
     */
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;

    @SerializedName("ScreeningAnswerDateISO")
    private String screeningAnswerDate;

    @SerializedName("CovidDisplayOptions")
    private CovidDisplayOptions covidDisplayOptions;

    @SerializedName("VaccineQuestionnaireEpicHttp")
    private String vaccineQuestionnaireEpicHttp;

    /**
     * Fetch the CovidPatientStatus for the provided patient from the server
     *
     * @param patientContext the patient for which the status is fetched
     * @return the WebService used to perform the request
     */
    public static WebService<CovidPatientStatus> fetch(PatientContext patientContext) {
        // The raw cast lets the factory's result be returned as WebService<CovidPatientStatus>;
        // the type argument is unchecked at run time. The literal "Android" and the two true flags
        // are passed as given on every fetch.
        return (WebService) VaccineWebServiceFactory.getInstance().createCovidStatus(
                patientContext,
                "Android",
                true,
                true
        );
    }

    public List<CovidTestResult> getSupportingTestResults() {
        return supportingTestResults;
    }

    public HealthCardUnavailableBannerType getTestResultHealthCardBanner() {
        // A missing or null banner type reads as NoBanner, so a response without
        // TestResultHealthCardBanner behaves like one that sent NoBanner.
        return testResultHealthCardBanner == null ? HealthCardUnavailableBannerType.NoBanner : testResultHealthCardBanner;
    }

    public CovidTestingStatus getTestingStatus() {
        return testingStatus;
    }

    public HealthCardUnavailableBannerType getVaccinationHealthCardBanner() {
        // Same default as the test result banner: null becomes NoBanner.
        return vaccinationHealthCardBanner == null ? HealthCardUnavailableBannerType.NoBanner : vaccinationHealthCardBanner;
    }

    public int getVaccineDosesAdministered() {
        return vaccineDosesAdministered;
    }

    public int getVaccineDosesRequired() {
        return vaccineDosesRequired;
    }

    public VaccinePdfInfo getVaccinePdfInfo() {
        return vaccinePdfInfo;
    }

    public String getVaccineQuestionnaireEpicHttp() {
        return vaccineQuestionnaireEpicHttp;
    }

    public CovidVaccineStatus getVaccineStatus() {
        return vaccineStatus;
    }

    public PEOrganizationInfo getVaccineStatusOrganizationInfo() {
        return vaccineStatusOrganizationInfo;
    }

    public List<QueryAndSyncOrganizationInfo> getVaccineSyncEnabledOrganizations() {
        return vaccineSyncEnabledOrganizations;
    }

    /**
     * Check to determine if any of the covid test results has a conclusive test result.
     *
     * @return true if any of the test results has status of CovidTestingStatus.Detected or CovidTestingStatus.NotDetected
     */
    public boolean hasConclusiveTestResult() {
        // No list or an empty list means no conclusive result.
        if (supportingTestResults == null || supportingTestResults.isEmpty()) {
            return false;
        }

        for (CovidTestResult testResult : supportingTestResults) {
            // Only Detected and NotDetected count; any other status, including null, is skipped.
            // Example: statuses [null, NotDetected] return true at the second entry.
            if (testResult.getStatus() == CovidTestingStatus.Detected ||
                    testResult.getStatus() == CovidTestingStatus.NotDetected) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPendingPatientUpdate() {
        return hasPendingPatientUpdate;
    }

    /**
     * Check to see if any single administered vaccine can be reconciled
     *
     * @return True if any single vaccine can be reconciled
     */
    public boolean hasReconcilableVaccine() {
        // Stops at the first vaccine whose canBeReconciled is true; a null or empty list gives
        // false.
        if (administeredVaccines == null || administeredVaccines.isEmpty()) {
            return false;
        }

        for (AdministeredVaccine administeredVaccine : administeredVaccines) {
            if (administeredVaccine.canBeReconciled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check to determine if the patient has a screening link
     *
     * @return true if the patient has a screeningEpicHttp value.
     */
    public boolean hasScreeningLink() {
        // Reads the link through its getter and reports true unless StringUtils.isNullOrWhiteSpace
        // says it is blank.
        return !StringUtils.isNullOrWhiteSpace(getScreeningEpicHttp());
    }

    /**
     * Check to see if any single administered vaccine is unreconciled
     *
     * @return true if any single vaccine is unreconciled
     */
    public boolean hasUnreconciledVaccines() {
        // A null or empty list reports no unreconciled vaccines, the same as a list where every
        // entry is reconciled.
        if (administeredVaccines == null || administeredVaccines.isEmpty()) {
            return false;
        }

        for (AdministeredVaccine administeredVaccine : administeredVaccines) {
            // Example: reconciled flags [true, false, true] return true at the second entry.
            if (!administeredVaccine.isReconciled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the user currently has a vaccine status
     *
     * @return returns true if the user has a vaccine status
     */
    public boolean hasVaccineStatus() {
        // Only checks that a VaccineStatus value was sent; it says nothing about which status it
        // is.
        return vaccineStatus != null;
    }


    public boolean hasVaccineSyncDisabledOrganizations() {
        return hasVaccineSyncDisabledOrganizations;
    }

    public int countReconciledHealthWalletVaccines() {
        int count = 0;
        // A response without AdministeredVaccines gives zero, like the has* helpers.
        if (administeredVaccines == null) {
            return count;
        }
        for (AdministeredVaccine vaccine : administeredVaccines) {
            // Both flags must hold. Example: entries (wallet, reconciled), (wallet, not
            // reconciled), (no wallet, reconciled) count 1.
            if (vaccine.isHealthWalletSupported() && vaccine.isReconciled()) {
                count++;
            }
        }
        return count;
    }

    public void setOtherOrganizations(List<PEOrganizationInfo> otherOrganizations) {
        // Fills the field that has no @SerializedName key; CovidStatusViewModel sets it from the
        // web service's organization list once a fetch completes, and it stays null until then.
        this.otherOrganizations = otherOrganizations;
    }

    public boolean canDownloadPdf() {
        return canDownloadPdf;
    }

    public void setQueryAndSyncInfo(QueryAndSyncInfo queryAndSyncInfo) {
        // Replaces the sync info on this object in place; getQueryAndSyncInfo returns the new
        // value afterwards.
        this.queryAndSyncInfo = queryAndSyncInfo;
    }

    public boolean canReconcileDirectly() {
        return canReconcileDirectly;
    }

    public void setQueryInfo(QueryInfo queryInfo) {
        // Replaces the query info in place, as setQueryAndSyncInfo does for the sync info.
        this.queryInfo = queryInfo;
    }

    public List<AdministeredVaccine> getAdministeredVaccines() {
        return administeredVaccines;
    }

    public void setVaccinePdfInfo(VaccinePdfInfo pdfInfo) {
        // Replaces the PDF info in place; a null argument is stored as given.
        vaccinePdfInfo = pdfInfo;
    }

    public CovidDisplayOptions getCovidDisplayOptions() {
        return covidDisplayOptions;
    }

    public boolean isShowVaccineGreenLight() {
        return showVaccineGreenLight;
    }

    public String getEmergencyPhoneNumber() {
        return emergencyPhoneNumber;
    }

    public boolean isTestResultHealthCardAvailable() {
        return testResultHealthCardAvailable;
    }

    public List<PEOrganizationInfo> getOtherOrganizations() {
        return otherOrganizations;
    }

    public boolean isVaccinationHealthCardAvailable() {
        return vaccinationHealthCardAvailable;
    }

    public ResourceLink getHealthWalletLink() {
        return healthWalletLink;
    }

    public Date getNextVaccineDueDate() {
        return DateUtil.parseDate(nextVaccineDueDate);
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus() {
        // A null status reads as ScreenedError, so callers always get an enum value.
        return nonScoredScreeningStatus == null ? CovidQuestionnaireScreenStatusNoScore.ScreenedError : nonScoredScreeningStatus;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public String getOrganizationName() {
        // Returns an empty string when OrganizationInfo was not sent, so text fields can show it
        // without a null check; otherwise it defers to PEOrganizationInfo.
        if (organizationInfo == null)
            return "";
        return organizationInfo.getOrganizationName();
    }

    public Date getPatientDob() {
        return DateUtil.parseDate(patientDob);
    }

    public String getPatientDisplayName() {
        return patientDisplayName;
    }

    public List<PreviousScreeningSubmission> getPreviousScreeningSubmissions() {
        return previousScreeningSubmissions;
    }

    public QueryAndSyncInfo getQueryAndSyncInfo() {
        return queryAndSyncInfo;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public List<ResourceLink> getResourceLinks() {
        return resourceLinks;
    }

    public int getScreeningAnswerHoursAgo() {
        // Whole hours as sent by the server; a missing key reads as 0.
        return screeningAnswerHoursAgo;
    }

    public String getScreeningEpicHttp() {
        return screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return screeningStatus;
    }

    public String getScreeningStatusDescription() {
        return screeningStatusDescription;
    }
}
