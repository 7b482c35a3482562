/*
 * Shows the On My Way feature as a JavaScript web view screen. Setup happens in readIntentExtras,
 * which sets the title from the feature type and starts loading the "OnMyWay" web app. Leaving the
 * web view refreshes the user's alerts and turns appointment location tracking off before the base
 * class runs its own exit. A URI carrying a destination query parameter opens maps instead of
 * going to the base handler.
 */
package epic.mychart.android.library.onmyway;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Set;

public class WebOnMyWayActivity extends JavaScriptWebViewActivity {

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        pageTitle = BaseFeatureType.ONMYWAY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebApp("OnMyWay", null, true);
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }

    @Override
    protected void onExitWebView() {
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getUser());
        // Both the alert refresh and the tracking switch-off run before the base exit logic.
        AppointmentLocationManager.setLocationTrackingEnabled(false);
        super.onExitWebView();
    }

    @Override
    protected boolean handleUri(final Uri uri) {
        Set<String> uriQueryParams = uri.getQueryParameterNames();
        String destination = uri.getQueryParameter("destination");
        // A destination parameter with a value, as in ?destination=somewhere, is handled here and
        // returns true; a URI without one falls through to the base class.
        if (uriQueryParams.contains("destination") && destination != null) {
            AppLauncher.launchMaps(this, destination, "for on my way", webView);
            return true;
        }
        return super.handleUri(uri);
    }
}
