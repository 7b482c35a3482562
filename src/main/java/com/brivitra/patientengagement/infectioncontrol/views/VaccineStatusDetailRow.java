/*
 * Builds one row that shows a patient's vaccination status and manages a banner for querying an
 * immunization registry or syncing records. setVaccineStatus picks the title, subtitle, dose list
 * and icon for the status, then calls setupInfoBanner to choose a banner. When the
 * H2G_COVID_VACCINE_SYNC feature is on, the H2G query-and-sync path is used; otherwise the legacy
 * registry query path is used. Banner buttons start web service calls, and their results go to
 * handleH2GQueryResult or handleLegacyQueryResult. Those handlers store the new query info on
 * vaccineStatus and poll again while the status stays InProgress. When polling ends, they show an
 * outcome banner or ask the TestResultSource listener to refresh. The methods share vaccineStatus,
 * retryCount and the flags set by setVaccineStatus, so setVaccineStatus must run before any banner
 * method.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.fragments.VaccineSyncLearnMoreBottomSheet;
import com.brivitra.patientengagement.infectioncontrol.listeners.TestResultSource;
import com.brivitra.patientengagement.infectioncontrol.webservice.VaccineWebServiceFactory;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusFormatter;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Given a CovidPatientStatus object, creates a formatted view displaying the information contained therein
public class VaccineStatusDetailRow extends StatusDetailRow {

    /**
     * Used to open the vaccine questionnaire and to refresh the list after new data arrives. Only
     * the three-argument constructor sets it, and several call sites check it for null before use.
     */
    private TestResultSource actionListener;
    /**
     * Only the three-argument constructor sets this. With the layout constructors it stays null,
     * so addDoseSubtexts, setupInfoBanner and the query methods return early.
     */
    private PatientContext patientContext;
    /**
     * Starts as the plain syringe. setVaccineStatus may switch it to the warning syringe or the
     * check icon. It is a field, so the last choice stays in place across later setVaccineStatus
     * calls unless a branch replaces it.
     */
    private int iconResId = R.drawable.syringe;
    private CovidPatientStatus vaccineStatus;
    private boolean readOnly;
    /**
     * When true, setupInfoBanner shows the submitted-success banner ahead of every other banner
     * choice.
     */
    private boolean requestSubmitted = false;
    /**
     * Set to true by addDoseSubtexts when a dose is marked just discarded, and never cleared in
     * this class. While it is true, setupInfoBanner shows no query or sync banner. addDoseSubtexts
     * runs before setupInfoBanner in setVaccineStatus, so the flag is current when it is read.
     */
    private boolean hasUnreconciledDose = false;
    /**
     * Counts delayed re-polls while a query stays InProgress. It resets to 0 only when a call
     * starts with needsLoading true, and each delayed re-poll adds 1. Once it reaches 10, polling
     * stops and an outcome banner is shown.
     */
    private int retryCount;

    // clang-format off
    public VaccineStatusDetailRow(Context context, PatientContext patientContext,
                                  TestResultSource testResultSource) {
        super(context);
        // This is the only constructor that supplies the patient context and listener that the
        // banner and dose logic depend on.
        this.patientContext = patientContext;
        this.actionListener = testResultSource;
        this.retryCount = 0;
    }

    /**
     * Layout-inflation constructor. It leaves patientContext and actionListener null, so the row
     * shows status text but no dose list or banners.
     */
    public VaccineStatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VaccineStatusDetailRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills the row for one status. isFirstInList is passed to setDetails, and readOnly suppresses
     * every query or sync banner. Statuses outside the four handled cases hide the row instead of
     * filling it.
     */
    public void setVaccineStatus(CovidPatientStatus vaccineStatus, boolean isFirstInList,
                                 IPETheme theme, boolean requestSubmitted, boolean readOnly) {
        super.setTheme(theme);
        this.vaccineStatus = vaccineStatus;
        String title = null;
        String subtitle = null;
        String subtext = null;
        // These flags are stored before the switch because addDoseSubtexts reads readOnly and
        // setupInfoBanner reads both flags.
        this.requestSubmitted = requestSubmitted;
        this.readOnly = readOnly;

        Context context = getContext();

        switch (vaccineStatus.getVaccineStatus()) {
            case NotStarted:
                title = formatStatusText(context, vaccineStatus);

                // A not-started status with recorded doses still lists those doses. Only an empty
                // list falls back to the generic not-started subtext.
                if (this.vaccineStatus.getAdministeredVaccines().size() > 0) {
                    addDoseSubtexts(this.vaccineStatus.getAdministeredVaccines(), theme);
                } else {
                    subtext = getContext().getString(
                        R.string.wp_infection_control_covid_vaccine_status_not_started_subtext);
                }
                setupInfoBanner(false);
                break;
            case InProgress:
                title = formatStatusText(context, vaccineStatus);
                // A subtitle appears only when a due date is known. For example, one administered
                // dose gives a subtitle naming dose 2 and its due date.
                if (null != vaccineStatus.getNextVaccineDueDate()) {
                    subtitle = formatInProgressSubtitle(vaccineStatus.getNextVaccineDueDate(),
                                                        vaccineStatus.getVaccineDosesAdministered());
                }
                addDoseSubtexts(vaccineStatus.getAdministeredVaccines(), theme);
                // The warning syringe is used only when the organization supports reconciliation
                // and the status reports unreconciled vaccines. The null checks cover rows built
                // by the layout constructors.
                if (null != patientContext && null != patientContext.getOrganization()
                    && (patientContext.getOrganization().isFeatureSupported(SupportedFeature.COVID_VACCINE_RECONCILIATION))
                    && vaccineStatus.hasUnreconciledVaccines()
                ) {
                    //use the warning syringe icon
                    iconResId = R.drawable.syringe_yield;
                    iconImageView.setContentDescription(getResources().
                        getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }
                setupInfoBanner(false);
                break;
            case Completed:
                title = formatStatusText(context, vaccineStatus);
                addDoseSubtexts(vaccineStatus.getAdministeredVaccines(), theme);
                if (null != patientContext && null != patientContext.getOrganization()
                    && (patientContext.getOrganization().isFeatureSupported(SupportedFeature.COVID_VACCINE_RECONCILIATION))
                    && vaccineStatus.hasUnreconciledVaccines()
                ) {
                    //use the warning syringe icon
                    iconResId = R.drawable.syringe_yield;
                    iconImageView.setContentDescription(getResources().
                        getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }
                // This check runs after the warning check, so the green-light check icon replaces
                // a warning icon. Clearing the content description drops the warning text that was
                // set above.
                if (vaccineStatus.isShowVaccineGreenLight()) {
                    titleTextView.setTextColor(InfectionControlUtilities.SUCCESS_TEXT_COLOR);
                    iconResId = R.drawable.circle_check_icon;
                    iconImageView.setContentDescription(null);
                }
                // A completed status can still show the next-dose subtitle when fewer doses are
                // administered than required. For example, 2 of 3 doses gives a subtitle for dose
                // 3.
                if (null != vaccineStatus.getNextVaccineDueDate() &&
                    vaccineStatus.getVaccineDosesAdministered() < vaccineStatus.getVaccineDosesRequired()) {
                    subtitle = formatInProgressSubtitle(vaccineStatus.getNextVaccineDueDate(),
                        vaccineStatus.getVaccineDosesAdministered());
                }
                // Only the completed case passes true, so only its banner can be hidden while the
                // row is collapsed.
                setupInfoBanner(true);
                break;
            // Unknown shows a fixed warning message banner and skips setupInfoBanner, so no query
            // or sync prompt appears.
            case Unknown:
                title = formatStatusText(context, vaccineStatus);
                subtext = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_unknown_subtext);
                String incompleteMessageText = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_incomplete_banner_text);
                super.setMessageBanner(incompleteMessageText, BannerStyle.WARNING);
                break;
            // Returns before setDetails and setOrg, so a hidden row keeps whatever content it had
            // before.
            default:
                // Do not display anything for other statuses
                this.setVisibility(View.GONE);
                return;
        }

        // Any of title, subtitle and subtext may still be null, depending on the case taken above.
        super.setDetails(title, subtitle, subtext, iconResId, null, isFirstInList);
        super.setOrg(vaccineStatus.getVaccineStatusOrganizationInfo());
    }
    // clang-format on


    private void addDoseSubtexts(List<AdministeredVaccine> vaccineStatuses, IPETheme theme) {
        // Leaves the subtext area untouched when there are no doses or when the context, status or
        // theme is missing.
        if (vaccineStatuses == null || vaccineStatuses.isEmpty() || patientContext == null || vaccineStatus == null || theme == null) {
            return;
        }

        boolean needsVaccineIcon = false;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Adds one VaccineDoseSubtext per dose, in list order, to a vertical container. Each one
        // gets the same dose-subtext info computed from the whole status.
        for (AdministeredVaccine administeredVaccine : vaccineStatuses) {
            VaccineDoseSubtext vaccineDoseSubtext = new VaccineDoseSubtext(getContext(), patientContext, this.vaccineStatus, actionListener);
            vaccineDoseSubtext.setDose(administeredVaccine,
                    InfectionControlUtilities.getDoseSubtextInfo(this.vaccineStatus, this.patientContext), theme, readOnly);
            linearLayout.addView(vaccineDoseSubtext);
            // Because this is an else-if, a dose flagged both just added and just discarded does
            // not set hasUnreconciledDose.
            if (administeredVaccine.isJustAdded()) {
                needsVaccineIcon = true;
            } else if (administeredVaccine.isJustDiscarded()) {
                needsVaccineIcon = true;
                hasUnreconciledDose = true;
            }
        }

        // The dose list is attached before the organization check, so it still appears when the
        // organization is null.
        super.setCustomSubtext(linearLayout);

        IPEOrganization org = patientContext.getOrganization();
        if(org != null){
            if(org.isFeatureSupported(SupportedFeature.COVID_VACCINE_RECONCILIATION)
                && vaccineStatus.hasUnreconciledVaccines()){
                needsVaccineIcon = true;
            }
        }

        // The vaccine icon is shown for a just-added or just-discarded dose, or for unreconciled
        // vaccines under reconciliation support. Nothing here hides it again.
        if (needsVaccineIcon) {
            super.showVaccineIcon();
        }
    }

    /**
     * Runs a chain of gates: not read-only, a patient context and organization exist, the
     * registry-query feature is on, and a status is set. It then picks one banner, or leaves the
     * banner as it is when no branch matches. canCollapse is forwarded to
     * setHideInfoBannerWhenCollapsed.
     */
    private void setupInfoBanner(boolean canCollapse){
        if (readOnly) {
            return;
        }

        OrganizationContext orgContext = patientContext;
        if (orgContext == null) {
            return;
        }

        IPEOrganization org = patientContext.getOrganization();
        if (org == null) {
            return;
        }

        if(!org.isFeatureSupported(SupportedFeature.COVID_REGISTRY_QUERY)){
            return;
        }

        if (vaccineStatus == null) { return; }

        //decide if we should show info banner at all based on query status
        boolean canShow = false;
        // The H2G flag decides which info object controls visibility. With the flag,
        // queryAndSyncInfo must allow the update banner; without it, queryInfo must allow the
        // query banner.
        boolean useH2GQueryAndSync = org.isFeatureSupported(SupportedFeature.H2G_COVID_VACCINE_SYNC);
        QueryInfo queryInfo = vaccineStatus.getQueryInfo();
        QueryAndSyncInfo queryAndSyncInfo = vaccineStatus.getQueryAndSyncInfo();
        if(useH2GQueryAndSync ? (queryAndSyncInfo != null && queryAndSyncInfo.isCanShowUpdateBanner()) :
                (queryInfo != null && queryInfo.isCanShowQueryBanner())){
            canShow = true;
        }
        if(!canShow){
            //don't show and quit before spinner
            return;
        }

        // This is set only after canShow passes, so rows that show no banner never change the
        // collapse setting.
        super.setHideInfoBannerWhenCollapsed(canCollapse);

        // Priority order: a just-submitted request, then a pending patient update, then the query
        // state. The query state is used only when there is no reconcilable vaccine and no
        // just-discarded dose; otherwise no banner is set here.
        if(requestSubmitted) {
            //set success view
            showRequestSubmittedSuccess();
        } else if (vaccineStatus.hasPendingPatientUpdate()) {
            //set info view
            showRequestSubmittedBanner();
        } else if (!vaccineStatus.hasReconcilableVaccine() && !hasUnreconciledDose) {
            if(useH2GQueryAndSync){
                // queryAndSyncInfo is non-null here because canShow under the H2G flag required
                // it.
                switch (queryAndSyncInfo.getQueryAndSyncStatus()) {
                    // An InProgress status resumes polling with a fresh loading banner and a reset
                    // retry count.
                    case InProgress:
                        queryAndSyncH2G(true);
                        break;
                    case NotStarted:
                        handleRegistryQueryStatus(queryAndSyncInfo);
                        break;
                    case CompleteNewData:
                        showQuerySuccessBanner(true);
                        break;
                    case CompleteNoData:
                        showSyncOutcomeBanner();
                        break;
                    case Disabled:
                        showReconciliationBanner();
                        break;
                    default:
                        handleRegistryQueryStatus(queryAndSyncInfo);
                }
            } else{
                // queryInfo is non-null here because canShow without the H2G flag required it.
                switch (vaccineStatus.getQueryInfo().getRegistryQueryStatus()) {
                    case InProgress:
                        queryAndSyncLegacy(true);
                        break;
                    case CompleteNewData:
                        showQuerySuccessBanner(false);
                        break;
                    case CompleteNoData:
                        showLegacyFailedQueryBanner();
                        break;
                    case Disabled:
                        showReconciliationBanner();
                        break;
                    default:
                        showDefaultQueryPrompt();
                }
            }
        }
    }

    /**
     * Shows a two-button prompt. The H2G flag is checked when the banner is built, but each click
     * reads the query info at click time, so the latest stored result decides between starting a
     * query and showing the outcome banner. The secondary button always calls queryRegistry.
     */
    private void showDefaultQueryPrompt() {
        Context context = getContext();
        if(context==null){
            return;
        }

        String message = context.getString(R.string.wp_infection_control_default_query_message);
        String primaryButtonText = context.getString(R.string.wp_infection_control_query_primary_button_text);
        View.OnClickListener primaryButtonClickListener;

        IPEOrganization org = patientContext.getOrganization();
        if(org!=null && org.isFeatureSupported(SupportedFeature.H2G_COVID_VACCINE_SYNC)){
            //if sync is enabled, the primary button syncs
            primaryButtonClickListener = v -> {
                QueryAndSyncInfo queryAndSyncInfo = vaccineStatus.getQueryAndSyncInfo();
                if(queryAndSyncInfo != null && queryAndSyncInfo.isCanQueryRegistry()){
                    queryAndSyncH2G(true);
                } else{
                    showSyncOutcomeBanner();
                }
            };
        } else{
            //if sync is not enabled, the primary button queries the registry
            primaryButtonClickListener = v -> {
                QueryInfo queryInfo = vaccineStatus.getQueryInfo();
                if(queryInfo != null && queryInfo.isCanQueryRegistry()){
                    queryAndSyncLegacy(true);
                } else{
                    showLegacyFailedQueryBanner();
                }
            };
        }
        String secondaryButtonText = context.getString(R.string.wp_infection_control_query_secondary_button_text);
        View.OnClickListener secondaryButtonClickListener = v -> queryRegistry();

        super.setInfoBannerWithTwoButtons(context.getString(R.string.wp_infection_control_default_query_title),
                message, primaryButtonText, primaryButtonClickListener,
                secondaryButtonText, secondaryButtonClickListener,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * The questionnaire button is offered only when a listener exists and the questionnaire value
     * is non-blank. Otherwise the banner has only a message.
     */
    private void showLegacyFailedQueryBanner(){
        if (actionListener != null && !StringUtils.isNullOrWhiteSpace(vaccineStatus.getVaccineQuestionnaireEpicHttp())){
            //a questionnaire is available, show the button
            super.setInfoBanner(getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_try_again_or_enter_details),
                    getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                    //need to go to vaccine questionnaire
                    v -> actionListener.openVaccineQuestionnaire(), StatusDetailRow.BannerStyle.INFORMATIONAL);
        } else {
            //no questionnaire is available, don't show the button
            super.setInfoBanner(getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_message),
                    null, null, StatusDetailRow.BannerStyle.INFORMATIONAL);
        }
    }

    /**
     * Shown when the status already has a pending patient update. It uses the same texts as the
     * success banner but the informational style.
     */
    private void showRequestSubmittedBanner(){
        super.setInfoBanner(getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
                null,
                null,
                BannerStyle.INFORMATIONAL);
    }

    private void showRequestSubmittedSuccess(){
        String title = getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title);
        String description = getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message);
        super.setInfoBanner(title, description, null, null, BannerStyle.SUCCESS);
        // After 500 ms, moves accessibility focus to the banner so screen readers announce the
        // success.
        infoBanner.postDelayed(() -> {
            infoBanner.performAccessibilityAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(),
                    null);
        }, 500);
    }

    /**
     * The learn-more button is added only on the H2G path and only when at least one organization
     * was last queried. It opens the sheet with hasReconciledVaccine set to true. The legacy path
     * always gets a plain success banner.
     */
    private void showQuerySuccessBanner(boolean fromH2G){
        String title = getContext().getString(R.string.wp_infection_control_success_query_title);
        String description = getContext().getString(R.string.wp_infection_control_success_query_message);
        boolean hasList = false;
        if(fromH2G){
            QueryAndSyncInfo queryAndSyncInfo = vaccineStatus.getQueryAndSyncInfo();
            if(queryAndSyncInfo != null){
                List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations = queryAndSyncInfo.getLastQueriedOrganizations();
                if (lastQueriedOrganizations != null && lastQueriedOrganizations.size() > 0){
                    hasList = true;
                }
            }
        }

        if(!hasList){
            //legacy query, or no organizations were queried
            super.setInfoBanner(title, description, null, null, BannerStyle.SUCCESS);
        } else{
            //organizations were queried, offer the learn more button
            String secondaryButtonText = getContext().getString(R.string.wp_infection_control_prelogin_nudge_learn_more_button);
            View.OnClickListener secondaryButtonClickListener = v -> {
                showLearnMoreSheet(true, false);
            };
            super.setInfoBannerWithTwoButtons(title, description, null, null, secondaryButtonText, secondaryButtonClickListener, StatusDetailRow.BannerStyle.SUCCESS);
        }
        infoBanner.postDelayed(() -> {
            infoBanner.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }, 500);
    }

    private void showSyncOutcomeBanner(){
        Context context = getContext();
        // If there is no status, context or sync info, this returns without changing the banner,
        // so an earlier banner such as the loading one stays visible.
        if(vaccineStatus==null || context==null){
            return;
        }
        QueryAndSyncInfo queryAndSyncInfo = vaccineStatus.getQueryAndSyncInfo();
        if(queryAndSyncInfo == null){
            return;
        }

        // The enter-details button and the sheet's canEnterDetails flag both depend on this value.
        boolean hasQuestionnaire = actionListener != null && !StringUtils.isNullOrWhiteSpace(vaccineStatus.getVaccineQuestionnaireEpicHttp());
        String title, message, primaryButtonText, secondaryButtonText;
        View.OnClickListener primaryButtonClickListener, secondaryButtonClickListener;

        primaryButtonText = context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text);

        List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations = queryAndSyncInfo.getLastQueriedOrganizations();
        boolean hasList = lastQueriedOrganizations != null && lastQueriedOrganizations.size() > 0;

        secondaryButtonText = context.getString(R.string.wp_infection_control_prelogin_nudge_learn_more_button);

        // Four outcomes come from timed-out versus no-data and whether organizations were queried;
        // each is then split by questionnaire availability. Timed-out outcomes use the failed
        // titles, and the others use the no-data titles. For example, a timeout with two queried
        // organizations and no questionnaire shows the failed-sync title, the failed-query message
        // and only a learn-more button.
        if(queryAndSyncInfo.isQueryAndSyncTimedOut()){
            if (hasList) {
                if(hasQuestionnaire){
                    //we have enough configured to enter details, show the button
                    title = context.getString(R.string.wp_infection_control_failed_sync_title);
                    message = context.getString(R.string.wp_infection_control_failed_sync_try_again_or_enter_details);
                    primaryButtonClickListener  = v -> {
                        //need to go to vaccine questionnaire
                        actionListener.openVaccineQuestionnaire();
                    };
                    secondaryButtonClickListener  = v -> showLearnMoreSheet(false, true);
                    //there is a list, show the learn more button
                    super.setInfoBannerWithTwoButtons(title, message,
                            primaryButtonText, primaryButtonClickListener,
                            secondaryButtonText, secondaryButtonClickListener,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                } else {
                    //we don't have enough configured, don't show the button
                    title = context.getString(R.string.wp_infection_control_failed_sync_title);
                    message = context.getString(R.string.wp_infection_control_failed_query_message);
                    secondaryButtonClickListener  = v -> showLearnMoreSheet(false, false);
                    //there is a list, show the learn more button
                    super.setInfoBannerWithTwoButtons(title, message,
                            null, null,
                            secondaryButtonText, secondaryButtonClickListener,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                }
            } else {
                //query, no data
                if(hasQuestionnaire){
                    //we have enough configured to enter details, show the button
                    title = context.getString(R.string.wp_infection_control_failed_query_title);
                    message = context.getString(R.string.wp_infection_control_failed_sync_try_again_or_enter_details);
                    primaryButtonClickListener  = v -> {
                        //need to go to vaccine questionnaire
                        actionListener.openVaccineQuestionnaire();
                    };
                    super.setInfoBannerWithTwoButtons(title, message,
                            primaryButtonText, primaryButtonClickListener,
                            null, null,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                } else {
                    //we don't have enough configured, don't show the button
                    title = context.getString(R.string.wp_infection_control_failed_query_title);
                    message = context.getString(R.string.wp_infection_control_failed_query_message);
                    super.setInfoBannerWithTwoButtons(title, message,
                            null, null,
                            null, null,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                }
            }
        } else{
            if (hasList) {
                if(hasQuestionnaire){
                    //we have enough configured to enter details, show the button
                    title = context.getString(R.string.wp_infection_control_no_data_sync_title);
                    message = context.getString(R.string.wp_infection_control_no_data_sync_enter_details);
                    primaryButtonClickListener  = v -> {
                        //need to go to vaccine questionnaire
                        actionListener.openVaccineQuestionnaire();
                    };
                    secondaryButtonClickListener  = v -> showLearnMoreSheet(false, true);
                    //there is a list, show the learn more button
                    super.setInfoBannerWithTwoButtons(title, message,
                            primaryButtonText, primaryButtonClickListener,
                            secondaryButtonText, secondaryButtonClickListener,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                } else {
                    //we don't have enough configured, don't show the button
                    title = context.getString(R.string.wp_infection_control_no_data_sync_title);
                    message = context.getString(R.string.wp_infection_control_no_data_sync_contact_provider);
                    secondaryButtonClickListener  = v -> showLearnMoreSheet(false, false);
                    //there is a list, show the learn more button
                    super.setInfoBannerWithTwoButtons(title, message,
                            null, null,
                            secondaryButtonText, secondaryButtonClickListener,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                }
            } else {
                //query, no data
                if(hasQuestionnaire){
                    //we have enough configured to enter details, show the button
                    title = context.getString(R.string.wp_infection_control_no_data_query_title);
                    message = context.getString(R.string.wp_infection_control_no_data_sync_enter_details);
                    primaryButtonClickListener  = v -> {
                        //need to go to vaccine questionnaire
                        actionListener.openVaccineQuestionnaire();
                    };
                    super.setInfoBannerWithTwoButtons(title, message,
                            primaryButtonText, primaryButtonClickListener,
                            null, null,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                } else {
                    //we don't have enough configured, don't show the button
                    title = context.getString(R.string.wp_infection_control_no_data_query_title);
                    message = context.getString(R.string.wp_infection_control_no_data_sync_contact_provider);
                    super.setInfoBannerWithTwoButtons(title, message,
                            null, null,
                            null, null,
                            StatusDetailRow.BannerStyle.INFORMATIONAL);
                }
            }
        }
    }

    /**
     * Sets a banner only when a questionnaire is available; otherwise the current banner is left
     * unchanged. With queried organizations, it adds a learn-more button that opens the sheet with
     * canEnterDetails true.
     */
    private void showReconciliationBanner(){
        Context context = getContext();
        if(vaccineStatus==null || context==null){
            return;
        }

        String title, message, primaryButtonText, secondaryButtonText;
        View.OnClickListener primaryButtonClickListener, secondaryButtonClickListener;
        StatusDetailRow.BannerStyle style;

        boolean hasList = false;
        QueryAndSyncInfo queryAndSyncInfo = vaccineStatus.getQueryAndSyncInfo();
        if(queryAndSyncInfo != null) {
            List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations = queryAndSyncInfo.getLastQueriedOrganizations();
            if (lastQueriedOrganizations != null && lastQueriedOrganizations.size() > 0) {
                hasList = true;
            }
        }

        if(hasList){
            if(actionListener != null && !StringUtils.isNullOrWhiteSpace(vaccineStatus.getVaccineQuestionnaireEpicHttp())){
                primaryButtonText = context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text);
                secondaryButtonText = context.getString(R.string.wp_infection_control_prelogin_nudge_learn_more_button);

                title = context.getString(R.string.wp_infection_control_default_query_title);
                message = context.getString(R.string.wp_infection_control_recon_enter_details);

                primaryButtonClickListener  = v -> {
                    //need to go to vaccine questionnaire
                    actionListener.openVaccineQuestionnaire();
                };
                secondaryButtonClickListener  = v -> {
                    //need to show the bottom sheet
                    showLearnMoreSheet(false, true);
                };
                style = StatusDetailRow.BannerStyle.INFORMATIONAL;
                super.setInfoBannerWithTwoButtons(title, message, primaryButtonText, primaryButtonClickListener, secondaryButtonText, secondaryButtonClickListener, style);
            }
        } else {
            if(actionListener != null && !StringUtils.isNullOrWhiteSpace(vaccineStatus.getVaccineQuestionnaireEpicHttp())){
                primaryButtonText = context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text);

                title = context.getString(R.string.wp_infection_control_default_query_title);
                message = context.getString(R.string.wp_infection_control_recon_enter_details);

                primaryButtonClickListener  = v -> {
                    //need to go to vaccine questionnaire
                    actionListener.openVaccineQuestionnaire();
                };

                style = StatusDetailRow.BannerStyle.INFORMATIONAL;

                super.setInfoBanner(title, message, primaryButtonText, primaryButtonClickListener, style);
            }
        }
    }

    /**
     * Does nothing unless the context is a FragmentActivity and both the patient context and the
     * status are set. The dismiss listener removes the sheet in its own fragment transaction.
     */
    private void showLearnMoreSheet(boolean hasReconciledVaccine, boolean canEnterDetails){
        //show bottom sheet
        //get support manager and patientContext
        if(getContext() instanceof FragmentActivity && patientContext != null && vaccineStatus != null){
            FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
            VaccineSyncLearnMoreBottomSheet bottomSheet = VaccineSyncLearnMoreBottomSheet.newInstance(patientContext, vaccineStatus, hasReconciledVaccine, canEnterDetails);
            bottomSheet.setOnDismissClickListener(view -> {
                //on dismiss
                FragmentTransaction t = fm.beginTransaction();
                t.remove(bottomSheet);
                t.commit();
            });
            bottomSheet.show(fm, "covidVaccineSyncLearnMoreBottomSheet");
        }
    }

    private void showQueryLoadingBanner(){
        super.setLoadingInfoBanner(getContext().getString(R.string.wp_infection_control_loading_query_title),
                getContext().getString(R.string.wp_infection_control_loading_query_message),
                null, null, BannerStyle.INFORMATIONAL, true);
    }

    /**
     * needsLoading is true for a user-started query: it resets retryCount and shows the loading
     * banner. Re-polls pass false, which keeps the count and the current banner. needsLoading is
     * also forwarded to the service factory.
     */
    private void queryAndSyncH2G(boolean needsLoading){
        if(getContext()==null || patientContext == null || patientContext.getUser() == null || vaccineStatus == null || vaccineStatus.getQueryAndSyncInfo()==null){
            return;
        }

        if(needsLoading){
            retryCount = 0;
            showQueryLoadingBanner();
        }

        QueryAndSyncInfo caller = vaccineStatus.getQueryAndSyncInfo();

        // The current sync info's can-sync and can-query flags and the status's sync-enabled
        // organizations are passed so the request matches what the banner offered.
        WebService<QueryAndSyncResponse> service = (WebService<QueryAndSyncResponse>) VaccineWebServiceFactory.getInstance().
                getQueryAndSyncService(patientContext,
                        false,
                        caller.isCanSyncH2gVaccines(),
                        caller.isCanQueryRegistry(),
                        needsLoading,
                        vaccineStatus.getVaccineSyncEnabledOrganizations(),
                        vaccineStatus.hasVaccineSyncDisabledOrganizations());
        // A null response or missing sync info is treated like a failure, and both lead to the
        // outcome banner.
        service.setCompleteListener(response -> {
            if(response==null || response.getQueryAndSyncInfo()==null){
                //error on response, fall back to no data
                if(vaccineStatus != null){
                    showSyncOutcomeBanner();
                }
            } else{
                handleH2GQueryResult(response.getQueryAndSyncInfo());
            }
        });
        service.setErrorListener(error -> {
            if(vaccineStatus != null){
                showSyncOutcomeBanner();
            }
        });
        // The result arrives later through the listeners above. This method returns before any
        // banner update from the response.
        service.run();
    }

    //handles no sync scenario
    private void queryAndSyncLegacy(boolean needsLoading){
        // Unlike the H2G path, this does not check vaccineStatus. The result handler reads it when
        // the response arrives.
        if(getContext()==null || patientContext == null || patientContext.getUser() == null){
            return;
        }

        if(needsLoading){
            retryCount = 0;
            showQueryLoadingBanner();
        }

        WebService<QueryInfoResponse> service = (WebService<QueryInfoResponse>) VaccineWebServiceFactory.getInstance().
                getRegistryQueryService(patientContext, false);
        // A missing or empty response and a service error both end in the legacy failed-query
        // banner.
        service.setCompleteListener(response -> {
            if(response==null || response.getQueryInfo()==null){
                //error on response, fall back to failed query
                showLegacyFailedQueryBanner();
            } else{
                handleLegacyQueryResult(response.getQueryInfo());
            }
        });
        service.setErrorListener(error -> {
            //error on service, fall back to legacy failed query
            showLegacyFailedQueryBanner();
        });
        service.run();
    }

    private void handleH2GQueryResult(QueryAndSyncInfo newInfo){
        if(newInfo == null){
            return;
        }

        boolean shouldFocus = true;
        // This must be read before setQueryAndSyncInfo replaces the stored info; otherwise the
        // comparison would always be equal.
        boolean statusDidChange = vaccineStatus.getQueryAndSyncInfo().getQueryAndSyncStatus() != newInfo.getQueryAndSyncStatus();

        vaccineStatus.setQueryAndSyncInfo(newInfo);

        // Focus moves to the banner only when the status changed from the stored one. Example:
        // InProgress followed by another InProgress poll leaves statusDidChange false, so focus is
        // not moved again on each poll.
        switch (newInfo.getQueryAndSyncStatus()) {
            case NotStarted:
                //fall back to no data
                shouldFocus = statusDidChange;
                showSyncOutcomeBanner();
                break;
            case InProgress:
                //try again until retry cap
                if (retryCount < 10) {
                    shouldFocus = statusDidChange;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        retryCount++;
                        queryAndSyncH2G(false);
                    }, 3000);
                } else {
                    //we reached the limit, fall back to no data
                    showSyncOutcomeBanner();
                }
                break;
            // New data returns before the focus step, because refresh rebuilds the list through
            // the listener.
            case CompleteNewData:
                //trigger new list initialization
                if(actionListener != null){
                    actionListener.refresh(null);
                }
                return;
            case CompleteNoData:
                //fall back to no data
                shouldFocus = statusDidChange;
                showSyncOutcomeBanner();
                break;
            // Any other status goes through the shared decision used for NotStarted at setup.
            default:
                shouldFocus = statusDidChange;
                handleRegistryQueryStatus(newInfo);
        }
        if(shouldFocus){
            infoBanner.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    //handles no sync scenario
    private void handleLegacyQueryResult(QueryInfo newInfo){
        if(newInfo == null){
            return;
        }

        boolean shouldFocus = true;
        // Read before setQueryInfo replaces the stored info, for the same reason as in the H2G
        // handler.
        boolean statusDidChange = vaccineStatus.getQueryInfo().getRegistryQueryStatus() != newInfo.getRegistryQueryStatus();

        vaccineStatus.setQueryInfo(newInfo);

        switch (newInfo.getRegistryQueryStatus()) {
            case NotStarted:
                //fall back to legacy failed query
                shouldFocus = statusDidChange;
                showLegacyFailedQueryBanner();
                break;
            case InProgress:
                //try again until retry cap
                if (retryCount < 10) {
                    shouldFocus = statusDidChange;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        retryCount++;
                        queryAndSyncLegacy(false);
                    }, 2000);
                } else {
                    //we reached the limit, fall back to legacy failed query
                    showLegacyFailedQueryBanner();
                }
                break;
            case CompleteNewData:
                //trigger new list initialization
                if(actionListener != null){
                    actionListener.refresh(null);
                }
                return;
            case CompleteNoData:
                //fall back to legacy failed query
                shouldFocus = statusDidChange;
                showLegacyFailedQueryBanner();
                break;
            default:
                // Unrecognized statuses show the default prompt again so the user can retry.
                shouldFocus = statusDidChange;
                showDefaultQueryPrompt();
                break;
        }
        if(shouldFocus){
            infoBanner.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    /**
     * Called from the secondary button of both default banners. With the H2G flag it calls the
     * query-and-sync service with all sync and query options off and an empty organization list;
     * otherwise it calls the registry service with true. Either completion dismisses the banner
     * and moves focus to the title, whatever the response holds.
     */
    private void queryRegistry() {
        if (patientContext == null || patientContext.getOrganization() == null) {
            return;
        }
        // Without the H2G flag, a missing queryInfo stops the call. With the flag, only a null
        // status stops it.
        if (vaccineStatus == null || (vaccineStatus.getQueryInfo() == null
                && !patientContext.getOrganization().isFeatureSupported(SupportedFeature.H2G_COVID_VACCINE_SYNC))){
            return;
        }

        IPEOrganization org = patientContext.getOrganization();
        if(org != null && org.isFeatureSupported(SupportedFeature.H2G_COVID_VACCINE_SYNC)){
            WebService<QueryAndSyncResponse> service = (WebService<QueryAndSyncResponse>) VaccineWebServiceFactory.getInstance().getQueryAndSyncService(patientContext, true, false, false, false, new ArrayList<>(), false);
            service.setCompleteListener(response -> {
                super.dismissInfoBanner();
                titleTextView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
            });

            // On error, the H2G branch rebuilds the banner from the stored sync info, while the
            // legacy branch shows the default prompt.
            service.setErrorListener(error -> {
                if (vaccineStatus != null) {
                    //on error, fall back to the registry query status handling
                    handleRegistryQueryStatus(vaccineStatus.getQueryAndSyncInfo());
                }
            });
            service.run();
        } else{
            WebService<QueryInfoResponse> service = (WebService<QueryInfoResponse>) VaccineWebServiceFactory.getInstance().getRegistryQueryService(patientContext, true);
            service.setCompleteListener(response -> {
                super.dismissInfoBanner();
                titleTextView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
            });

            service.setErrorListener((error) -> showDefaultQueryPrompt());
            service.run();
        }
    }

    /**
     * Picks between the two default banners. Query plus sync gives the query-and-sync message.
     * Query alone for a non-external organization gives the registry prompt. Everything else gets
     * the sync-only message. Example: canQuery true, canSync false and an external organization
     * lead to showDefaultQueryBanner(false).
     */
    private void handleRegistryQueryStatus(QueryAndSyncInfo newInfo){
        if(vaccineStatus == null || newInfo == null){
            return;
        }
        if(!newInfo.isCanShowUpdateBanner()){
            return;
        }
        if(newInfo.isCanQueryRegistry() && newInfo.isCanSyncH2gVaccines()) {
            //can sync and query the registry, show the query and sync message
            showDefaultQueryBanner(true);
        } else{
            if(newInfo.isCanQueryRegistry() && !vaccineStatus.getVaccineStatusOrganizationInfo().isExternal()){
                //can query the registry for a local organization, show the default query prompt
                showDefaultQueryPrompt();
            } else {
                //show the sync message
                showDefaultQueryBanner(false);
            }
        }
    }

    private void showDefaultQueryBanner(boolean canQueryRegistry){
        Context context = getContext();
        if(context == null){
            return;
        }

        String title = context.getString(R.string.wp_infection_control_default_query_title);
        String message;
        if(canQueryRegistry){
            message = context.getString(R.string.wp_infection_control_default_query_and_sync_message);
        } else{
            message = context.getString(R.string.wp_infection_control_default_sync_message);
        }
        String primaryButtonText = context.getString(R.string.wp_infection_control_query_primary_button_text);
        // The sync info is checked again at click time, so a result stored after the banner
        // appeared decides between the outcome banner and a new query-and-sync call.
        View.OnClickListener primaryButtonClickListener = v -> {
            if(getContext()==null || patientContext == null || vaccineStatus == null || vaccineStatus.getQueryAndSyncInfo()==null
                || !vaccineStatus.getQueryAndSyncInfo().canQueryOrSync()){
                showSyncOutcomeBanner();
            } else {
                queryAndSyncH2G(true);
            }
        };

        String secondaryButtonText = context.getString(R.string.wp_infection_control_query_secondary_button_text);
        View.OnClickListener secondaryButtonClickListener = v -> queryRegistry();
        super.setInfoBannerWithTwoButtons(title, message,
                primaryButtonText, primaryButtonClickListener,
                secondaryButtonText, secondaryButtonClickListener,
                StatusDetailRow.BannerStyle.INFORMATIONAL);
    }

    /**
     * The next dose number is currentDose + 1. For example, currentDose 2 and a due date give a
     * subtitle for dose 3 with the medium month-date-year text.
     */
    private String formatInProgressSubtitle(Date nextDoseDueDate, int currentDose) {
        String nextDoseDueDateString = DateUtil.formatDate(nextDoseDueDate,
            DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);

        int nextDose = currentDose + 1;
        return getResources()
                .getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle,
                        String.valueOf(nextDose), nextDoseDueDateString);
    }

    /**
     * Static, so it depends only on its arguments. It passes administered and required counts plus
     * the green-light flag, which decides the success styling chosen in the Completed case.
     */
    private static String formatStatusText(Context context, CovidPatientStatus vaccineStatus) {
        return CovidStatusFormatter.getStatusTitle(context, vaccineStatus.getVaccineStatus(), vaccineStatus.getVaccineDosesAdministered(),
                                      vaccineStatus.getVaccineDosesRequired(), true,
                                      vaccineStatus.isShowVaccineGreenLight());
    }
}
