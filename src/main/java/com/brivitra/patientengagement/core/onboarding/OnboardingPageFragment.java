/*
 * Base class for the pages of an onboarding flow. Subclasses supply the icon, title and
 * description through the abstract getters, which onCreateView calls to fill the shared
 * wp_onboarding_page layout. The user context and the showing and gestures flags come from the
 * bundle made by createArguments, which the caller sets as the fragment's arguments.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * One page of an onboarding flow: an icon, a title and a description, for a user.
 */
public abstract class OnboardingPageFragment extends Fragment {
    /**
     * Bundle keys private to this class, so createArguments is the only way to write them.
     */
    private static final String USER_CONTEXT = "userContext";
    private static final String IS_SHOWING = "isShowing";
    private static final String GESTURES_ALLOWED = "areUserGesturesAllowed";

    /**
     * Returns the bundle only; the caller must pass it to setArguments for the getters to see
     * these values.
     */
    public static Bundle createArguments(UserContext userContext, boolean isShowing, boolean areUserGesturesAllowed) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(USER_CONTEXT, userContext);
        bundle.putBoolean(IS_SHOWING, isShowing);
        bundle.putBoolean(GESTURES_ALLOWED, areUserGesturesAllowed);
        return bundle;
    }

    public abstract Drawable getOnboardingIcon();

    public abstract String getOnboardingTitle();

    public abstract String getOnboardingDescription();

    public UserContext getUserContext() {
        // Without arguments this is null, and the two flags below are false.
        return getArguments() == null ? null : getArguments().getParcelable(USER_CONTEXT);
    }

    /**
     * Whether the page is the one on screen.
     */
    public boolean isShowing() {
        return getArguments() != null && getArguments().getBoolean(IS_SHOWING);
    }

    public boolean areUserGesturesAllowed() {
        return getArguments() != null && getArguments().getBoolean(GESTURES_ALLOWED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.wp_onboarding_page, container, false);
        ((ImageView) view.findViewById(R.id.wp_onboarding_icon)).setImageDrawable(getOnboardingIcon());
        ((TextView) view.findViewById(R.id.wp_onboarding_title)).setText(getOnboardingTitle());
        ((TextView) view.findViewById(R.id.wp_onboarding_description)).setText(getOnboardingDescription());
        return view;
    }
}
