/*
 * Declares what a hosting screen offers the components shown inside it: foreground state, loading
 * indicator, toolbar, title and navigation visibility, back stack clearing, fragment navigation
 * and handling of web service errors.
 */
package com.brivitra.patientengagement.core.component;

import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public interface IComponentHost {
    boolean isInForeground();

    void setLoading(boolean isLoading);

    boolean handleWebServiceError(WebServiceFailedException ex);

    void setToolbarVisible(boolean visible);

    void setTitle(String title);

    void setNavigationVisible(boolean visible);

    void clearBackStack();

    boolean handleWebServiceFailure(WebServiceFailedException ex);

    void navigateToFragment(Fragment targetFragment, NavigationType navigationType);

    /**
     * Each Pair links a View with its transition name, the form Android's shared element
     * transitions use.
     */
    void navigateWithSharedElements(Fragment targetFragment, NavigationType navType, Pair<View, String>[] sharedElements);

    void setToolbarTitle(int id);

    boolean hasPendingNavigation();
}
