/*
 * Hands a fragment to a new screen and then acts as that fragment's host. createIntent parks the
 * fragment in a static map under a random key and puts the key, class name, arguments and display
 * flags in the intent. setupViews later takes the fragment back out, falling back to the class
 * name when the map has no entry, and adds it to the container once. After that, the
 * IComponentHost methods let the fragment drive the loading view, the title bar, error alerts and
 * navigation to further fragments, which either replace it on the back stack or open in another
 * instance of this screen.
 */
package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * A screen that shows one fragment, such as a component's page, and hosts the fragments that it
 * navigates to. The fragment is handed over in memory; when the process has been restarted it is
 * made again from its class and arguments.
 */
public class ComponentActivity extends TitledMyChartActivity implements IComponentHost {
    private static final String EXTRA_FRAGMENT_KEY = "epic.mychart.android.library.components.ComponentActivity#fragmentKey";
    private static final String EXTRA_FRAGMENT_CLASS = "epic.mychart.android.library.components.ComponentActivity#fragmentClass";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "epic.mychart.android.library.components.ComponentActivity#fragmentArguments";
    private static final String EXTRA_FRAGMENT_PARAMETERS = "epic.mychart.android.library.components.ComponentActivity#fragmentParameters";
    private static final String EXTRA_SHOW_ACTION_BAR = "epic.mychart.android.library.components.ComponentActivity#showActionBar";
    private static final String EXTRA_HIDE_BACK = "epic.mychart.android.library.components.ComponentActivity#hideBack";
    private static final String EXTRA_SECURE = "epic.mychart.android.library.components.ComponentActivity#secure";

    /**
     * Fragments waiting for their screen, keyed by the EXTRA_FRAGMENT_KEY value; each entry leaves
     * the map when its screen takes it, and every read and write holds the map's lock.
     */
    private static final Map<String, Fragment> pendingFragments = new HashMap<>();

    /**
     * Null until setupViews finds it, which is why setLoading checks it.
     */
    private View loadingContainer;

    /**
     * The default look is a title bar with a back arrow, with screenshots allowed.
     */
    public static Intent makeIntent(Context context, Fragment fragment) {
        return createIntent(context, fragment, true, false, false);
    }

    /**
     * @param showActionBar  show the title bar
     * @param hideBackButton leave the back arrow out of the title bar
     * @param secure         keep the screen out of screenshots and the recent apps
     */
    public static Intent createIntent(Context context, Fragment fragment, boolean showActionBar, boolean hideBackButton, boolean secure) {
        // Each intent gets a fresh key, so two screens opened for fragments of the same class each
        // get their own instance.
        String key = UUID.randomUUID().toString();
        synchronized (pendingFragments) {
            pendingFragments.put(key, fragment);
        }
        // The class name and arguments travel beside the key so that takeFragment can rebuild the
        // fragment when the map no longer holds it; null arguments come back as null.
        return new Intent(context, ComponentActivity.class)
                .putExtra(EXTRA_FRAGMENT_KEY, key)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName())
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragment.getArguments())
                .putExtra(EXTRA_SHOW_ACTION_BAR, showActionBar)
                .putExtra(EXTRA_HIDE_BACK, hideBackButton)
                .putExtra(EXTRA_SECURE, secure);
    }

    /**
     * Adds a value to the arguments that the fragment gets when the screen opens.
     */
    public static void addToFragmentParameters(Intent intent, String key, String value) {
        // The existing bundle is read first so that calls add up: keys a and b set by two calls
        // are both kept, and a repeated key keeps the later value.
        Bundle parameters = intent.getBundleExtra(EXTRA_FRAGMENT_PARAMETERS);
        if (parameters == null) {
            parameters = new Bundle();
        }
        parameters.putString(key, value);
        intent.putExtra(EXTRA_FRAGMENT_PARAMETERS, parameters);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This defaults to true, so an intent that lacks the flag still shows the title bar.
        return getIntent().getBooleanExtra(EXTRA_SHOW_ACTION_BAR, true);
    }

    @Override
    protected boolean isBackEnabled() {
        return !getIntent().getBooleanExtra(EXTRA_HIDE_BACK, false);
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        // The flag is set during setup, before the screen's views are shown.
        if (getIntent().getBooleanExtra(EXTRA_SECURE, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void setupViews() {
        loadingContainer = findViewById(R.id.Loading_Container);
        FragmentManager manager = getSupportFragmentManager();
        // After a restore, the fragment manager has already put the fragment back, so adding
        // another here would stack a second copy.
        if (manager.findFragmentById(R.id.wp_general_fragment_container) != null) {
            return;
        }
        Fragment fragment = takeFragment();
        // With neither a parked fragment nor a class name there is nothing to show, so the screen
        // closes.
        if (fragment == null) {
            finish();
            return;
        }
        manager.beginTransaction().add(R.id.wp_general_fragment_container, fragment).commit();
    }

    private Fragment takeFragment() {
        Intent intent = getIntent();
        Fragment fragment;
        synchronized (pendingFragments) {
            // The call is remove rather than get, so the fragment is handed over once and the map
            // keeps no reference to it afterwards.
            fragment = pendingFragments.remove(intent.getStringExtra(EXTRA_FRAGMENT_KEY));
        }
        if (fragment == null) {
            String className = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
            if (className == null) {
                return null;
            }
            // The manager's fragment factory builds the class; the default factory needs a public
            // no-argument constructor.
            fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
            fragment.setArguments(intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
        }
        // Parameters from addToFragmentParameters apply on both paths and are merged into the
        // fragment's own arguments, overwriting any key the two share.
        Bundle parameters = intent.getBundleExtra(EXTRA_FRAGMENT_PARAMETERS);
        if (parameters != null) {
            Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            arguments.putAll(parameters);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    // IComponentHost

    @Override
    public boolean isInForeground() {
        // True only while the screen is resumed, that is, between onResume and onPause.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException ex) {
        // The loading view is hidden before the alert so it does not stay over the page; returning
        // true reports the error as handled.
        setLoading(false);
        showAlert(R.string.wp_generic_servererror);
        return true;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException ex) {
        // Failures get the same alert as errors.
        return handleWebServiceError(ex);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void setToolbarTitle(int id) {
        // The id is a string resource, which the activity's setTitle(int) resolves.
        setTitle(id);
    }

    @Override
    public void setNavigationVisible(boolean visible) {
        if (actionBar != null) {
            // This switches only the back arrow; the title bar itself stays.
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which leaves the first
        // fragment, since setupViews added it without a back stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void navigateToFragment(Fragment targetFragment, NavigationType navigationType) {
        navigateWithSharedElements(targetFragment, navigationType, null);
    }

    /**
     * A new workflow opens in a screen of its own; anything else replaces this screen's fragment,
     * and back returns to it.
     */
    @Override
    public void navigateWithSharedElements(Fragment targetFragment, NavigationType navType, Pair<View, String>[] sharedElements) {
        if (navType == NavigationType.NEW_WORKFLOW) {
            // The target goes through makeIntent, so it gets the default look rather than this
            // screen's flags.
            startActivity(makeIntent(this, targetFragment));
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (sharedElements != null) {
            for (Pair<View, String> element : sharedElements) {
                transaction.addSharedElement(element.first, element.second);
            }
        }
        // Because of addToBackStack, back undoes the replace and shows the previous fragment
        // again.
        transaction.replace(R.id.wp_general_fragment_container, targetFragment).addToBackStack(null).commit();
    }

    @Override
    public boolean hasPendingNavigation() {
        // Queued transactions run now, and true means at least one was still waiting.
        return getSupportFragmentManager().executePendingTransactions();
    }
}
