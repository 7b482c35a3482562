/*
 * Opens the portal's linked-accounts feature in a web screen; the intent carries no extras, so
 * every launch shows the same page.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * The portal's page of the accounts at other organizations that the user linked.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, WebCommunityManageMyAccountsActivity.class);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        pageTitle = getString(R.string.wp_device_linked_accounts);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Null parameters add nothing to the query, and true keeps the loading view up until
        // onWebPageFinished hides it.
        loadWebApp("community/manage", null, true);
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
