/*
 * Builds a bottom sheet in code, entirely from the arguments that newInstance packs into a Bundle.
 * onCreateView reads them back and stacks a title, a found-or-checked line, and one row per
 * queried organization. Below those it adds optional notes and a close button tinted with the
 * organization's theme. The close action runs the listener from setOnDismissClickListener if one
 * is set, and otherwise dismisses the sheet.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineSyncEnabledOrganizationRow;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Tells what the last update of the patient's vaccines looked at: the organizations queried, each
 * with whether it still holds doses to reconcile, and the registries.
 */
public class VaccineSyncLearnMoreBottomSheet extends BottomSheetDialogFragment {
    /**
     * These are the Bundle keys shared by newInstance and onCreateView, so each pair must keep the
     * same string.
     */
    private static final String PATIENT_CONTEXT = "patientContext";
    private static final String STATUS = "status";
    private static final String HAS_RECONCILED_VACCINE = "hasReconciledVaccine";
    private static final String CAN_ENTER_DETAILS = "canEnterDetails";

    /**
     * This listener is not part of the arguments. A sheet that the system recreates, for example
     * on rotation, starts with it null, and its close button then just dismisses.
     */
    private View.OnClickListener onDismissClickListener;

    /**
     * @param hasReconciledVaccine whether the update found doses and added them
     * @param canEnterDetails      whether the patient may enter missing doses themselves
     */
    public static VaccineSyncLearnMoreBottomSheet newInstance(PatientContext patientContext, CovidPatientStatus status,
                                                              boolean hasReconciledVaccine, boolean canEnterDetails) {
        Bundle args = new Bundle();
        args.putParcelable(PATIENT_CONTEXT, patientContext);
        // The status travels as a Serializable. onCreateView casts it back, so it must be a
        // CovidPatientStatus.
        args.putSerializable(STATUS, status);
        args.putBoolean(HAS_RECONCILED_VACCINE, hasReconciledVaccine);
        args.putBoolean(CAN_ENTER_DETAILS, canEnterDetails);
        VaccineSyncLearnMoreBottomSheet sheet = new VaccineSyncLearnMoreBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * What the close button does; without one it dismisses the sheet.
     */
    public void setOnDismissClickListener(View.OnClickListener listener) {
        onDismissClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = requireArguments();
        // requireArguments throws for a sheet not built by newInstance. The status must also be
        // non-null, since the next line calls it directly.
        CovidPatientStatus status = (CovidPatientStatus) args.getSerializable(STATUS);
        QueryAndSyncInfo info = status.getQueryAndSyncInfo();
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // This converts 16 dp to pixels; at a density of 2.0 it gives 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        sheet.setPadding(padding, padding, padding, padding);

        TextView title = addText(sheet, getString(R.string.wp_infection_control_learn_more_title));
        title.setTextSize(20);
        addText(sheet, getString(args.getBoolean(HAS_RECONCILED_VACCINE) ? R.string.wp_infection_control_learn_more_found
                : R.string.wp_infection_control_learn_more_checked));
        // With no sync info, or no organization list, the sheet shows no organization rows.
        if (info != null && info.getLastQueriedOrganizations() != null) {
            for (QueryAndSyncOrganizationInfo organization : info.getLastQueriedOrganizations()) {
                VaccineSyncEnabledOrganizationRow row = new VaccineSyncEnabledOrganizationRow(context);
                row.bindOrganization(organization);
                sheet.addView(row);
            }
        }
        if (info != null && info.isLastQueryIncludedRegistries()) {
            addText(sheet, getString(R.string.wp_infection_control_learn_more_registries));
        }
        if (info != null && info.isLastQueryHadUnsupportedOrgs()) {
            addText(sheet, getString(R.string.wp_infection_control_learn_more_unsupported));
        }
        if (args.getBoolean(CAN_ENTER_DETAILS)) {
            addText(sheet, getString(R.string.wp_infection_control_learn_more_enter_details));
        }

        // The third argument applies the platform's borderless button style as the default style
        // attribute.
        Button close = new Button(context, null, android.R.attr.borderlessButtonStyle);
        close.setText(R.string.wp_infection_control_learn_more_close);
        PatientContext patientContext = args.getParcelable(PATIENT_CONTEXT);
        // The theme is null without a patient context or an organization. The button then keeps
        // the style's text color.
        IPETheme theme = patientContext == null || patientContext.getOrganization() == null ? null : patientContext.getOrganization().getTheme();
        if (theme != null) {
            close.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        }
        // The field is read at tap time, so a listener set after the sheet is shown still takes
        // effect.
        close.setOnClickListener(v -> {
            if (onDismissClickListener != null) {
                onDismissClickListener.onClick(v);
            } else {
                dismiss();
            }
        });
        sheet.addView(close);
        return sheet;
    }

    private static TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        // Each text gets 8 dp of bottom padding as spacing. The view is returned so the caller can
        // restyle it, as with the title size.
        view.setPadding(0, 0, 0, (int) (8 * parent.getResources().getDisplayMetrics().density));
        parent.addView(view);
        return view;
    }
}
