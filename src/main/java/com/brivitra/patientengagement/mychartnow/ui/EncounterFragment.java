/*
 * Lists the text of each feature offered in the patient's current encounter. onCreateView keeps
 * the patient context and the list and error views, then asks the Now component for the activity
 * names with this fragment as the callback. Each name is turned into text by a second request. A
 * failed or empty load shows a message in the error view instead.
 */
package com.brivitra.patientengagement.mychartnow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

import epic.mychart.android.library.R;

/**
 * What the organization offers during the patient's current encounter: the text of each feature.
 */
public class EncounterFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded {
    private PatientContext patientContext;
    private LinearLayout featureList;
    private TextView errorView;

    public static Fragment getInstance(PatientContext patientContext) {
        return NowFragment.forPatient(new EncounterFragment(), patientContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_now_fragment, container, false);
        patientContext = requireArguments().getParcelable(NowFragment.KEY_PATIENT_CONTEXT);
        featureList = view.findViewById(R.id.wp_now_list);
        errorView = view.findViewById(R.id.wp_now_error);
        NowFragment.api().loadActivities(patientContext, this);
        return view;
    }

    @Override
    public void myChartNowActivitiesLoaded(List<String> items) {
        // A null or empty list goes through the error path with the no-activities message.
        if (items == null || items.isEmpty()) {
            myChartNowActivitiesError(R.string.wp_now_no_activities);
            return;
        }
        for (String item : items) {
            // Rows are appended in the order the texts come back. A null text adds no row, and the
            // isAdded check drops texts that arrive after the fragment has left its activity.
            NowFragment.api().loadFeatureText(getContext(), patientContext, item, text -> {
                if (text != null && isAdded()) {
                    TextView row = new TextView(getContext());
                    row.setText(text);
                    featureList.addView(row);
                }
            });
        }
    }

    @Override
    public void myChartNowActivitiesError(int activitiesError) {
        if (isAdded()) {
            // A code of 0 carries no specific message, so the generic server error is shown.
            errorView.setText(activitiesError == 0 ? R.string.wp_generic_servererror : activitiesError);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
