/*
 * Shows one organization in a vaccine sync list: its name, plus either a warning icon with warning
 * text when the organization has unreconciled vaccinations, or a success icon with the warning
 * hidden.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;

public class VaccineSyncEnabledOrganizationRow extends LinearLayout {
    private ImageView icon;
    private TextView title;
    private TextView warning;

    public VaccineSyncEnabledOrganizationRow(Context context) {
        super(context);
        initViews(context);
    }

    public VaccineSyncEnabledOrganizationRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VaccineSyncEnabledOrganizationRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Each constructor inflates the layout into this view and caches the three child views that
     * bindOrganization updates.
     */
    private void initViews(Context context) {
        View inflated = inflate(context, getLayoutId(), this);
        icon = (ImageView) inflated.findViewById(R.id.covid_vaccine_sync_row_icon);
        title = (TextView) inflated.findViewById(R.id.covid_vaccine_sync_row_title);
        warning = (TextView) inflated.findViewById(R.id.covid_vaccine_sync_row_warning);
    }

    /**
     * Package-private, so a subclass in this package can supply another layout, which must contain
     * the same three ids.
     */
    int getLayoutId() {
        return R.layout.vaccine_sync_enabled_organization_row;
    }

    /**
     * organization must be non-null. Each branch sets icon, description, text and visibility, so a
     * reused row keeps nothing from an earlier binding.
     */
    public void bindOrganization(QueryAndSyncOrganizationInfo organization) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        title.setText(organization.getOrganizationName());

        if (organization.hasUnreconciledVaccinations()) {
            icon.setImageResource(R.drawable.warning_banner_icon);
            icon.setContentDescription(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
            warning.setText(context.getString(R.string.wp_infection_control_update_sources_warning_unreconciled_vaccines));
            warning.setVisibility(VISIBLE);
        } else {
            // The success icon's content description is cleared so that a description from an
            // earlier binding does not remain.
            icon.setImageResource(R.drawable.success_banner_icon);
            icon.setContentDescription(null);
            warning.setText("");
            warning.setVisibility(GONE);
        }
    }
}
