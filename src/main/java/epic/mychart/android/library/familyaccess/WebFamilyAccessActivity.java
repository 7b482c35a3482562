/*
 * Opens the portal's family access web page in the JavaScript web view activity, titled with the
 * family access string.
 */
package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * The portal's page where the user gives family members access to their record.
 */
public class WebFamilyAccessActivity extends JavaScriptWebViewActivity {
    /**
     * The intent carries no extras, because readIntentExtras always loads the same page.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, WebFamilyAccessActivity.class);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        pageTitle = getString(R.string.wp_device_family_access);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebApp("familyaccess", null, true);
    }

    @Override
    protected void setupTitle() {
        // Shows pageTitle, which readIntentExtras filled from a string resource.
        setTitle(pageTitle);
    }
}
