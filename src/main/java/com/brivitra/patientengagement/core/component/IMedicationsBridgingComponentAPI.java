package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * Interface for interacting with the medications API.
 */
public  interface IMedicationsBridgingComponentAPI extends IComponentAPI {

    Fragment getMedicationsFragment();

    /**
     * Check this before calling getMedicationsFragment, which takes no context.
     */
    boolean isMedicationsAvailable();
}
