/*
 * Builds a vertical stack of text lines for one administered vaccine dose and, when the dose can
 * still be reconciled, a pair of accept and discard buttons. setDose rebuilds every child on each
 * call. Either button calls reconcile, which disables both buttons and posts a reconciliation
 * request built by VaccineWebServiceFactory. A successful answer with a new status goes to the
 * listener; any other outcome re-enables the buttons and shows the error line. The errorLine field
 * is assigned only where setDose draws the buttons, and reconcile is reachable only from those
 * buttons.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.listeners.TestResultSource;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientReconAction;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionRequest;
import com.brivitra.patientengagement.infectioncontrol.models.ReconStatus;
import com.brivitra.patientengagement.infectioncontrol.models.ReconciliationResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities.DoseSubtextInfo;
import com.brivitra.patientengagement.infectioncontrol.webservice.VaccineWebServiceFactory;

/**
 * One administered dose below the vaccine status: which dose, when, what and where, and for a dose
 * that another source reported, buttons that add it to the patient's record or discard it.
 */
public class VaccineDoseSubtext extends LinearLayout {
    /**
     * Used only to build the reconciliation request.
     */
    private final PatientContext patientContext;
    /**
     * The status shown when the view was built; its other organizations are copied onto each new
     * status that a reconciliation returns.
     */
    private final CovidPatientStatus covidStatus;
    /**
     * May be null, in which case a successful reconciliation updates nothing outside this view.
     */
    private final TestResultSource listener;
    /**
     * Set only when setDose draws the buttons, and kept hidden until a reconciliation fails.
     */
    private TextView errorLine;

    public VaccineDoseSubtext(Context context, PatientContext patientContext, CovidPatientStatus covidStatus, TestResultSource listener) {
        super(context);
        this.patientContext = patientContext;
        this.covidStatus = covidStatus;
        this.listener = listener;
        setOrientation(VERTICAL);
    }

    /**
     * @param readOnly a read-only dose offers no actions
     */
    public void setDose(AdministeredVaccine dose, DoseSubtextInfo info, IPETheme theme, boolean readOnly) {
        // Clears the previous dose's lines so that a repeated call replaces the content instead of
        // appending to it.
        removeAllViews();
        Context context = getContext();
        String date = DateUtil.formatDate(dose.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // Within the series the line names the dose's position. For example, dose 2 with 2
        // required uses the "dose of series" text with 2, 2 and the date. A dose numbered past the
        // required count, such as dose 3 of 2, falls back to the plain dose text with its number
        // and date.
        addLine(dose.getDoseNumber() <= info.getDosesRequired()
                ? context.getString(R.string.wp_infection_control_dose_of_series, dose.getDoseNumber(), info.getDosesRequired(), date)
                : context.getString(R.string.wp_infection_control_dose, dose.getDoseNumber(), date));
        // With no manufacturer the line is the bare name; otherwise the name and manufacturer are
        // combined through one formatted string.
        String name = StringUtils.isNullOrWhiteSpace(dose.getManufacturer()) ? dose.getName()
                : context.getString(R.string.wp_infection_control_dose_name_and_manufacturer, dose.getName(), dose.getManufacturer());
        addLine(name);
        if (!StringUtils.isNullOrWhiteSpace(dose.getLotNumber())) {
            addLine(context.getString(R.string.wp_infection_control_dose_lot, dose.getLotNumber()));
        }
        if (!StringUtils.isNullOrWhiteSpace(dose.getLocation())) {
            addLine(context.getString(R.string.wp_infection_control_dose_location, dose.getLocation()));
        }
        // Just-added takes precedence over just-discarded, so at most one of these two lines
        // appears.
        if (dose.isJustAdded()) {
            addLine(context.getString(R.string.wp_infection_control_dose_just_added));
        } else if (dose.isJustDiscarded()) {
            addLine(context.getString(R.string.wp_infection_control_dose_just_discarded));
        }
        // A pending review replaces the actions. The buttons appear only when the view is not
        // read-only, the info allows reconciliation, and the dose can be reconciled and has not
        // been already.
        if (dose.hasPendingReconciliation()) {
            addLine(context.getString(R.string.wp_infection_control_dose_pending_review));
        } else if (!readOnly && info.canReconcile() && dose.canBeReconciled() && !dose.isReconciled()) {
            addLine(context.getString(R.string.wp_infection_control_dose_reconcile_prompt));
            // The nested layout keeps LinearLayout's default horizontal orientation, so the two
            // buttons sit side by side.
            LinearLayout buttons = new LinearLayout(context);
            Button accept = addButton(buttons, R.string.wp_infection_control_dose_accept, theme);
            Button discard = addButton(buttons, R.string.wp_infection_control_dose_discard, theme);
            // Each listener receives both buttons, so a click on either one disables the whole
            // pair.
            accept.setOnClickListener(v -> reconcile(dose, PatientReconAction.Accept, accept, discard));
            discard.setOnClickListener(v -> reconcile(dose, PatientReconAction.Discard, accept, discard));
            addView(buttons);
            // Added after the buttons and hidden at once, so it takes no space until a failure
            // reveals it.
            errorLine = addLine(context.getString(R.string.wp_infection_control_dose_reconcile_error));
            errorLine.setVisibility(GONE);
        }
    }

    /**
     * Sends the action; the new status it brings goes to the listener, a failure shows below the
     * buttons and lets the patient try again.
     */
    private void reconcile(AdministeredVaccine dose, PatientReconAction action, Button accept, Button discard) {
        // Both buttons are disabled before the request is sent, so a second tap cannot start
        // another action while one is in flight.
        accept.setEnabled(false);
        discard.setEnabled(false);
        // Hides the message left by an earlier failed attempt.
        errorLine.setVisibility(GONE);
        WebService<ReconciliationResult> service = VaccineWebServiceFactory.getInstance()
                .createReconciliationAction(patientContext, new ReconActionRequest(dose.getUri(), action));
        // A null answer, a status other than Success, or a missing new status all count as
        // failure.
        service.setCompleteListener(result -> {
            if (result != null && result.getReconStatus() == ReconStatus.Success && result.getNewCovidStatus() != null) {
                // The other organizations are not part of the answer; they stay what they were.
                result.getNewCovidStatus().setOtherOrganizations(covidStatus.getOtherOrganizations());
                if (listener != null) {
                    listener.refresh(result.getNewCovidStatus());
                }
            } else {
                showReconcileError(accept, discard);
            }
        });
        // A transport or parsing error is handled the same way as a failed answer.
        service.setErrorListener(error -> showReconcileError(accept, discard));
        // The listeners must already be set here, because run starts the request.
        service.run();
    }

    /**
     * Re-enabling the buttons lets the patient try the same action again.
     */
    private void showReconcileError(Button accept, Button discard) {
        accept.setEnabled(true);
        discard.setEnabled(true);
        errorLine.setVisibility(VISIBLE);
    }

    private TextView addLine(String text) {
        TextView line = new TextView(getContext());
        line.setText(text);
        addView(line);
        return line;
    }

    /**
     * Uses the borderless button style and takes the theme's tint color when a theme is given.
     */
    private Button addButton(LinearLayout parent, int textResId, IPETheme theme) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(textResId);
        if (theme != null) {
            button.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        parent.addView(button);
        return button;
    }
}
