package epic.mychart.android.library.api.springboard;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The home page, as the host app sees it.
 */
public final class WPAPIHomepage {
    private WPAPIHomepage() {
    }

    /**
     * Whether the logged-in user may see the home page; UNKNOWN_ERROR when the app has no home
     * page component.
     */
    public static WPAccessResult accessResultForHomepage() {
        // The logged-out check comes first, so NOT_AUTHENTICATED wins over a missing component.
        if (SessionStore.getUser() == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePage == null) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        ComponentAccessResult access = homePage.getHomePageAccess(SessionStore.getUserContext());
        // The conversion is by name. A ComponentAccessResult constant with no WPAccessResult of
        // the same name makes valueOf throw IllegalArgumentException.
        return WPAccessResult.valueOf(access.name());
    }
}
