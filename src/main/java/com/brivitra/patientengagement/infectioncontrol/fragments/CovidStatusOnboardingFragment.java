/*
 * Builds one page of the login-screen onboarding flow. The icon, title and description getters
 * feed the page that the base class builds. onCreateView stacks that page above a "turn on" button
 * in a vertical layout. Tapping the button hands control back to the activity that opened the
 * flow, by ending it with a result.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * Offers to show the patient's COVID-19 status on the login screen, before login. Turning it on
 * finishes the activity with RESULT_OK and {@link #EXTRA_ONBOARDING_ACTION_COMPLETE}, on which the
 * caller creates the restricted-access token.
 */
public class CovidStatusOnboardingFragment extends OnboardingPageFragment {
    /**
     * This is the key of the extra placed on the result intent. The extra's value is always true
     * here, so callers only need to check that it is present along with RESULT_OK.
     */
    public static final String EXTRA_ONBOARDING_ACTION_COMPLETE = "ONBOARDING_ACTION_COMPLETE";

    public static CovidStatusOnboardingFragment newInstance(PatientContext patientContext) {
        CovidStatusOnboardingFragment fragment = new CovidStatusOnboardingFragment();
        fragment.setArguments(createArguments(patientContext, true, true));
        return fragment;
    }

    @Override
    public Drawable getOnboardingIcon() {
        return ContextCompat.getDrawable(requireContext(), R.drawable.syringe);
    }

    @Override
    public String getOnboardingTitle() {
        return getString(R.string.wp_infection_control_prelogin_onboarding_title);
    }

    @Override
    public String getOnboardingDescription() {
        return getString(R.string.wp_infection_control_prelogin_onboarding_description);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the base page fill all the space the button leaves.
        // This keeps the button visible at the bottom, below the page.
        page.addView(super.onCreateView(inflater, page, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button turnOn = new Button(inflater.getContext());
        turnOn.setText(R.string.wp_infection_control_prelogin_onboarding_turn_on);
        turnOn.setOnClickListener(v -> {
            // requireActivity throws if the fragment is no longer attached. The button can only be
            // tapped while the page is showing.
            Activity activity = requireActivity();
            // The result must be set before finish(), or the caller receives it without the extra.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ONBOARDING_ACTION_COMPLETE, true));
            activity.finish();
        });
        page.addView(turnOn);
        return page;
    }
}
