/*
 * Opens the premium billing web app in the shared web view activity base and refreshes the current
 * patient's alerts each time a page finishes loading. createIntent is the only gate. It returns an
 * intent only when the alert's security point matches the current patient for this feature and the
 * server supports the feature. Otherwise it returns null, so callers must check.
 */
package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;

public class WebPremiumBillingActivity extends JavaScriptWebViewActivity {
    public static Intent createIntent(Context parentContext, Alert alert) {

        int alertsSecurityPoint = alert.getSecurityPoint();

        if (SessionStore.matchesPatient(BaseFeatureType.PREMIUM_BILLING.getSecurityPointStrings(), alertsSecurityPoint)) {
            if (BaseFeatureType.PREMIUM_BILLING.isServerSupported()) {
                return new Intent(parentContext, WebPremiumBillingActivity.class);
            }
        }

        return null;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // These inherited fields are set before loadWebApp runs.
        buttonType = 1;
        pageTitle = BaseFeatureType.PREMIUM_BILLING.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Query parameters are passed through only when the launching intent carried them;
        // otherwise the web app loads with none.
        if (intent.hasExtra("queryparameters")) {
            loadWebApp("PremiumBilling", intent.getParcelableArrayListExtra("queryparameters"), true);
        }
        else {
            loadWebApp("PremiumBilling", null, true);
        }
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }

    @Override
    protected void onWebPageFinished(WebView view, String url) {
        // Alerts refresh on every finished page load, not only the first, and before the base
        // handling runs.
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentPatientAccess());
        super.onWebPageFinished(view, url);
    }
}
