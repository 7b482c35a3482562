/*
 * Builds the heading of a patient's Now screen. onCreateView reads the patient context that
 * getInstance stored as the argument and takes the patient's Now context id from it. It then asks
 * the registered Now component for the matching icon resource and title.
 */
package com.brivitra.patientengagement.mychartnow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;

/**
 * The heading of the patient's Now: the icon and title of where the patient is receiving care.
 */
public class ContextFragment extends Fragment {

    public static Fragment getInstance(PatientContext patientContext) {
        return NowFragment.forPatient(new ContextFragment(), patientContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_now_context_fragment, container, false);
        // The argument is put there by NowFragment.forPatient in getInstance, so a fragment made
        // some other way fails here.
        PatientContext patientContext = requireArguments().getParcelable(NowFragment.KEY_PATIENT_CONTEXT);
        String contextId = patientContext.getPatient().getNowContextId();
        ImageView icon = view.findViewById(R.id.wp_now_context_icon);
        icon.setImageResource(NowFragment.api().getIconResource(contextId));
        TextView title = view.findViewById(R.id.wp_now_context_title);
        title.setText(NowFragment.api().getActivityTitle(requireContext(), contextId));
        return view;
    }
}
