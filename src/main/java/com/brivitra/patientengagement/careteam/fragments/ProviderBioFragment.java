/*
 * Shows a provider's encounter-specific bio in a RecyclerView, either from details handed in or
 * from details fetched by provider ID. Two factories build the arguments, and onCreate reads saved
 * state before the arguments, so details kept across recreation take precedence. onViewCreated
 * shows the details it already has, or shows the loading view and calls the newer or older bio
 * service depending on whether the session supports TREATMENT_TEAM_2019. The title and any errors
 * go to the component host when there is one, and otherwise to the activity.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.CareTeamService;
import com.brivitra.patientengagement.careteam.CareTeamServiceFactory;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapters.ProviderBioAdapter;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public class ProviderBioFragment extends Fragment {
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER";
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_ID";
    private static final String KEY_PROVIDER_NAME = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_NAME";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_IS_FEATURED";
    private static final String KEY_ENCOUNTER_CONTEXT= "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Written to the saved state, so details fetched once are not fetched again after recreation.
     */
    private EncounterSpecificProviderBioDetails providerDetails;
    private String providerId;
    private String providerName;
    private boolean isFeatured;
    private EncounterContext encounterContext;
    private ProviderBioAdapter adapter;
    private View loadingView;
    private IComponentHost componentHost;

    /**
     * A parent fragment that is a host is preferred over a context that is one.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if ( getContext() instanceof IComponentHost ) {
            return (IComponentHost) getContext();
        }else {
            return null;
        }
    }

    public static ProviderBioFragment newInstance(EncounterContext encounterContext, EncounterSpecificProviderBioDetails providerDetails,
                                                  boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putParcelable(KEY_PROVIDER, providerDetails);
        // providerDetails must not be null, because its ID and name are read here.
        bundle.putString(KEY_PROVIDER_ID, providerDetails.getProviderID());
        bundle.putString(KEY_PROVIDER_NAME, providerDetails.getName());
        bundle.putBoolean(KEY_IS_FEATURED, isFeatured);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ProviderBioFragment newInstanceWithId(EncounterContext encounterContext, String providerId, String providerName, boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // Storing null still creates the key, and onCreate ignores every argument unless
        // KEY_PROVIDER is present.
        bundle.putParcelable(KEY_PROVIDER, null);
        bundle.putString(KEY_PROVIDER_ID, providerId);
        bundle.putString(KEY_PROVIDER_NAME, providerName);
        bundle.putBoolean(KEY_IS_FEATURED, isFeatured);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Storing the details lets updateTitle use their name and lets onSaveInstanceState keep them.
     */
    private void showProviderDetails(EncounterSpecificProviderBioDetails details) {
        this.providerDetails = details;
        // The adapter is null when there was no encounter context; then only the loading view is
        // hidden and the title set.
        if (adapter != null && getContext()!=null){
            adapter.bind(getContext(), details, isFeatured);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        updateTitle();
    }

    /**
     * The name from the details wins over providerName; with no details and an empty name, the
     * title is left as it was.
     */
    private void updateTitle() {
        if (componentHost != null && getContext() != null) {
            if ( providerDetails != null) {
                componentHost.setTitle(providerDetails.getName());
            } else if (!StringUtils.isNullOrEmpty(providerName)) {
                componentHost.setTitle(providerName);
            }
        } else {
            if ( getActivity() != null){
                if(providerDetails != null) {
                    getActivity().setTitle(providerDetails.getName());
                } else if (!StringUtils.isNullOrEmpty(providerName)) {
                    getActivity().setTitle(providerName);
                }
            }
        }
    }

    private void showError(WebServiceFailedException e) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The host gets the first chance to handle the error; the toast appears only when there is
        // no host or the host returns false.
        if ((componentHost == null || !componentHost.handleWebServiceError(e)) && getActivity() != null){
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            // Rebinds the item at position 0 so it is drawn again under the new configuration.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the arguments so that saved details are not overwritten by the ones passed
        // in.
        if (savedInstanceState != null) {
            providerDetails = savedInstanceState.getParcelable(KEY_PROVIDER);
        }

        // All three keys are required; if any is missing, the context and ID stay null and
        // onViewCreated reports an error unless saved details exist.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) && getArguments().containsKey(KEY_PROVIDER) && getArguments().containsKey(KEY_PROVIDER_ID)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            providerId = getArguments().getString(KEY_PROVIDER_ID);
            providerName = getArguments().getString(KEY_PROVIDER_NAME);
            isFeatured = getArguments().getBoolean(KEY_IS_FEATURED);
            if (providerDetails == null) {
                providerDetails = getArguments().getParcelable(KEY_PROVIDER);
            }
        }
        // Without a host componentHost stays null, and the title and errors go to the activity.
        componentHost = getComponentHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_providerbio_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_careteam_providerbio_loadingview);

        // Without an encounter context, no adapter is created and the list stays empty.
        if (encounterContext != null) {
            adapter = new ProviderBioAdapter(this.encounterContext);

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.wp_careteam_providerbio_recyclerview);
            recyclerView.setAdapter(adapter);
        }

        // Sets the title from the passed name before any fetch completes; showProviderDetails sets
        // it again later.
        if (!StringUtils.isNullOrEmpty(providerName)) {
            updateTitle();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null, in which case onCreate falls back to the details in the arguments.
        outState.putParcelable(KEY_PROVIDER, providerDetails);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If we were provided with the encounter-specific details of this provider, just show them.
        if (providerDetails != null) {
            showProviderDetails(providerDetails);
            return;
        }

        // Without a patient or provider ID nothing can be fetched, so the failure goes through the
        // same path as a service error.
        if (encounterContext == null || encounterContext.getPatient() == null || StringUtils.isNullOrEmpty(providerId)) {
            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
            return;
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // The feature flag chooses getProviderBioV2 over getProviderBio; both calls take the same
        // arguments and handle results the same way.
        if(encounterContext.getEncounterSession() != null && encounterContext.getEncounterSession().isFeatureSupported(SupportedFeature.TREATMENT_TEAM_2019)) {
            CareTeamService service = CareTeamServiceFactory.getInstance();
            service.getProviderBioV2(encounterContext,
                                     encounterContext.getPatient().getIdentifier(),
                                     encounterContext.getPatient().getPatientId(),
                                     providerId)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamService.ProviderBioResponse>() {
                        @Override
                        public void onWebServiceComplete(CareTeamService.ProviderBioResponse response) {
                            // A reply with no details is treated as an unknown error rather than
                            // shown as an empty bio.
                            if (response == null || response.getDetails() == null) {
                                showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                            } else {
                                showProviderDetails(response.getDetails());
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            showError(e);
                        }
                    })
                    .run();
        } else {
            // Used when the session is null or does not support the feature.
            CareTeamService service = CareTeamServiceFactory.getInstance();
            service.getProviderBio(encounterContext,
                                   encounterContext.getPatient().getIdentifier(),
                                   encounterContext.getPatient().getPatientId(),
                                   providerId)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamService.ProviderBioResponse>() {
                        @Override
                        public void onWebServiceComplete(CareTeamService.ProviderBioResponse response) {
                            if (response == null || response.getDetails() == null) {
                                showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                            } else {
                                showProviderDetails(response.getDetails());
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            showError(e);
                        }
                    })
                    .run();
        }
    }
}
