/*
 * Supplies one onboarding page whose icon, title and description are read from resources, built on
 * the shared onboarding page base class. Callers create it through createInstance, which attaches
 * the bundle the base class builds from the user context and the two flags. The three getters read
 * resources, so they can run only once the fragment is attached to a context.
 */
package com.brivitra.patientengagement.homepage.covidquickaccess

import android.graphics.drawable.Drawable

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.homepage.R

class OnboardingCovidQuickAccessFragment : OnboardingPageFragment() {
    companion object {

        /**
         * Creates an OnboardingCovidQuickAccessFragment instance with its arguments set.
         * @param userContext User context for whom we're creating the onboarding quick access page.
         * @return the new OnboardingCovidQuickAccessFragment.
         */
        @JvmStatic
        fun createInstance(userContext: UserContext, isShowing: Boolean, areUserGesturesAllowed: Boolean): OnboardingCovidQuickAccessFragment {
            val fragment = OnboardingCovidQuickAccessFragment()
            val bundle = createArguments(userContext,
                isShowing,
                areUserGesturesAllowed)
            // Set before returning, so the arguments exist before the fragment is attached.
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getOnboardingIcon(): Drawable {
        return resources.getDrawable(R.drawable.onboarding_covid_quick_access)
    }

    override fun getOnboardingDescription(): String {
        return resources.getString(R.string.wp_home_onboarding_covid_quick_access_description)
    }

    override fun getOnboardingTitle(): String {
        return resources.getString(R.string.wp_home_onboarding_covid_quick_access_title)
    }
}
