/*
 * Turns one provider's bio into a flat list of text rows shown in a RecyclerView, one plain
 * TextView per row. bind rebuilds the row list and redraws the whole view, and position 0 is
 * always the header row, which alone gets the branded header color when the organization has a
 * theme.
 */
package com.brivitra.patientengagement.careteam.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a provider's bio: first the name (in the color of the encounter's organization),
 * then whichever of featured mark, role in the encounter, specialty and biography there are.
 */
public class ProviderBioAdapter extends RecyclerView.Adapter<ProviderBioAdapter.RowHolder> {
    private static final int HEADER = 0;
    private static final int ROW = 1;

    private final EncounterContext encounterContext;
    /**
     * Rebuilt on each bind; the name is always added first, so after a bind the list holds at
     * least one row.
     */
    private final List<CharSequence> rows = new ArrayList<>();

    public ProviderBioAdapter(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    /**
     * The order is fixed as name, featured label, role text, specialty, biography; null or empty
     * optional values are skipped, so a provider with only a biography gives two rows.
     */
    public void bind(Context context, EncounterSpecificProviderBioDetails details, boolean isFeatured) {
        rows.clear();
        rows.add(details.getName());
        if (isFeatured) {
            rows.add(context.getText(R.string.wp_careteam_featured_provider));
        }
        if (!StringUtils.isNullOrEmpty(details.getRole())) {
            rows.add(context.getString(R.string.wp_careteam_provider_role, details.getRole()));
        }
        for (String text : new String[]{details.getSpecialty(), details.getBiography()}) {
            if (!StringUtils.isNullOrEmpty(text)) {
                rows.add(text);
            }
        }
        // Rows can appear or vanish anywhere in the list, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : ROW;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // The theme is read each time a holder is made; a missing organization or theme leaves the
        // default text color.
        IPETheme theme = encounterContext.getOrganization() == null ? null : encounterContext.getOrganization().getTheme();
        if (viewType == HEADER && theme != null) {
            text.setTextColor(theme.getBrandedColor(parent.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        return new RowHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        ((TextView) holder.itemView).setText(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(TextView itemView) {
            super(itemView);
        }
    }
}
