/*
 * Shows a care team as plain text rows built in code, loading it through the care team service
 * each time the view is created. The response fills the list according to the context type, and
 * each row opens either a bio through the component host or a detail dialog targeted back at this
 * fragment. The dialog reports through the listener methods: a status change reloads the list, and
 * a failure shows a toast. A load error goes first to the component host, and the fragment's own
 * error text appears only when no host handles it.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamService;
import com.brivitra.patientengagement.careteam.CareTeamServiceFactory;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * A care team as a list: the patient's outpatient providers, each opening the provider's details,
 * or, for an encounter context, the encounter's treatment team, each opening the provider's bio.
 */
public class CareTeamFragment extends Fragment implements OutpatientProviderDetailFragment.OutpatientProviderDetailListener {
    /**
     * Argument keys carry the full class name so they do not clash with other entries in the
     * bundle.
     */
    private static final String KEY_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.CareTeamFragment.KEY_CONTEXT";
    private static final String KEY_TITLE = "com.brivitra.patientengagement.careteam.fragments.CareTeamFragment.KEY_TITLE";

    /**
     * Read from the arguments in onCreateView; an EncounterContext here switches the list to the
     * treatment team.
     */
    private PatientContext patientContext;
    private LinearLayout list;
    private TextView errorView;

    /**
     * Kept in the arguments bundle so the context and title come back when the system recreates
     * the fragment.
     */
    public static CareTeamFragment newInstance(PatientContext patientContext, String title) {
        CareTeamFragment fragment = new CareTeamFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CONTEXT, patientContext);
        bundle.putString(KEY_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    private IComponentHost getComponentHost() {
        // The host is the fragment's context; when that is not an IComponentHost, the title goes
        // to the activity and errors are shown in this fragment.
        return getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_fragment, container, false);
        // Set before load() below, which needs it for the service call.
        patientContext = requireArguments().getParcelable(KEY_CONTEXT);
        list = view.findViewById(R.id.wp_careteam_list);
        errorView = view.findViewById(R.id.wp_careteam_error);
        String title = requireArguments().getString(KEY_TITLE);
        if (getComponentHost() != null) {
            getComponentHost().setTitle(title);
        } else {
            requireActivity().setTitle(title);
        }
        // Runs on every onCreateView, so recreating the view loads the care team again.
        load();
        return view;
    }

    private void load() {
        CareTeamServiceFactory.getInstance().getCareTeam(patientContext)
                .setCompleteListener(this::show)
                .setErrorListener(e -> {
                    // isAdded skips an error that arrives after the fragment left its activity; a
                    // host returning true from handleWebServiceError has dealt with it, so no
                    // message is shown.
                    if (isAdded() && (getComponentHost() == null || !getComponentHost().handleWebServiceError(e))) {
                        errorView.setText(R.string.wp_generic_servererror);
                        errorView.setVisibility(View.VISIBLE);
                    }
                })
                .run();
    }

    private void show(CareTeamService.CareTeamResponse response) {
        // A response that arrives after the fragment was removed is dropped, since the views may
        // no longer be usable.
        if (!isAdded()) {
            return;
        }
        // Cleared first so a reload replaces the rows rather than adding to them.
        list.removeAllViews();
        if (patientContext instanceof EncounterContext) {
            for (EncounterSpecificProviderBioDetails details : response.getTreatmentTeam()) {
                // A null role shows the name alone; any other role, even an empty one, goes
                // through the name-with-role format string.
                TextView row = addRow(details.getRole() == null ? details.getName() : getString(R.string.wp_careteam_provider_with_role, details.getName(), details.getRole()));
                row.setOnClickListener(v -> {
                    // The bio needs a component host to show it.
                    if (getComponentHost() != null) {
                        getComponentHost().navigateToFragment(ProviderBioFragment.newInstance((EncounterContext) patientContext, details, details.isFeatured()), NavigationType.NEW_WORKFLOW);
                    }
                });
            }
            // Returning here keeps outpatient providers out of an encounter's list even when the
            // response has both.
            return;
        }
        for (OutpatientProvider provider : response.getProviders()) {
            // Hidden providers stay in the list, marked through the hidden format string.
            TextView row = addRow(provider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden ? getString(R.string.wp_careteam_hidden_provider, provider.getName()) : provider.getName());
            row.setOnClickListener(v -> {
                // The primary care provider stays on the care team.
                OutpatientProviderDetailFragment detail = OutpatientProviderDetailFragment.newInstance(patientContext, provider, !provider.isPcp());
                // Sets this fragment, which implements the dialog's listener, as the dialog's
                // target.
                detail.setTargetFragment(this, 0);
                detail.show(requireFragmentManager(), OutpatientProviderDetailFragment.class.getName());
            });
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        list.addView(row);
        return row;
    }

    /**
     * The server keeps the new status, so the list is loaded again.
     */
    @Override
    public void onStatusUpdated() {
        load();
    }

    @Override
    public void onStatusUpdateFailed() {
        // The dialog may report after this fragment has been detached; with no context the failure
        // is dropped without a message.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_careteam_status_update_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
