/*
 * Implements the component host interface so fragments can run as they would in the app. Both
 * navigation calls commit the target fragment synchronously into the content frame, replacing
 * whatever was there. Both error callbacks record the exception and answer true, and setTitle only
 * stores its argument. The remaining host calls return fixed answers or do nothing. Tests read
 * errors and title directly, since both are package-private.
 */
package com.brivitra.patientengagement.careteam;

import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that hosts component fragments as the app's screens do: it shows the fragment that it is
 * sent to, and keeps the title and the web service errors that it is given.
 */
public class TestHostActivity extends FragmentActivity implements IComponentHost {
    /**
     * Kept in arrival order; failures passed to handleWebServiceFailure land in this same list.
     */
    final List<WebServiceFailedException> errors = new ArrayList<>();
    String title;

    /**
     * commitNow runs the replace before returning, so the fragment is attached by the time
     * navigation returns.
     */
    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    public void navigateToFragment(Fragment targetFragment, NavigationType navigationType) {
        show(targetFragment);
    }

    @Override
    public void navigateWithSharedElements(Fragment targetFragment, NavigationType navType, Pair<View, String>[] sharedElements) {
        show(targetFragment);
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException ex) {
        // Every exception is recorded and reported as handled by returning true.
        errors.add(ex);
        return true;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException ex) {
        // Delegates, so both kinds of web service problem are recorded in one place.
        return handleWebServiceError(ex);
    }

    @Override
    public void setTitle(String title) {
        // Only stored. The activity's own title is not changed, because the superclass setTitle is
        // not called.
        this.title = title;
    }

    @Override
    public boolean isInForeground() {
        // Fixed answers: always in the foreground, never any pending navigation.
        return true;
    }

    @Override
    public boolean hasPendingNavigation() {
        return false;
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void setToolbarVisible(boolean visible) {
    }

    @Override
    public void setNavigationVisible(boolean visible) {
    }

    @Override
    public void clearBackStack() {
    }

    @Override
    public void setToolbarTitle(int id) {
    }
}
