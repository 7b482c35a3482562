/*
 * Decides whether a user or patient may see the COVID-19 status and hands out its screens. Every
 * access check goes through one chain that returns the first failing condition: a missing context,
 * user or organization; a server without the status feature; a user without access; otherwise
 * allowed. Each fragment getter returns null unless access is allowed. The before-login views are
 * built with no access check.
 */
package com.brivitra.patientengagement.infectioncontrol;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusOnboardingFragment;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusView;

/**
 * The infection control component: the COVID-19 status screens, the status before login and its
 * onboarding page.
 */
public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {

    /**
     * Allowed when the organization's server has COVID-19 status and the user may see it.
     */
    @Override
    public ComponentAccessResult getCovidStatusAccessResult(PatientContext patientContext) {
        return getAccessResult(patientContext);
    }

    @Override
    public Fragment getInfectionControlFragment(PatientContext patCtx, String title) {
        // Not the detail screen, so it has no barcodes or health card. It is null when access is
        // not allowed.
        return isAllowed(patCtx) ? CovidStatusFragment.newInstance(patCtx, title, false) : null;
    }

    @Override
    public View createInfectionControlViewForActivity(Context viewContext, FragmentActivity hostActivity,
                                                      IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                                      IPETheme theme, LiveModel live) {
        // The activity fills two parameters of the view; the fragment variant below passes the
        // fragment for both.
        return new PreloginCovidStatusView(viewContext, hostActivity, hostActivity, phonebookEntry, theme, live);
    }

    @Override
    public View createInfectionControlView(Context viewContext, Fragment hostFragment,
                                           IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                           IPETheme theme, LiveModel live) {
        return new PreloginCovidStatusView(viewContext, hostFragment, hostFragment, phonebookEntry, theme, live);
    }

    @Override
    public Fragment getInfectionControlDetailFragment(PatientContext patCtx) {
        return isAllowed(patCtx) ? CovidStatusFragment.newInstance(patCtx, null, true) : null;
    }

    /**
     * Only for an organization that offers the status before login.
     */
    @Override
    public Fragment getOnboardingFragment(PatientContext patientContext) {
        // The access check runs first, so the organization is only read from a context that has
        // passed the null checks.
        return isAllowed(patientContext) && patientContext.getOrganization().isFeatureSupported(SupportedFeature.PRELOGIN_COVID_STATUS)
                ? CovidStatusOnboardingFragment.newInstance(patientContext) : null;
    }

    @Override
    public boolean isInfectionControlEnabled(UserContext userContext) {
        // Uses the same chain as a patient does. getAccessResult takes a UserContext and is also
        // called with a PatientContext, so both kinds go through it.
        return getAccessResult(userContext) == ComponentAccessResult.ACCESS_ALLOWED;
    }

    private static boolean isAllowed(PatientContext patientContext) {
        return getAccessResult(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Order matters. The null checks come before the organization and user are read. The server
     * feature is checked before the user's rights, so an old server reports MISSING_SERVER_UPDATE
     * even for a user without access.
     */
    private static ComponentAccessResult getAccessResult(UserContext context) {
        if (context == null || context.getUser() == null || context.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!context.getOrganization().isFeatureSupported(SupportedFeature.COVID_STATUS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!context.getUser().canAccessCovidStatus()) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
