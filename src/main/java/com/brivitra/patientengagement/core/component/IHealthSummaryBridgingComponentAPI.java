package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Interface for interacting with the health summary API.
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    /**
     * Takes the host context, not a patient context.
     */
    Fragment getHealthSummaryFragment(Context hostContext);
}
