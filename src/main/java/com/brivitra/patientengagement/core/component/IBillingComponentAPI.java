package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Interface for interacting with the billing API.
 */
public interface IBillingComponentAPI extends IComponentAPI {

    /**
     * Check access before requesting the billing fragments below.
     */
    ComponentAccessResult getBillingAccess(PatientContext patientContext);

    MyChartWebViewFragment getDefaultBillingAccountsFragment(Context context);

    MyChartWebViewFragment getBillingAccountsFragment(Context context, PatientContext patientContext);

    /**
     * Builds fragment arguments from a web path and extra query parameters; both are passed
     * through as given.
     */
    Bundle getWebArgsBundle(Context context, String webPath, List<Parameter> parameterList);
}
