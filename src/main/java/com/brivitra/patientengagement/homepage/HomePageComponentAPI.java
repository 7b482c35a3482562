package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.covidquickaccess.OnboardingCovidQuickAccessFragment;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The home page component: the native home page (quick links and feed) as a view for the main
 * screen, the web home page, and the pages shown over the home page.
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {

    /**
     * The local broadcast that has the home pages on screen load again.
     */
    public static final String ACTION_REFRESH_HOME_PAGE = "HomePageComponentAPI.ACTION_REFRESH_HOME_PAGE";

    /**
     * The local broadcast that asks the main screen to show the home page.
     */
    public static final String ACTION_SHOW_HOME_PAGE = "HomePageComponentAPI.ACTION_SHOW_HOME_PAGE";

    /**
     * The path that MyChartWebArgs is given for the web home page.
     */
    private static final String HOME_WEB_PATH = "Home";

    /**
     * A group of the home page's menu, as the server sends it.
     */
    public static class MenuGroup {
        @SerializedName("MenuItems")
        private List<MenuItem> menuItems;

        public List<MenuItem> getMenuItems() {
            return menuItems == null ? new ArrayList<>() : menuItems;
        }
    }

    /**
     * An entry of the home page's menu: the link of the app that it opens.
     */
    public static class MenuItem {
        @SerializedName("LaunchUri")
        private String launchUri;

        public String getLaunchUri() {
            return launchUri;
        }
    }

    /**
     * Static, so the menus are shared by every instance and outlive any one of them. Reached only
     * through the static synchronized methods below, which use the class lock.
     */
    private static final Map<String, List<MenuGroup>> staticMenus = new HashMap<>();

    /**
     * Held per instance, so "once a run of the app" lasts only as long as this instance does. Keys
     * have the form "<user id>/<overlay type>".
     */
    private final Set<String> overlaysShown = new HashSet<>();

    /**
     * The home page menus of each person whose home page has loaded, by the person's account id;
     * empty until one has.
     */
    public static synchronized Map<String, List<MenuGroup>> getStaticMenus() {
        // Returns a copy of the map, so callers can't add or remove entries here. The lists inside
        // are still shared with the stored map.
        return new HashMap<>(staticMenus);
    }

    static synchronized void setStaticMenus(IPEPerson person, List<MenuGroup> menuGroups) {
        // Patients are keyed by WPRID and other persons by identifier. The same key must be
        // derived this way wherever the map is read.
        String accountId = person instanceof IPEPatient ? ((IPEPatient) person).getWPRID() : person.getIdentifier();
        // Replaces any menus stored earlier for the account. The list is copied, so later changes
        // to the response's list don't show here. menuGroups must not be null.
        staticMenus.put(accountId, new ArrayList<>(menuGroups));
    }

    @Override
    public ComponentAccessResult getHomePageAccess(UserContext userContext) {
        // Checked before the organization is read, which needs a signed-in user.
        if (userContext == null || userContext.getUser() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return userContext.getOrganization().isFeatureSupported(SupportedFeature.HOME_PAGE)
                ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SERVER_UPDATE;
    }

    /**
     * The address of the web home page, or null while the app has no server address.
     */
    @Override
    public String getHomePageUrl(PatientContext patientContext, Context context) {
        // Builds a whole fragment only to read its address. The patient context also serves as the
        // user context.
        return getHomePageWebFragment(patientContext, patientContext, context).getUrl();
    }

    @Override
    public MyChartWebViewFragment getHomePageWebFragment(UserContext userContext, PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, HOME_WEB_PATH, null), null,
                context.getString(R.string.wp_home_title), MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public void showHomePage(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SHOW_HOME_PAGE));
    }

    @Override
    public void refreshHomePage(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REFRESH_HOME_PAGE));
    }

    @Override
    public View createHomePageView(Context context, Fragment hostFragment, UserContext userContext) {
        return new HomePageView(context, hostFragment, userContext);
    }

    @Override
    public void bindHomePageView(View v, UserContext userContext, IPEPerson mySqlPerson) {
        ((HomePageView) v).bind(userContext, mySqlPerson);
    }

    @Override
    public View createHomePageViewForActivity(Context context, FragmentActivity hostActivity, UserContext userContext) {
        return new HomePageView(context, hostActivity, userContext);
    }

    /**
     * The page to show over the home page, or null for none. The default is the proxy page, else
     * the COVID-19 quick access page, each once a run of the app and only to users who have
     * access to it.
     */
    @Override
    public Fragment getOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson mySqlPerson) {
        // overlayType must not be null, since switching on a null enum throws.
        switch (overlayType) {
            // Explicit types skip both the access check and the once-a-run check.
            case PROXY_SPLASH_SCREEN:
                return ProxySplashFragment.createInstance(userContext);
            case ONBOARDING_SCREEN:
                return OnboardingCovidQuickAccessFragment.createInstance(userContext, true, true);
            case USE_DEFAULT_LOGIC:
                // Access is checked before firstShown, so a user without access doesn't use up the
                // one showing. Because && stops early, the COVID page isn't marked as shown on the
                // call that shows the proxy page, so it can come on a later call.
                if (getSplashAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED && firstShown(userContext, HomepageOverlayType.PROXY_SPLASH_SCREEN)) {
                    return ProxySplashFragment.createInstance(userContext);
                }
                if (getOverlayAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED && firstShown(userContext, HomepageOverlayType.ONBOARDING_SCREEN)) {
                    return OnboardingCovidQuickAccessFragment.createInstance(userContext, true, true);
                }
                return null;
            case NONE:
            default:
                return null;
        }
    }

    private synchronized boolean firstShown(UserContext userContext, HomepageOverlayType overlayType) {
        // Set.add returns false when the key is already there, so only the first call for a user
        // and type returns true.
        return overlaysShown.add(userContext.getUser().getIdentifier() + "/" + overlayType);
    }

    /**
     * Access to the COVID-19 quick access page.
     */
    @Override
    public ComponentAccessResult getOverlayAccess(UserContext userContext) {
        if (userContext == null || userContext.getUser() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // The server's feature is checked before the user's security, so an old server reports
        // MISSING_SERVER_UPDATE even to a user with access.
        if (!userContext.getOrganization().isFeatureSupported(SupportedFeature.COVID_STATUS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return userContext.getUser().canAccessCovidStatus() ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }

    /**
     * Access to the proxy page: for users who can open more than one record.
     */
    @Override
    public ComponentAccessResult getSplashAccess(UserContext userContext) {
        if (userContext == null || userContext.getUser() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // For example, a user with their own record plus one proxied record has two persons and
        // gets access.
        return userContext.getPersons().size() > 1 ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }
}
