package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Interface for interacting with the infection control API.
 */
public interface IInfectionControlComponentAPI extends IComponentAPI {

    /**
     * Whether the patient's COVID-19 status may be shown, and if not, why.
     */
    ComponentAccessResult getCovidStatusAccessResult(PatientContext patientContext);

    Fragment getInfectionControlFragment( PatientContext patCtx, String title);

    /**
     * Takes an organization entry, theme and live model rather than a patient context, so it can
     * be shown before a patient is chosen.
     */
    View createInfectionControlViewForActivity( Context viewContext, FragmentActivity hostActivity,
            IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
            IPETheme theme, LiveModel live);

    View createInfectionControlView( Context viewContext, Fragment hostFragment,
            IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
            IPETheme theme, LiveModel live);

    Fragment getInfectionControlDetailFragment( PatientContext patCtx);

    /**
     * The page that offers to show the patient's COVID-19 status before login; it finishes its
     * activity with RESULT_OK and ONBOARDING_ACTION_COMPLETE once the user turns it on. Null when
     * the patient can't have it.
     */
    Fragment getOnboardingFragment(PatientContext patientContext);

    /**
     * Enablement check at user level, separate from the patient-level access checks.
     */
    boolean isInfectionControlEnabled(UserContext userContext);

    /**
     * Interface for representing a widget button whose colors can be set.
     */
    interface IColorableWidgetButton {

        void setColors( int primaryColor, int secondaryColor);
    }
}
