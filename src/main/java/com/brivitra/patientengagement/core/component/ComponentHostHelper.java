package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.brivitra.patientengagement.core.R;

/**
 * The {@link IComponentHost} calls that an activity hosting component fragments answers the same
 * way as any other: through its lifecycle, its loading view, its action bar and its fragments.
 */
public final class ComponentHostHelper {
    /**
     * Static helpers only; never instantiated.
     */
    private ComponentHostHelper() {
    }

    /**
     * True while the host is resumed.
     */
    public static boolean isInForeground(IComponentHost host) {
        // A host that is not a LifecycleOwner always counts as not in the foreground.
        return host instanceof LifecycleOwner
                && ((LifecycleOwner) host).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Shows or hides the host's loading view (the one with id Loading_Container).
     */
    public static void setLoading(IComponentHost host, boolean isLoading) {
        // A host that is not an Activity, or has no such view, is left unchanged.
        View loading = host instanceof Activity ? ((Activity) host).findViewById(R.id.Loading_Container) : null;
        if (loading != null) {
            loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    public static void setToolbarVisible(IComponentHost host, boolean visible) {
        // Does nothing when the host is not an AppCompatActivity or has no support action bar.
        ActionBar actionBar = host instanceof AppCompatActivity ? ((AppCompatActivity) host).getSupportActionBar() : null;
        if (actionBar == null) {
            return;
        }
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * Pops every fragment that the host's back stack holds.
     */
    public static void clearBackStack(IComponentHost host) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is asynchronous and
        // runs when the fragment manager next executes pending transactions. Other hosts are
        // untouched.
        if (host instanceof FragmentActivity) {
            ((FragmentActivity) host).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
