package epic.mychart.android.library.api.shared;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.DeepLinkManager;

/**
 * Opens the app's screens by their {@link WPAPIActivityIdentifier}, as the screen's deep link
 * opens it: the same access rules and the same screen.
 */
public final class WPAPIActivity {
    private WPAPIActivity() {
    }

    /**
     * Whether the person may open the screen and, if not, why.
     */
    public static WPAccessResult accessResultForActivity(WPAPIActivityIdentifier activity, IWPPerson person) {
        // A null identifier, or one without a deep link, gives UNKNOWN_ERROR even when the person
        // is also null.
        String url = activity == null ? null : activity.deepLinkUrl();
        if (url == null || person == null) {
            // NOT_AUTHENTICATED is returned only when a link exists but no person was given.
            return url == null ? WPAccessResult.UNKNOWN_ERROR : WPAccessResult.NOT_AUTHENTICATED;
        }
        return DeepLinkManager.getAccessResultForUrl(url, person);
    }

    /**
     * The intent that opens the screen; null when the app has no screen for it.
     */
    public static Intent makeIntentForActivity(WPAPIActivityIdentifier activity, Context context) {
        // For a null identifier, no lookup is made.
        return activity == null ? null : DeepLinkManager.getIntentForUrl(activity.deepLinkUrl(), context);
    }
}
