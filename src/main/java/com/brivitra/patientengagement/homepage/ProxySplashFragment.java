/*
 * Shows the page over the home page for a user who can open several records. It reuses the
 * OnboardingPageFragment layout with a proxy icon, a title and a description that names the user's
 * persons.
 */
package com.brivitra.patientengagement.homepage;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The page shown over the home page to a user who can open other people's records (a proxy),
 * naming those people.
 */
public class ProxySplashFragment extends OnboardingPageFragment {

    public static ProxySplashFragment createInstance(UserContext userContext) {
        ProxySplashFragment fragment = new ProxySplashFragment();
        fragment.setArguments(createArguments(userContext, true, true));
        return fragment;
    }

    @Override
    public Drawable getOnboardingIcon() {
        // requireContext throws if the fragment is not attached to a context.
        return ContextCompat.getDrawable(requireContext(), R.drawable.wp_proxy_splash);
    }

    @Override
    public String getOnboardingTitle() {
        return getString(R.string.wp_home_proxy_splash_title);
    }

    @Override
    public String getOnboardingDescription() {
        // Persons without a name are left out. With names A and B the description gets "A, B", and
        // with no names it gets an empty string.
        List<String> names = new ArrayList<>();
        for (IPEPerson person : getUserContext().getPersons()) {
            if (person.getName() != null) {
                names.add(person.getName());
            }
        }
        return getString(R.string.wp_home_proxy_splash_description, String.join(", ", names));
    }
}
