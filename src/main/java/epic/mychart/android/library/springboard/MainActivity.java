/*
 * Shows the home page that the home page component builds for the current user context and
 * patient, optionally covered by an overlay fragment with a continue button. The overlay is
 * removed when the local ACTION_SHOW_HOME_PAGE broadcast arrives. The dismissal is then recorded
 * in the activity's intent so that setupViews does not add the overlay again. Intents built by
 * createIntent carry the deep link, overlay type and patient index as extras, which setupViews
 * reads. The receiver is registered only while an overlay is shown and is unregistered both on
 * dismissal and on destroy.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The app's main screen after login: the home page of the patient whose record is open, under the
 * page that the home page component wants shown over it first (if any), which the user continues
 * past. A deep link given to it opens once the home page is there.
 */
public class MainActivity extends TitledMyChartActivity {
    /**
     * Extra keys read by setupViews. The dismissed flag is private and is set only by hideOverlay.
     */
    public static final String EXTRA_DEEP_LINK = "epic.mychart.android.library.springboard.MainActivity#deepLink";
    public static final String EXTRA_OVERLAY = "epic.mychart.android.library.springboard.MainActivity#overlay";
    public static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.springboard.MainActivity#patientIndex";
    private static final String EXTRA_OVERLAY_DISMISSED = "epic.mychart.android.library.springboard.MainActivity#overlayDismissed";

    /**
     * Takes the overlay down when the home page component's show-home-page broadcast arrives. It
     * is registered in setupViews only when an overlay is present.
     */
    private final BroadcastReceiver showHomePageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideOverlay();
        }
    };

    /**
     * The main screen, opening the deep link (if not null) once it is shown.
     */
    public static Intent createIntent(Context context, IDeepLink deepLink) {
        return new Intent(context, MainActivity.class).putExtra(EXTRA_DEEP_LINK, deepLink);
    }

    /**
     * The main screen on the patient's record, with the overlay page of the given kind.
     */
    public static Intent createIntent(Context context, IHomePageComponentAPI.HomepageOverlayType overlay, PatientAccess patient) {
        // A null patient opens the local user's record. Otherwise the patient's position in
        // SessionStore is stored so that setupViews can switch to it.
        return new Intent(context, MainActivity.class).putExtra(EXTRA_OVERLAY, overlay.getId())
                .putExtra(EXTRA_PATIENT_INDEX, patient == null ? SessionStore.getLocalUserIndex() : SessionStore.indexOfPatient(patient));
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_main;
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    protected void setupViews() {
        // The switch happens first so that the user context and current patient read below belong
        // to the requested patient. Without the extra, the current patient stays.
        if (getIntent().hasExtra(EXTRA_PATIENT_INDEX)) {
            SessionStore.switchLocalUser(this, getIntent().getIntExtra(EXTRA_PATIENT_INDEX, -1));
        }
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = SessionStore.getUserContext();
        // Without the home page component or a user context, the layout stays empty: no home page,
        // no overlay and no deep link.
        if (homePage == null || userContext == null) {
            return;
        }
        IPEPerson person = SessionStore.getCurrentPatientAccess();
        View home = homePage.createHomePageViewForActivity(this, this, userContext);
        ((ViewGroup) findViewById(R.id.wp_main_home)).addView(home);
        homePage.bindHomePageView(home, userContext, person);

        // An intent without the extra gets the default-logic type. An id that fromId does not know
        // gives null, and then no overlay is shown.
        IHomePageComponentAPI.HomepageOverlayType overlayType = IHomePageComponentAPI.HomepageOverlayType.fromId(
                getIntent().getIntExtra(EXTRA_OVERLAY, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC.getId()));
        // After recreation the fragment manager has already restored any overlay, so that fragment
        // is reused rather than added a second time. The dismissed flag keeps a dismissed overlay
        // from coming back.
        Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.wp_main_overlay_page);
        if (overlay == null && overlayType != null && !getIntent().getBooleanExtra(EXTRA_OVERLAY_DISMISSED, false)) {
            overlay = homePage.getOverlayFragment(userContext, overlayType, person);
            if (overlay != null) {
                // commitNow puts the fragment in place immediately, before the visibility and
                // listener setup below.
                getSupportFragmentManager().beginTransaction().add(R.id.wp_main_overlay_page, overlay).commitNow();
            }
        }
        // Runs the same way for a restored overlay and a newly added one.
        if (overlay != null) {
            findViewById(R.id.wp_main_overlay).setVisibility(View.VISIBLE);
            findViewById(R.id.wp_main_overlay_continue).setOnClickListener(v -> homePage.showHomePage(this));
            LocalBroadcastManager.getInstance(this).registerReceiver(showHomePageReceiver, new IntentFilter(HomePageComponentAPI.ACTION_SHOW_HOME_PAGE));
        }

        IDeepLink deepLink = (IDeepLink) getIntent().getSerializableExtra(EXTRA_DEEP_LINK);
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Opens the link only when the activity has no retained object from a previous instance,
        // so the link is not reopened when the screen is recreated.
        if (deepLink != null && deepLinks != null && getLastCustomNonConfigurationInstance() == null) {
            deepLinks.openDeepLink(this, deepLink);
        }
    }

    @Override
    protected void setupTitle() {
        String brand = SessionStore.getMyChartBrandName();
        setTitle(StringUtils.isNullOrEmpty(brand) ? getString(R.string.app_name) : brand);
    }

    @Override
    protected Object getRetainedState() {
        // Any non-null value works here, because setupViews only checks whether a retained object
        // exists.
        return Boolean.TRUE;
    }

    private void hideOverlay() {
        Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.wp_main_overlay_page);
        if (overlay != null) {
            getSupportFragmentManager().beginTransaction().remove(overlay).commit();
        }
        // Recorded on the same intent that setupViews reads, so the overlay is not offered again.
        getIntent().putExtra(EXTRA_OVERLAY_DISMISSED, true);
        findViewById(R.id.wp_main_overlay).setVisibility(View.GONE);
        // The receiver is no longer needed once the overlay is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showHomePageReceiver);
    }

    @Override
    protected void onPostDestroyCleanup() {
        // Covers an activity that ends while the overlay is still shown. Unregistering a receiver
        // that LocalBroadcastManager does not hold does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showHomePageReceiver);
    }
}
