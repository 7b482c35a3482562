package com.brivitra.patientengagement.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations that a feature's data comes from, as a dialog or embedded in a screen.
 */
public class H2GDataSourceFragment extends DialogFragment {
    private static final String ORGANIZATIONS = "organizations";
    private static final String FEATURE = "feature";
    private static final String SHOW_LOCAL = "showLocal";
    private static final String SHOW_EXTERNAL = "showExternal";

    /**
     * @param featureName the feature whose sources are listed; may be null
     * @param showLocal   whether the user's own organization is listed
     * @param showExternal whether the linked organizations are listed
     * @param isEmbedded  shown inside a screen rather than as a dialog
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizations, String featureName, boolean showLocal,
                                                    boolean showExternal, boolean isEmbedded) {
        Bundle args = new Bundle();
        // The bundle needs an ArrayList. Null becomes an empty list, so getListedOrganizations
        // always has a list to walk.
        args.putParcelableArrayList(ORGANIZATIONS, organizations == null ? new ArrayList<>() : new ArrayList<>(organizations));
        args.putString(FEATURE, featureName);
        args.putBoolean(SHOW_LOCAL, showLocal);
        args.putBoolean(SHOW_EXTERNAL, showExternal);
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        fragment.setArguments(args);
        // When embedded, the fragment's view goes into its container like a plain fragment instead
        // of opening a dialog.
        fragment.setShowsDialog(!isEmbedded);
        return fragment;
    }

    /**
     * The organizations that the arguments ask to list.
     */
    public List<PEOrganizationInfo> getListedOrganizations() {
        // Throws for an instance not made through newInstance, since only newInstance sets the
        // arguments.
        Bundle args = requireArguments();
        List<PEOrganizationInfo> listed = new ArrayList<>();
        List<PEOrganizationInfo> all = args.getParcelableArrayList(ORGANIZATIONS);
        for (PEOrganizationInfo organization : all) {
            // Each organization is kept or dropped by the flag for its own kind. With both flags
            // false the list is empty.
            if (organization.isExternal() ? args.getBoolean(SHOW_EXTERNAL) : args.getBoolean(SHOW_LOCAL)) {
                listed.add(organization);
            }
        }
        return listed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The same padding frames the list and spaces each row from the one above it.
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_h2g_source_padding);
        list.setPadding(padding, padding, padding, padding);
        String feature = requireArguments().getString(FEATURE);
        TextView header = new TextView(inflater.getContext());
        // Without a feature name, the general title is shown.
        header.setText(feature == null ? getString(R.string.wp_h2g_sources_title)
                : getString(R.string.wp_h2g_sources_for_feature, feature));
        list.addView(header);
        for (PEOrganizationInfo organization : getListedOrganizations()) {
            TextView row = new TextView(inflater.getContext());
            row.setText(organization.getOrganizationName());
            row.setPadding(0, padding, 0, 0);
            list.addView(row);
        }
        return list;
    }
}
